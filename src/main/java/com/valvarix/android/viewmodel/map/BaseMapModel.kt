package com.valvarix.android.viewmodel.map

import android.location.Location
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.location.FusedLocationProviderClient

open class BaseMapModel : ViewModel() {

    var locationPermissionGranted = MutableLiveData<Boolean>()
    val lastKnownLocation = MutableLiveData<Location>()

    fun getDeviceLocation(fusedLocationProviderClient: FusedLocationProviderClient) {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            // A permission value never set counts as not granted; then no request is made and the
            // previous location stays.
            if (locationPermissionGranted.value?:false) {
                fusedLocationProviderClient.lastLocation?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        lastKnownLocation.value = task.result
                    } else {
                        // A failed lookup clears the location so observers do not keep using an
                        // older one.
                        lastKnownLocation.value = null
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message)
        }
    }
}
