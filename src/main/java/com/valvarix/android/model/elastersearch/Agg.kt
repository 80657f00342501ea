package com.valvarix.android.model.elastersearch

/**
 * One aggregation; its key in ElasterSearchRequest.aggs names it.
 */
data class Agg(
    val terms: Terms

)
