/*
 * Declares the place text search endpoint and creates its client lazily, on the first getInstance
 * call, from RepositorySettings.placesBaseUrl.
 */
package com.valvarix.android.model.repository

import com.valvarix.android.model.locationsearch.LocationSearchResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Place text search; location is "lat,lon" and biases the results towards that point.
 */
interface LocationSearchApi {
    @GET("place/textsearch/json")
    fun searchLocationByKeyword(@Query("query") keyword: String,
                                @Query("location") location: String): Call<LocationSearchResult>
}

class LocationSearchClient private constructor(api: LocationSearchApi) : LocationSearchApi by api {
    companion object {
        private var instance: LocationSearchClient? = null

        /**
         * Synchronized so that two threads calling at once cannot both see null and build two
         * clients; every later call returns the same instance.
         */
        @Synchronized
        fun getInstance(): LocationSearchClient? {
            if (instance == null) {
                instance = LocationSearchClient(
                    RepositorySettings.retrofit(RepositorySettings.placesBaseUrl).create(LocationSearchApi::class.java))
            }
            return instance
        }
    }
}
