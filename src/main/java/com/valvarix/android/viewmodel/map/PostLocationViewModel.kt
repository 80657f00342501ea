/*
 * Builds one map marker for a post's location from LiveData state. readCategories publishes the
 * cached CloudCategories. filterPostMarkers reads lat, lon, categoryIndex and isMerchant at call
 * time, turns them into MarkerOptions and publishes the result on postMarkerOptions. Marker
 * bitmaps are kept in an LruCache that the caller supplies, keyed by category index and merchant
 * flag, so MapUtils.createCustomMarker runs once per combination while the cache holds the entry.
 */
package com.valvarix.android.viewmodel.map

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.LayoutInflater

import androidx.collection.LruCache
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.map.markers.MapUtils

class PostLocationViewModel : ViewModel() {
    var categories: MutableLiveData<CloudCategories> = MutableLiveData()
    var postMarkerOptions : MutableLiveData<MarkerOptions> = MutableLiveData()
    var lat = MutableLiveData<Double>()
    var lon = MutableLiveData<Double>()
    var categoryIndex = MutableLiveData<Int>()
    var isMerchant = MutableLiveData<Boolean>()
    fun readCategories(){
        val cloudCategories: CloudCategories? = CacheManager2.loadCache(CloudCategories::class.java)
        // postValue delivers the value later on the main thread; if nothing is cached, null is
        // published as is.
        categories.postValue(cloudCategories)
    }
    // store map marker
    fun filterPostMarkers(
        imageCacher: LruCache<String, Bitmap>,
        resources: Resources,
        layoutInflater: LayoutInflater,
        displayMetrics: DisplayMetrics,
        cloudCategories: CloudCategories
    ) {
        val list: List<Category>? = cloudCategories.categories
        // to show or not: only 0,0 counts as no position
        if (lat.value == 0.0 && lon.value == 0.0){
            return
        }
        // For example, categoryIndex 3 with isMerchant true gives the key "3 true default"; a null
        // value appears in the key as "null".
        var markerIcon: Bitmap? = getBitmapFromMemCache(imageCacher, "${categoryIndex.value} ${isMerchant.value} default") // to generate to Map Marker
        if (markerIcon == null) {
            val index = categoryIndex.value
            if (index != null) {
                // find the category model
                var tCategory: Category? = null
                if (list != null) {
                    for (category in list) {
                        // The first category whose index equals categoryIndex is used.
                        if (category.index == index) {
                            tCategory = category
                            break
                        }
                    }
                }

                if (tCategory != null) {
                    // A null isMerchant is drawn as false, although the cache key still holds
                    // "null".
                    markerIcon = MapUtils.createCustomMarker(resources, layoutInflater, displayMetrics, tCategory, null, isMerchant.value?:false)
                    if (markerIcon != null){
                        // Only a successful render is cached, so a failed render is tried again on
                        // the next call.
                        addBitmapToMemoryCache(imageCacher, "${categoryIndex.value} ${isMerchant.value} default", markerIcon)
                    }
                }
            }
        }

        // With a null index or no matching category, nothing is published and postMarkerOptions
        // keeps its previous value.
        if (markerIcon != null){
            val markerOptions = MarkerOptions()
                .position(LatLng(lat.value ?: 0.0, lon.value ?: 0.0))
                .icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
            // setValue is synchronous, so this method must run on the main thread.
            postMarkerOptions.value = markerOptions
        }
    }

    fun addBitmapToMemoryCache(imageCacher: LruCache<String, Bitmap>, key: String, bitmap: Bitmap) {
        // Put only when the key is absent, so an existing bitmap for a key is never replaced.
        if (getBitmapFromMemCache(imageCacher, key) == null) {
            imageCacher.put(key, bitmap)
        }
    }

    fun getBitmapFromMemCache(imageCacher: LruCache<String, Bitmap>, key: String): Bitmap? {
        return imageCacher[key]
    }
}
