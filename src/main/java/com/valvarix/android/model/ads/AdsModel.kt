/*
 * Holds one nullable url; the default value gives the class a no-argument constructor.
 */
package com.valvarix.android.model.ads

data class AdsModel(var url :String? = null)
