package com.valvarix.android.model.elastersearch

/**
 * total may exceed hits.size when the request's from and size limit the page.
 */
data class ElasterSearchMerchantResultHit(
    val total: Int,
    val hits: List<MerchantHit>
)
