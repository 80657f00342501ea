/*
 * Holds mutable latitude and longitude; both default to 0.0 when omitted.
 */
package com.valvarix.android.model.locationsearch

data class Location (
    var lat: Double = 0.0,
    var lng: Double = 0.0
)
