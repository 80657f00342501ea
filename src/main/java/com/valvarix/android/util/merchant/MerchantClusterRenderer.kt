/*
 * Supplies custom marker icons for merchants drawn through the Google Maps clustering library. The
 * library's DefaultClusterRenderer calls the overridden hooks before it draws each group or single
 * merchant. This class then replaces the marker icon with a bitmap built by MapUtils, using the
 * inflater and display metrics taken from the secondary constructor. A cluster icon carries the
 * default category and the member count, while a single marker carries the merchant's name, and
 * shouldRenderAsCluster decides which path a group takes.
 */
package com.valvarix.android.util.merchant

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.LayoutInflater

import androidx.collection.LruCache

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.map.markers.MapUtils

class MerchantClusterRenderer(
    var context: Context?,
    map: GoogleMap?,
    clusterManager: ClusterManager<MerchantModel>?
) :
    DefaultClusterRenderer<MerchantModel>(context, map, clusterManager) {
    /**
     * Property initializers and init blocks run in declaration order, so the init block at the end
     * overwrites these nulls with the constructor arguments.
     */
    var map: GoogleMap? = null
    var clusterManager: ClusterManager<MerchantModel>? = null
    private lateinit var inflater: LayoutInflater
    private lateinit var imageCacher: LruCache<String, Bitmap>
    private lateinit var displayMetrics: DisplayMetrics
    /**
     * Threshold for shouldRenderAsCluster: with 1, a group of one draws as a single marker and a
     * group of two or more draws as a cluster.
     */
    private var lowestClusterSize = 1

    /***
     * Constructor taking an imageCacher for reusing marker images
     * @param context Context object for the map
     * @param map GoogleMap object
     * @param clusterManager, clustering manager of google map
     * @param imageCacher, cache of marker bitmaps
     * @param displayMetrics, display metrics used to size the markers
     */
    constructor(
        context: Context?, map: GoogleMap?,
        clusterManager: ClusterManager<MerchantModel>?,
        imageCacher: LruCache<String, Bitmap>, displayMetrics: DisplayMetrics
    ) : this(context, map, clusterManager) {
        // Runs after the primary constructor and its init block; context must be non-null for the
        // LayoutInflater cast below to succeed.
        this.imageCacher = imageCacher
        this.displayMetrics = displayMetrics
        inflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onBeforeClusterRendered(cluster: Cluster<MerchantModel>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        val category: Category = GeneralUtils.getDefaultCategory()
        // Builds the cluster icon from the default category and cluster.size; the !! on resources
        // throws if context is null.
        markerOptions.icon(
            BitmapDescriptorFactory.fromBitmap(
                MapUtils.createCustomClusterMarker(
                    context?.resources!!,
                    inflater,
                    displayMetrics,
                    category,
                    cluster.size
                )
            )
        )
    }

    override fun onBeforeClusterItemRendered(merchantModel: MerchantModel, markerOptions: MarkerOptions) {
        // Merchants at exactly 0.0 latitude or longitude keep the library's default marker instead
        // of the named one.
        if (merchantModel.location?.locationLat != 0.0 && merchantModel.location?.locationLon != 0.0) {
            context?.resources?.let {
                GeneralUtils.getDefaultCategory()
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        MapUtils.createMerchantCustomMarker(
                            it,
                            inflater,
                            displayMetrics,
                            merchantModel.name
                        )
                    )
                )
            }
        }
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MerchantModel>?): Boolean {
        // Elvis binds tighter than >, so this reads as (size ?: 0) > 1; a null cluster counts as 0
        // and is not clustered.
        return cluster?.size ?: 0 > lowestClusterSize
    }

    private fun addBitmapToMemoryCache(imageCacher: LruCache<String, Bitmap>, key: String, bitmap: Bitmap) {
        if (getBitmapFromMemCache(imageCacher, key) == null) {
            imageCacher.put(key, bitmap)
        }
    }

    private fun getBitmapFromMemCache(imageCacher: LruCache<String, Bitmap>, key: String): Bitmap? {
        return imageCacher.get(key)
    }

    init {
        this.map = map
        this.clusterManager = clusterManager
    }
}
