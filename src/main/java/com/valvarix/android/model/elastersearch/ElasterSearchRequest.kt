package com.valvarix.android.model.elastersearch

/**
 * from skips that many hits and size caps the page, so from 20 and size 10 returns hits 21 to 30.
 */
data class ElasterSearchRequest(
    val query: ElasterSearchQuery,
    val from: Int,
    val size: Int,
    val sort: Map<String, String>,
    val aggs: Map<String, Agg>
)
