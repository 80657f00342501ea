/*
 * Wraps one nullable string value, which defaults to null.
 */
package com.valvarix.android.model.merchant

data class Payee(
    var value: String? = null
)
