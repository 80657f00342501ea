/*
 * Address with an optional coordinate that defaults to 0.0, 0.0.
 */
package com.valvarix.android.model.post

data class Location(
  var address: String? = null,

  var coord: Coord? = Coord(0.0, 0.0)
) {

  /**
   * A null coord reads as 0.0 here and in locationLon.
   */
  val locationLat: Double
    get() = coord?.lat ?: 0.0

  val locationLon: Double
    get() = coord?.lon ?: 0.0
}
