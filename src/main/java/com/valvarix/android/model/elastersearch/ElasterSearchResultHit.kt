package com.valvarix.android.model.elastersearch

/**
 * Same shape as ElasterSearchMerchantResultHit, but each Hit holds a PostModel.
 */
data class ElasterSearchResultHit(
    val total: Int,
    val hits: List<Hit>
)
