/*
 * Callback contract delivering a resolved address string and a success flag.
 */
package com.valvarix.android.util.map.asynctask

interface FetchAddressByLocation {
    fun onResponse(success: Boolean?, address: String?)
}
