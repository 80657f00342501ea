/*
 * Describes a discount; its numeric amounts default to 0.0 and its text fields to null.
 */
package com.valvarix.android.model.merchant

data class Discount (
    var discountAmount: Double = 0.0,
    var info: String? = null,
    var minPurchaseAmount: Double = 0.0,
    var title: String? = null
)
