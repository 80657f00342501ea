/*
 * Wraps only the Elasticsearch document _id returned after a post modification.
 */
package com.valvarix.android.model.elasticsearch

data class ElasticModifyPostResult(
    val _id: String
)
