/*
 * Latitude and longitude pair, both defaulting to 0.0.
 */
package com.valvarix.android.model.post

data class Coord(
    var lat: Double = 0.0,

    var lon: Double = 0.0
)
