/*
 * Holds a discount rate and a minimum purchase count, both defaulting to zero.
 */
package com.valvarix.android.model.merchant

data class ProductDiscount(
        var discountRate: Double? = 0.0,
        var minPurchaseNumber: Int? = 0,
) {
    /**
     * Gives discountRate, or 0.0 when it is null.
     */
    val rate: Double
        get() = (discountRate ?: 0.0) * 1
}
