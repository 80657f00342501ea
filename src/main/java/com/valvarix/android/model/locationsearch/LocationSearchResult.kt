/*
 * Holds the list of results returned by a location search.
 */
package com.valvarix.android.model.locationsearch

data class LocationSearchResult (

    val results: List<Result>
)
