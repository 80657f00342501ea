/*
 * Turns a reverse-geocoded position into one line of text. The line holds the first address line,
 * then a comma and the city, or the country when no city is known.
 */
package com.valvarix.android.util

import android.location.Address
import android.location.Geocoder

import java.io.IOException

object LocationUtils {
    fun getAddressStringByAddress(address: Address): String {
        var addressString = ""
        addressString = address.getAddressLine(0) ?: "" // 地址
        val locality: String? = address.locality // 城市
        val countryName = address.countryName // 国家
        val city = if (locality == null) countryName else locality
        addressString += ", $city"
        // Every "null" substring is stripped, so when neither city nor country is known the result
        // ends in ", ".
        return addressString.replace("null", "")
    }

    fun getAddressName(geocoder: Geocoder, lat: Double, lon: Double): String {
        var addressString = ""
        try {
            // Asks for at most one match. The result stays an empty string when nothing is found
            // or an IOException is thrown.
            val addressList = geocoder.getFromLocation(lat, lon, 1)
            if (addressList!=null && addressList.size > 0) {
                val address = addressList[0]
                addressString = getAddressStringByAddress(address)
            }
        } catch (e: IOException) {
        }
        return addressString
    }
}
