/*
 * Holds state for a location picker: a permission flag, the device's last known location, and
 * address data. getDeviceLocation fills lastKnownLocation only when the flag is true.
 * searchLocationByKeyword toggles the result list and queries the search API, using that location
 * as the search boundary, then publishes the results. fetchLocationAddress reverse-geocodes a
 * coordinate on an async task and publishes the text as locationName.
 */
package com.valvarix.android.viewmodel.map

import android.location.Geocoder
import android.location.Location
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.valvarix.android.model.locationsearch.LocationSearchResult
import com.valvarix.android.model.locationsearch.Result
import com.valvarix.android.model.repository.LocationSearchClient
import com.valvarix.android.util.map.asynctask.FetchAddressByLocation
import com.valvarix.android.util.map.asynctask.FetchAddressByLocationAsyncTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocationPickerModel : ViewModel() {

    /**
     * Kept so that a new reverse-geocode request can cancel the previous one.
     */
    private var fetchAddressByLocationAsyncTask: FetchAddressByLocationAsyncTask? = null
    var locationPermissionGranted = MutableLiveData<Boolean>()
    val locationName = MutableLiveData<String>()
    val locationSearchResult = MutableLiveData<List<Result>>()
    val locationSearchListVisibility = MutableLiveData<Boolean>()
    val lastKnownLocation = MutableLiveData<Location>()
    val existingLocation  =  MutableLiveData<LatLng>()

    fun getDeviceLocation(fusedLocationProviderClient: FusedLocationProviderClient) {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            // A null flag counts as not granted, and no lookup is requested.
            if (locationPermissionGranted.value?:false) {
                fusedLocationProviderClient.lastLocation?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Even on success the result can be null when no location is available.
                        lastKnownLocation.value = task.result
                    } else {
                        lastKnownLocation.value = null
                    }
                }
            }
        } catch (e: SecurityException) {
            // Reached when the location call throws despite the flag being true.
            Log.e("Exception: %s", e.message)
        }
    }

    // addresses come from two sources: the location search api and the Android Geocoder

    /** shows the search list and searches locations for a non-blank keyword */
    fun searchLocationByKeyword(keyword: String) {
        // Whitespace-only input counts as blank and hides the list without sending a request.
        if (keyword.isNotBlank()) {
            locationSearchListVisibility.value = true
            fetchAddressByLocation(keyword)
        } else locationSearchListVisibility.value = false
    }

    fun fetchLocationAddress(geocoder: Geocoder, lat: Double, lon: Double) {
        // cancel(false) asks the earlier task to stop without interrupting work already running.
        fetchAddressByLocationAsyncTask?.cancel(false)
        fetchAddressByLocationAsyncTask = FetchAddressByLocationAsyncTask(
            geocoder, object : FetchAddressByLocation {
                override fun onResponse(success: Boolean?, address: String?) {
                    // The success flag is ignored, and the address is published as is, including
                    // null.
                    locationName.value = address
                }
            }, lat, lon
        )
        fetchAddressByLocationAsyncTask?.execute()
    }

    private fun fetchAddressByLocation(hint: String) {
        // A location at 48.1, 11.5 gives "48.1,11.5". With no known location the string becomes
        // "null,null".
        val searchBoundaries = "${lastKnownLocation.value?.latitude},${lastKnownLocation.value?.longitude}"
        // The !! throws if getInstance returns null.
        LocationSearchClient.getInstance()!!.searchLocationByKeyword(hint, searchBoundaries)
            .enqueue(object : Callback<LocationSearchResult> {
                override fun onResponse(
                    call: Call<LocationSearchResult>,
                    response: Response<LocationSearchResult>
                ) {
                    // A non-2xx response keeps the previous results. A null body sets them to
                    // null.
                    if (response.isSuccessful) {
                        locationSearchResult.value = response.body()?.results
                    }
                }

                // Network failures leave the results unchanged.
                override fun onFailure(call: Call<LocationSearchResult>, t: Throwable) {
                }
            })
    }

}
