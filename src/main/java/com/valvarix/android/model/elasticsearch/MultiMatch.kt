/*
 * Matches the query text against each listed field; type selects the multi_match mode.
 */
package com.valvarix.android.model.elasticsearch

data class MultiMatch(
    val query: String,
    val type: String,
    val fields: ArrayList<String>
)
