/*
 * Carries payee, amount and result text, each nullable and null by default.
 */
package com.valvarix.android.model.merchant

data class SwishInComingModel(
    var payee:String? = null,
    var amount:Double? = null,
    var result:String? = null
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it; starts at 1.
     */
    var version = 1
}
