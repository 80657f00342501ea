/*
 * Wraps a single Location as the geometry of a search result.
 */
package com.valvarix.android.model.locationsearch

data class Geometry (

    val location: Location
)
