/*
 * Shows the location of a post as a pin on a Google map. onCreate loads the layout, requests the
 * map asynchronously, subscribes to PostLocationViewModel, starts reading categories and copies
 * the intent extras into the model. Each change of categoryIndex rebuilds the pin from the loaded
 * categories through filterPostMarkers. Marker options arriving in postMarkerOptions are drawn,
 * and the camera is animated to them. onMapReady draws whatever options the model already holds
 * when the map arrives.
 */
package com.valvarix.android.view.map

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem

import androidx.collection.LruCache
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.map.PostLocationViewModel

class PostLocationActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {
    companion object {
        /**
         * Intent extra keys: collectBundle reads the merchant flag, latitude, longitude and
         * category index.
         */
        val PARAM_DOCUMENT_ID = "PARAM_DOCUMENT_ID"
        val PARAM_LAT = "PARAM_LAT"
        val PARAM_LON = "PARAM_LON"
        val PARAM_CATEGORY = "PARAM_CATEGORY"
        val PARAM_IS_MERCHANT = "PARAM_IS_MERCHANT"
    }

    private lateinit var imageCacher: LruCache<String, Bitmap>
    private var mMap: GoogleMap? = null
    private val KEY_CAMERA_POSITION = "camera_position"
    private val DEFAULT_ZOOM = 13f
    private var postLocationViewModel = PostLocationViewModel()

    //Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_location)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initImageCacher()
        supportActionBar?.let {
            it.title = getString(R.string.post_location)
        }

        // If R.id.map is absent or is not a SupportMapFragment, the cast throws. onMapReady is
        // called later, so mMap stays null for the rest of onCreate.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map)
        (mapFragment as SupportMapFragment).getMapAsync(this)
        postLocationViewModel = ViewModelProviders.of(this).get(PostLocationViewModel::class.java)
        subscribeUI(postLocationViewModel)
        postLocationViewModel.readCategories()
        collectBundle()
        initUI()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun collectBundle() {
        // postValue delivers on the main thread after onCreate returns, so observers see these
        // values later, not inline. extras!! throws if the activity was started without extras,
        // and missing keys fall back to false, 0.0, 0.0 and 0.
        postLocationViewModel.isMerchant.postValue(intent.extras!!.getBoolean(PARAM_IS_MERCHANT, false))
        postLocationViewModel.lat.postValue(intent.extras!!.getDouble(PARAM_LAT, 0.0))
        postLocationViewModel.lon.postValue(intent.extras!!.getDouble(PARAM_LON, 0.0))
        postLocationViewModel.categoryIndex.postValue(intent.extras!!.getInt(PARAM_CATEGORY))
    }

    private fun initImageCacher() {
        // maxMemory is in bytes, so dividing by 1024 gives KiB, and the cache takes one eighth: a
        // 256 MiB heap gives 262144 KiB and a 32768 KiB cache.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        imageCacher = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // Sizes are in KiB to match the cache limit. A 100x100 ARGB_8888 bitmap of 40000
                // bytes counts as 39 after integer division.
                return bitmap.byteCount / 1024
            }
        }
    }

    private fun initUI() {
    }

    private fun subscribeUI(postLocationViewModel: PostLocationViewModel) {
        // Any new category index rebuilds the pin. The emitted value is not read here, because
        // addLocationPinToMap works from the model.
        postLocationViewModel.categoryIndex.observe(this, Observer {
            addLocationPinToMap()
        })

        postLocationViewModel.postMarkerOptions.observe(this, Observer {
            // Markers posted before onMapReady find mMap null; onMapReady adds the last one. The
            // map is cleared first, so a marker posted again does not stack a second pin.
            mMap?.clear()
            mMap?.addMarker(it)
            it?.position?.let {
                moveToLocation(it)
            }
        })
    }

//region Map Helper Methods
    private fun moveToLocation(latLng: LatLng) {
        // Rebuilds a LatLng from the given coordinates and animates to it at zoom 13. It does
        // nothing until onMapReady has set mMap.
        val newLatLng =
            CameraUpdateFactory.newLatLngZoom(LatLng(latLng.latitude, latLng.longitude), DEFAULT_ZOOM)
        mMap?.animateCamera(newLatLng)
    }
    private fun addLocationPinToMap() {
        val metrics = DisplayMetrics()
        // Fills metrics with the current display's size and density, which are passed on to
        // filterPostMarkers.
        windowManager?.defaultDisplay?.getMetrics(metrics)
        // If categories have not loaded yet, this call computes no marker.
        postLocationViewModel.categories.value?.let { categories ->
            postLocationViewModel.filterPostMarkers(imageCacher, resources, getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, metrics, categories)
        }
    }
    //endregion

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the camera position only when the map exists. super is called either way, so the
        // activity's own state is still saved.
        mMap?.let { map ->
            outState.putParcelable(KEY_CAMERA_POSITION, map.cameraPosition)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        // Listeners can only be attached once the map exists. Both callbacks are empty or return
        // false, which leaves the map's default behaviour.
        mMap?.setOnCameraMoveListener(this)
        mMap?.setOnMarkerClickListener(this)
        postLocationViewModel.postMarkerOptions.value?.let {
            mMap?.addMarker(it)
            moveToLocation(it.position)
        }
    }

    override fun onCameraMove() {
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

}
