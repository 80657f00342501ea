/*
 * Resolves an address name for a fixed latitude and longitude in doInBackground, off the main
 * thread. onPostExecute then reports it to the listener on the main thread, flagging success by
 * whether the lookup returned a non-null string.
 */
package com.valvarix.android.util.map.asynctask

import android.location.Geocoder
import android.os.AsyncTask
import com.valvarix.android.util.LocationUtils

class FetchAddressByLocationAsyncTask(private val geocoder: Geocoder, private val mListener: FetchAddressByLocation, private val lat: Double, private val long: Double): AsyncTask<Any, Void, String>(){

    override fun doInBackground(vararg params: Any): String? {
        return LocationUtils.getAddressName(geocoder, lat , long)
    }

    override fun onPostExecute(address: String?) {
        address?.let {
            mListener.onResponse(true, address)
        }?: kotlin.run {
            mListener.onResponse(false , null)
        }
    }
}
