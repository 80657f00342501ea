package com.valvarix.android.model.elasticsearch

/**
 * Same envelope as ElasticSearchResult, but hits carry MerchantModel sources.
 */
data class ElasticSearchMerchantResult(
    val hits: ElasticSearchMerchantResultHit
)
