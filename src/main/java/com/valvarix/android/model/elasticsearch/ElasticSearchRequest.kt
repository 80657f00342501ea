/*
 * Search body; from=20 with size=10 asks for the 21st through 30th hits.
 */
package com.valvarix.android.model.elasticsearch

data class ElasticSearchRequest(
    val query: ElasticSearchQuery,
    val from: Int,
    val size: Int,
    val sort: Map<String, String>,
    val aggs: Map<String, Agg>
)
