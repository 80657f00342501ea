/*
 * Pairs the total hit count with the list of merchant hits.
 */
package com.valvarix.android.model.elasticsearch

data class ElasticSearchMerchantResultHit(
    val total: Int,
    val hits: List<MerchantHit>
)
