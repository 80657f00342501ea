package com.valvarix.android.model.elastersearch

/**
 * This wrapper can only express a multi_match query.
 */
data class ElasterSearchQuery(
    val multi_match: MultiMatch
)
