/*
 * Pairs one result's formatted address text with its Geometry position.
 */
package com.valvarix.android.model.locationsearch

data class Result (

    val formatted_address: String,

    val geometry: Geometry
)
