package com.valvarix.android.model.elasticsearch

/**
 * One aggregation; its key in ElasticSearchRequest.aggs names it.
 */
data class Agg(
    val terms: Terms

)
