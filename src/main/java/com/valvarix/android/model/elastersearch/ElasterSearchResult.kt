package com.valvarix.android.model.elastersearch

/**
 * Post search response; hits wraps the total and the page of posts.
 */
data class ElasterSearchResult(
    val hits: ElasterSearchResultHit
)
