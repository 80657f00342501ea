/*
 * Terms aggregation body that buckets documents by the distinct values of one field.
 */
package com.valvarix.android.model.elasticsearch

data class Terms(
    val field: String
)
