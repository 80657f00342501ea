/*
 * Query body with exactly one multi_match clause and no other query types.
 */
package com.valvarix.android.model.elasticsearch

data class ElasticSearchQuery(
    val multi_match: MultiMatch
)
