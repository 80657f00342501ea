package com.valvarix.android.model.elasticsearch

/**
 * Same shape as ElasticSearchMerchantResultHit, but each Hit holds a PostModel.
 */
data class ElasticSearchResultHit(
    val total: Int,
    val hits: List<Hit>
)
