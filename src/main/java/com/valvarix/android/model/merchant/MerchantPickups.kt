/*
 * Wraps a nullable list of MerchantPickup entries in one data object.
 */
package com.valvarix.android.model.merchant

data class MerchantPickups (
    var pickups: List<MerchantPickup>? = null
)
