package com.valvarix.android.model.elastersearch

/**
 * Same envelope as ElasterSearchResult, but hits carry MerchantModel sources.
 */
data class ElasterSearchMerchantResult(
    val hits: ElasterSearchMerchantResultHit
)
