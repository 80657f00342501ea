/*
 * Merchant counterpart of Hit, with a MerchantModel as its _source document.
 */
package com.valvarix.android.model.elasticsearch

import com.valvarix.android.model.merchant.MerchantModel

data class MerchantHit(
    val _index: String,
    val _id: String,
    val _source: MerchantModel
)
