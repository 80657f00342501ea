/*
 * Mutable delivery settings holder; every field defaults to null, zero or false, and isEnabled is
 * exposed to Java as a plain field.
 */
package com.valvarix.android.model.merchant

data class Shipping(
    var currency:String? = null,
    var fee:Double = 0.0,
    var freeDeliveryLimit:Double = 0.0,
    @JvmField var isEnabled:Boolean = false,
    var note:String? = null
)
