/*
 * Top-level envelope of a search response; its hits section holds the total and the post hits.
 */
package com.valvarix.android.model.elasticsearch

data class ElasticSearchResult(
    val hits: ElasticSearchResultHit
)
