/*
 * Shows posts as clustered markers on a Google map and opens a sliding panel of preview cards when
 * a marker or cluster is tapped. An activity-scoped PostsMapModel supplies the data: raw posts go
 * to filterChange, while each showingPosts value clears the map and is handed to the cluster
 * manager. The cluster manager is created only in onMapReady, so a list that arrives earlier is
 * placed from there. Tapping a preview card starts the post detail screen with the post's id and
 * bookmark flag. Location permission changes switch the map's location settings and the location
 * button.
 */
package com.valvarix.android.view.map

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.collection.LruCache
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.valvarix.android.R
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.image.ImageUtils
import com.valvarix.android.util.map.PostClusterRenderer
import com.valvarix.android.view.map.adapter.PostPreviewPagerAdapter
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.viewmodel.map.PostsMapModel
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.Serializable

class PostsMapFragment : BaseMapFragment(),
    ClusterManager.OnClusterItemClickListener<PostModel>,
    ClusterManager.OnClusterClickListener<PostModel>,
    GoogleMap.OnMapClickListener {

    /**
     * One cache instance, handed to every PostClusterRenderer this fragment builds.
     */
    private val imageCacher: LruCache<String, Bitmap> = ImageUtils.initImageCacher()

    /**
     * Null until onMapReady; postAdapterObserver does nothing while it is null.
     */
    private var clusterManager: ClusterManager<PostModel>? = null

    /**
     * Replaced in onCreate by the activity-scoped instance, so other fragments of the same
     * activity that ask for PostsMapModel share its state.
     */
    private var postsMapModel = PostsMapModel()

    /**
     * Filled in initUI and used by renderers built in postAdapterObserver;
     * onMapReadyRenderClusters measures into its own local object instead.
     */
    private var displayMetrics: DisplayMetrics = DisplayMetrics()

    /**
     * A tapped cluster with more than this many posts zooms in instead of opening previews; a
     * cluster of exactly 5 opens previews.
     */
    private var lowestClusterSize = 5

    /**
     * Set to the map's maximum zoom in onMapReady; while it is still 0, no zoom is below it, so
     * every cluster tap opens previews.
     */
    private var lowestZoomLevel = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // activity!! throws if the fragment is not attached; observers are registered before the
        // reads start.
        postsMapModel = ViewModelProviders.of(activity!!).get(PostsMapModel::class.java)
        subscribeUI(postsMapModel)
        postsMapModel.readPosts()
        postsMapModel.readFBStoreUser()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs here because onCreateView has already returned the view, which requireView needs.
        initUI()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_posts_map, container, false)

        // The cast throws if the layout has no fragment with this id; getMapAsync later calls
        // onMapReady on this fragment.
        val mapFrag = childFragmentManager.findFragmentById(R.id.posts_map) as SupportMapFragment
        mapFrag.getMapAsync(this)

        return view
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        super.onMapReady(googleMap)
        onMapReadyRenderClusters(googleMap)
        // Posts that arrived before the map are placed now.
        postsMapModel.showingPosts.value?.let { postAdapterObserver(it) }
    }

    private fun onMapReadyRenderClusters(googleMap: GoogleMap?) {
        // A new cluster manager is made each time the map becomes ready.
        clusterManager = ClusterManager(activity!!, googleMap)

        val displayMetrics = DisplayMetrics()
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        // categories must already hold a value, or the !! throws.
        clusterManager?.renderer =
            PostClusterRenderer(
                context, googleMap,
                clusterManager,
                imageCacher,
                displayMetrics,
                postsMapModel.categories.value!!
            )

        clusterManager?.setOnClusterItemClickListener(this)
        clusterManager?.setOnClusterClickListener(this)

        // Camera-idle and marker-tap events go to the cluster manager, which re-clusters and calls
        // the two listeners set above.
        googleMap?.setOnCameraIdleListener(clusterManager)
        googleMap?.setOnMarkerClickListener(clusterManager)
        googleMap?.setOnMapClickListener(this)
        lowestZoomLevel = googleMap?.maxZoomLevel ?: 0f
    }

    private fun initUI() {
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        requireView().findViewById<FloatingActionButton>(R.id.location_fab).setOnClickListener {
            getMyLocation()
        }

        // Both callbacks are empty, so panel movement triggers nothing here.
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
            .addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View, slideOffset: Float) {}

                override fun onPanelStateChanged(
                    panel: View,
                    previousState: SlidingUpPanelLayout.PanelState,
                    newState: SlidingUpPanelLayout.PanelState
                ) {
                }
            })

        // The snap helper settles the horizontal list on the nearest card after a fling, so it
        // behaves like a pager.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager))

        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).layoutManager =
            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_map, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_refresh -> {
                // Returns true to mark the item handled; new posts come back through the posts
                // observer.
                postsMapModel.readPosts()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun subscribeUI(viewModel: PostsMapModel) {

        baseMapModel.locationPermissionGranted.observe(
            this,
            Observer {
                // Throws if the LiveData ever emits null.
                observeLocationUI(it!!)
            })

        viewModel.posts.observe(
            this,
            Observer { posts ->
                if (activity == null) return@Observer
                // The map is drawn from showingPosts, not from this list.
                postsMapModel.filterChange(posts)
            })
        viewModel.showingPosts.observe(
            this,
            Observer { posts ->
                map?.clear()
                posts?.let { postAdapterObserver(it) }
            }
        )
    }

    private fun initPreviewViewPager(posts: List<PostModel>?) {

        // A null or empty list keeps the previous adapter and cards.
        if (posts.isNullOrEmpty()) return

        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).adapter =
            PostPreviewPagerAdapter(
                this.context!!,
                posts,
                postsMapModel.categories.value!!,
                object : PostPreviewPagerAdapter.ItemClickListener {
                    override fun onItemClick(postModelDocId: String) {
                        openPostDetailView(postModelDocId)
                    }
                })

    }

    private fun postAdapterObserver(posts: List<PostModel>?) {

        // The cluster manager only exists after onMapReady, so posts emitted before then are
        // placed from there.
        if (clusterManager != null) {
            // A new renderer is attached before the posts are re-added, using displayMetrics
            // filled in initUI.
            clusterManager?.renderer =
                PostClusterRenderer(
                    context,
                    map,
                    clusterManager!!,
                    imageCacher,
                    displayMetrics,
                    postsMapModel.categories.value!!
                )
            if (posts != null) {
                postsMapModel.filterPostMarkersCluster(clusterManager!!, posts as MutableList<PostModel>)
            }
        }
    }

    override fun onMapClick(latLng: LatLng) {
        // A tap on open map, not on a marker, collapses the preview panel.
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelState =
            SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    override fun onClusterClick(postsCluster: Cluster<PostModel>?): Boolean {

        // Returning true marks the tap as consumed even when there is nothing to show.
        if (postsCluster == null || postsCluster.items == null) {
            return true
        }

        // Example: zoom 12.6, maximum 21 and a cluster of 8 give 13.6, floored to 13, and a 300 ms
        // animation centred on the cluster; at the maximum zoom or with 5 or fewer posts, the
        // previews open instead.
        val currentZoom = map?.cameraPosition?.zoom ?: 0f

        // Zoom in further while possible and the cluster is still large; otherwise show its posts
        if (currentZoom < lowestZoomLevel && postsCluster.size > lowestClusterSize) {
            val newZoom = (map?.cameraPosition?.zoom ?: 0f) + 1
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    postsCluster.position,
                    Math.floor(newZoom.toDouble()).toFloat()
                ), 300, null
            )
            return true
        }

        // Copies the cluster's items into a list for the preview adapter.
        val posts = ArrayList(postsCluster.items)

        openPostPreviewCard(posts)

        return true
    }

    override fun onClusterItemClick(post: PostModel?): Boolean {
        if (post == null) return false

        val posts = ArrayList<PostModel>()
        posts.add(post)

        openPostPreviewCard(posts)

        // Returns false, unlike onClusterClick, so the tap is not marked as consumed.
        return false
    }

    private fun observeLocationUI(isLocationPermissionGranted: Boolean) {
        // Permission changes that arrive before the map exists change nothing.
        if (map == null) {
            return
        }
        // If a SecurityException is thrown, the button's visibility is left as it was.
        try {
            // enableMapSettings takes over marker taps, so they are sent back to the cluster
            // manager, which keeps its posts.
            if (isLocationPermissionGranted) {
                enableMapSettings()
                // enableMapSettings took the marker taps; they go back to the cluster manager, which
                // keeps its posts.
                map?.setOnMarkerClickListener(clusterManager)
                requireView().findViewById<FloatingActionButton>(R.id.location_fab).visibility = View.VISIBLE
            } else {
                disableMapSettings()
                requireView().findViewById<FloatingActionButton>(R.id.location_fab).visibility = View.GONE
            }
        } catch (e: SecurityException) {
        }
    }

    private fun openPostPreviewCard(posts: List<PostModel>) {

        initPreviewViewPager(posts)

        // The drag handle and pager are made visible before the panel is anchored.
        requireView().findViewById<LinearLayout>(R.id.dragView).visibility =
            View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).visibility =
            View.VISIBLE
        // Waits for the next pre-draw so the pager has laid out its new adapter before the panel
        // moves; the listener removes itself, so it runs once per open.
        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).viewTreeObserver
            .addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager)
                            .viewTreeObserver.removeOnPreDrawListener(this)
                        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelState = SlidingUpPanelLayout.PanelState.ANCHORED
                        return true
                    }
                })
    }

    private fun openPostDetailView(postModelDocId: String) {
        val postDetailIntent = Intent(context, PostDetailActivity::class.java)
        postDetailIntent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark result is cast to Serializable? so the Serializable putExtra overload is
        // used, and a null value is stored as null.
        postDetailIntent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED,
            postsMapModel.checkPostIsBookmarked(postModelDocId) as Serializable?
        )

        startActivity(postDetailIntent)
    }
}
