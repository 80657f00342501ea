/*
 * Shows merchants as clustered markers on a map, with a sliding panel of horizontal preview cards
 * for the merchants the user taps. The view model's merchant list and the location permission flag
 * are observed from onCreate, while the ClusterManager exists only once the map is ready;
 * loadMerchants runs from both paths, so merchants get drawn whichever arrives last. Tapping a
 * cluster either zooms in by one level or opens the preview cards, depending on the current zoom
 * and the cluster size. A tap on the bare map collapses the panel again.
 */
package com.valvarix.android.view.merchant.section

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
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.image.ImageUtils
import com.valvarix.android.util.merchant.MerchantClusterRenderer
import com.valvarix.android.util.merchant.MerchantsMapHelper
import com.valvarix.android.view.map.BaseMapFragment
import com.valvarix.android.view.merchant.section.adapter.MerchantPreviewPagerAdapter
import com.valvarix.android.viewmodel.merchant.section.MerchantSectionViewModel
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Receives its own cluster, marker and map-click callbacks, and is passed as the map callback to
 * the child SupportMapFragment.
 */
class MerchantSectionMapFragment :
    BaseMapFragment(),
    ClusterManager.OnClusterItemClickListener<MerchantModel>,
    ClusterManager.OnClusterClickListener<MerchantModel>,
    GoogleMap.OnMapClickListener {

    /**
     * Replaced in onCreate by the activity-scoped instance, so the merchant list is the one the
     * activity's other screens share.
     */
    private var merchantSectionViewModel: MerchantSectionViewModel = MerchantSectionViewModel()
    private var clusterManager: ClusterManager<MerchantModel>? = null
    /**
     * Holds the map's maximum zoom once the map is ready; a cluster tapped at or beyond it can't
     * be split further by zooming, so its preview cards open instead.
     */
    private var lowestZoomLevel = 0f
    /**
     * Clusters of at most this many merchants open their preview cards instead of zooming in.
     */
    private var lowestClusterSize = 5
    /**
     * One bitmap cache reused by every renderer built here, so cached images outlive each renderer
     * replacement.
     */
    private val imageCacher: LruCache<String, Bitmap> = ImageUtils.initImageCacher()
    /**
     * Filled in initUI and passed to the renderers that postAdapterObserver builds.
     */
    private var displayMetrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        merchantSectionViewModel =
            ViewModelProviders.of(requireActivity()).get(MerchantSectionViewModel::class.java)

        subscribeUI(merchantSectionViewModel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initUI()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_posts_map, container, false)
        // The map lives in a child fragment of the inflated layout; the async request ends in
        // onMapReady.
        val mapFragment = childFragmentManager.findFragmentById(R.id.posts_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        return root
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        super.onMapReady(googleMap)
        onMapReadyRenderClusters(googleMap)
    }

    /**
     * Builds a new ClusterManager on every call, which happens on map ready and again each time
     * location permission is reported granted. That new manager replaces the one held in
     * clusterManager, then loadMerchants redraws the markers.
     */
    private fun onMapReadyRenderClusters(googleMap: GoogleMap?) {
        activity?.let {
            clusterManager = ClusterManager(it, googleMap)
        }

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        clusterManager?.renderer = MerchantClusterRenderer(
            context,
            googleMap,
            clusterManager,
            imageCacher,
            displayMetrics
        )

        clusterManager?.onClusterItemClickListener = this
        clusterManager?.onClusterClickListener = this

        // On camera idle the cluster manager reclusters, and it also takes marker taps, which it
        // routes to onClusterClick or onClusterItemClick.
        googleMap?.setOnCameraIdleListener(clusterManager)
        googleMap?.setOnMarkerClickListener(clusterManager)
        googleMap?.setOnMapClickListener(this)

        lowestZoomLevel = googleMap?.maxZoomLevel ?: 0f

        loadMerchants()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items the host activity inflated out of this screen's menu.
        menu.clear()
        inflater.inflate(R.menu.menu_merchant_map, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_list -> {
                // The list option goes back to the previous screen instead of opening a new one.
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initUI() {
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        requireView().findViewById<FloatingActionButton>(R.id.location_fab)
            .setOnClickListener { getMyLocation() }

        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
            .addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View, slideOffset: Float) { }

                override fun onPanelStateChanged(
                    panel: View,
                    previousState: SlidingUpPanelLayout.PanelState,
                    newState: SlidingUpPanelLayout.PanelState
                ) { }
            })

        // The snap helper makes the horizontal card list settle with one card aligned after a
        // fling.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById(R.id.post_preview_card_pager))

        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).run {
            this.layoutManager = layoutManager
        }
    }

    private fun subscribeUI(viewModel: MerchantSectionViewModel) {
        baseMapModel.locationPermissionGranted.observe(
            this,
            Observer<Boolean> { isLocationPermissionGranted ->
                observeLocationUI(isLocationPermissionGranted!!)
            })
        // merchants that arrive after the map is ready are drawn then
        viewModel.merchants.observe(this, Observer { loadMerchants() })
    }

    /**
     * Clears every marker from the map before the cluster manager re-adds the current merchants.
     * It does nothing beyond the clear when the view model has no list yet or no cluster manager
     * exists.
     */
    private fun loadMerchants() {
        map?.clear()
        merchantSectionViewModel.merchants.value?.let {
            postAdapterObserver(it)
        }
    }

    /**
     * An empty or null list leaves whatever adapter the pager already had.
     */
    private fun initPreviewViewPager(merchants: List<MerchantModel>?) {
        merchants?.let {
            if (it.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).run {
                    adapter = MerchantPreviewPagerAdapter(
                        this@MerchantSectionMapFragment.context!!,
                        it,
                        object : MerchantPreviewPagerAdapter.ItemClickListener {
                            override fun onItemClick(merchantId: String) {
                                (activity as MerchantSectionActivity).openMerchantProfileView(merchantId) }
                        }
                    )
                }
            }
        }
    }

    /**
     * Rebuilds the renderer before handing the merchants to the helper. It does nothing until
     * onMapReadyRenderClusters has created a cluster manager.
     */
    private fun postAdapterObserver(items: List<MerchantModel>?) {
        clusterManager?.let {
            it.renderer = MerchantClusterRenderer(
                context,
                map,
                it,
                imageCacher,
                displayMetrics
            )

            items?.let { merchants ->
                MerchantsMapHelper.filterMerchantMarkersCluster(it, merchants as MutableList<MerchantModel>)
            }
        }
    }

    override fun onMapClick(latlng: LatLng?) {
        val slidingUpPanelLayout =
            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /**
     * Returns true in every case, marking the tap as handled so the map adds no default marker
     * behaviour.
     */
    override fun onClusterClick(cluster: Cluster<MerchantModel>?): Boolean {
        if (cluster == null || cluster.items == null) {
            return true
        }

        val zoom = map?.cameraPosition?.zoom ?: 0f

        // For example, with a maximum zoom of 21, a cluster of 8 tapped at zoom 12.4 zooms in,
        // while a cluster of 3, or any cluster at zoom 21, opens its cards.
        if (zoom >= lowestZoomLevel || cluster.size <= lowestClusterSize) {
            openMerchantPreviewCard(cluster.items.toMutableList())
        } else {
            // Rounding down after adding one lands on the next whole level: 12.4 becomes 13.4 and
            // then 13, animated over 300 ms around the cluster centre.
            val newZoom = map?.cameraPosition?.zoom?.plus(1) ?: 1f
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    cluster.position,
                    Math.floor(newZoom.toDouble()).toFloat()
                ),
                300,
                null
            )
        }
        return true
    }

    /**
     * Shows a card for just the tapped merchant. Returning false reports the marker click as not
     * consumed, so the map still runs its default marker handling.
     */
    override fun onClusterItemClick(merchantModel: MerchantModel?): Boolean {
        merchantModel?.let { openMerchantPreviewCard(arrayListOf(it)) }
        return false
    }

    private fun observeLocationUI(isLocationPermissionGranted: Boolean) {
        // A permission result that comes before the map is ready is dropped here; the map is set
        // up later in onMapReady.
        if (map == null) {
            return
        }

        // A SecurityException from the map's location settings is swallowed, leaving the map and
        // button as they were.
        try {
            if (isLocationPermissionGranted) {
                enableMapSettings()
                onMapReadyRenderClusters(map)
                requireView().findViewById<FloatingActionButton>(R.id.location_fab)
                    .visibility = View.VISIBLE
            } else {
                disableMapSettings()
                requireView().findViewById<FloatingActionButton>(R.id.location_fab)
                    .visibility = View.GONE
            }
        } catch (e: SecurityException) {
            // Ignored
        }
    }

    /**
     * The order matters: set the cards, make them visible, then anchor the panel.
     */
    private fun openMerchantPreviewCard(merchants: List<MerchantModel>) {
        initPreviewViewPager(merchants)

        requireView().findViewById<LinearLayout>(R.id.dragView).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).visibility =
            View.VISIBLE

        // Anchoring is put off until the next pre-draw, after the newly visible pager has been
        // laid out, so the panel measures it with its content. The listener removes itself on
        // first use, so it anchors once per call.
        requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).viewTreeObserver.removeOnPreDrawListener(
                        this
                    )
                    requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelState =
                        SlidingUpPanelLayout.PanelState.ANCHORED
                    return true
                }
            })
    }
}
