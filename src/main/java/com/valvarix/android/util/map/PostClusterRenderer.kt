/*
 * Draws post markers on a Google Map for the maps-utils clustering library. Single posts get a pin
 * coloured and labelled by their category, and groups get a pin in their most common category's
 * colour showing the item count. Both paths look up the category index in the stored category
 * list, then pass resources, inflater and display metrics to MapUtils to build the bitmap. When a
 * lookup fails, the marker options keep the icon they already had.
 */
package com.valvarix.android.util.map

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
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.map.markers.MapUtils

class PostClusterRenderer(context: Context?, var map: GoogleMap?, var clusterManager: ClusterManager<PostModel>?) :
    DefaultClusterRenderer<PostModel>(context, map, clusterManager) {


    /**
     * Threshold for shouldRenderAsCluster: a group is drawn as a cluster only when it holds more
     * than this many items.
     */
    private var lowestClusterSize = 1
    /**
     * Both render hooks read this unconditionally. Like inflater and displayMetrics, it is set
     * only by the secondary constructor, so the renderer must be built through that constructor.
     */
    private lateinit var cloudCategories: CloudCategories
    private lateinit var inflater: LayoutInflater
    private lateinit var displayMetrics: DisplayMetrics
    private var imageCacher: LruCache<String, Bitmap>? = null
    var context: Context? = context

    constructor(context: Context?, map: GoogleMap?, clusterManager: ClusterManager<PostModel>?, imageCacher: LruCache<String, Bitmap>, displayMetrics: DisplayMetrics, cloudCategories: CloudCategories)
            : this(context, map, clusterManager) {
        this.imageCacher = imageCacher
        this.displayMetrics = displayMetrics
        this.cloudCategories = cloudCategories
        // The cast is to a non-null LayoutInflater, so a null context fails here rather than at
        // render time.
        inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    override fun onBeforeClusterItemRendered(postModel: PostModel, markerOptions: MarkerOptions) {
        val categories = cloudCategories.categories
        // Items without a real position get no custom marker
        if (postModel.location?.locationLat == 0.0 && postModel.location?.locationLon == 0.0) return
        // A post with no category, a category index missing from the list, or no resources leaves
        // the default marker icon.
        postModel.category?.let { categoryIndex ->
            categories?.firstOrNull { category -> category.index == categoryIndex }?.let { category ->
                context?.resources?.let { resources ->
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            MapUtils.createCustomMarker(
                                resources,
                                inflater,
                                displayMetrics,
                                category,
                                postModel.info
                            )
                        )
                    )
                }
            }
        }
    }

    override fun onBeforeClusterRendered(cluster: Cluster<PostModel>, markerOptions: MarkerOptions) {
        // The default renderer sets its own cluster icon first; the custom icon below replaces it
        // only when the dominant category is found in the list.
        super.onBeforeClusterRendered(cluster, markerOptions)
        val categories = cloudCategories.categories
        // The cluster is drawn in the colour of its most frequent category
        cluster.items.map {
            // Counts items per category index, e.g. [3, 3, 5] gives {3=2, 5=1} and picks 3; on a
            // tie, maxByOrNull keeps the first maximal entry it meets.
            it.category
        }.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key?.let { dominantCategory ->
            categories?.firstOrNull { it.index == dominantCategory }?.let { category ->
                context?.resources?.let { resources ->
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            MapUtils.createCustomClusterMarker(
                                resources,
                                inflater,
                                displayMetrics,
                                category,
                                cluster.size
                            )
                        )
                    )
                }
            }
        }


    }

    override fun shouldRenderAsCluster(cluster: Cluster<PostModel>?): Boolean {
        // With the threshold of 1, a group of 2 becomes a cluster while a single item keeps its
        // own marker; a null cluster counts as size 0.
        return (cluster?.size ?: 0) > lowestClusterSize
    }

    private fun addBitmapToMemoryCache(imageCacher: LruCache<String, Bitmap>, key: String, bitmap: Bitmap) {
        if (getBitmapFromMemCache(imageCacher, key) == null) {
            imageCacher.put(key, bitmap)
        }
    }


    private fun getBitmapFromMemCache(imageCacher: LruCache<String, Bitmap>, key: String): Bitmap? {
        return imageCacher.get(key)
    }


}
