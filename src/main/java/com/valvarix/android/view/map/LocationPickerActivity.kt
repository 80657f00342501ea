/*
 * Lets the user pick a point on a map: the camera centre is the chosen location, and the view
 * model reverse-geocodes it into a name shown on screen. onCreate seeds a starting point from the
 * intent extras and subscribes to the view model's LiveData. onMapReady then stores the map,
 * checks the location permission and asks for a device fix, and the fix observer moves the camera.
 * Camera moves, search-result clicks and fixes all re-fetch the address for the camera target. The
 * activity finishes with either the centre coordinates and name or a delete flag, both under the
 * companion keys.
 */
package com.valvarix.android.view.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.view.Menu
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.locationsearch.Result
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.map.adapter.LocationAddressRecylerAdapter
import com.valvarix.android.viewmodel.map.LocationPickerModel

import java.util.Locale

import kotlinx.android.synthetic.main.activity_location_picker.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class LocationPickerActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnCameraMoveListener, EasyPermissions.PermissionCallbacks {

    private val KEY_CAMERA_POSITION = "camera_position"
    private val KEY_LOCATION = "location"
    /**
     * Zoom used by every camera jump, both from a device fix and from a search-result click.
     */
    private val DEFAULT_ZOOM = 13F

    /**
     * Extra names used both to read the starting point in onCreate and to write the result, so
     * callers must use these same constants.
     */
    companion object {
        val PARAM_LOCATION_LAT = "PARAM_LOCATIION_LAT"
        val PARAM_LOCATION_LON = "PARAM_LOCATIION_LON"
        val PARAM_LOCATION_NAME = "PARAM_LOCATIION_NAME"
        val PARAM_LOCATION_Delete = "PARAM_LOCATIION_Delete"
    }

    /**
     * Null until onMapReady runs, so every use goes through a safe call or a null check.
     */
    private var mMap: GoogleMap? = null
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null

    /**
     * The default instance is replaced in onCreate by the activity-scoped one from
     * ViewModelProviders, which outlives configuration changes.
     */
    private var locationPickerModel : LocationPickerModel = LocationPickerModel()

    /**
     * Assigned only in onCreateOptionsMenu, and read by the search-result click handler to drop
     * focus.
     */
    private lateinit var searchView: SearchView
    private lateinit var geocoder: Geocoder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)
        // Must come before subscribeUI and before existingLocation is written, so both use the
        // retained model.
        locationPickerModel = ViewModelProviders.of(this).get(LocationPickerModel::class.java)
        geocoder = Geocoder(this.applicationContext, Locale.UK)
        supportActionBar?.title = getString(R.string.choose_location)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Asynchronous: the map is only usable once onMapReady fires.
        mapFragment.getMapAsync(this)
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this)
        subscribeUI(locationPickerModel)

        intent.hasExtra(PARAM_LOCATION_LAT)
        // Missing extras give 0.0, which the location observer treats as "no existing location".
        val location = LatLng(intent.getDoubleExtra(PARAM_LOCATION_LAT, 0.0), intent.getDoubleExtra(PARAM_LOCATION_LON, 0.0))
        // Read once by the lastKnownLocation observer. Example: extras 51.5 and -0.1 put the first
        // camera move there instead of at the device fix.
        locationPickerModel.existingLocation.value = location
        initUI()
    }

    private fun subscribeUI(viewModel: LocationPickerModel) {
        viewModel.locationPermissionGranted.observe(this, Observer { locationPermissionEnabled ->
           observeLocationUI(locationPermissionEnabled!!)
        })

        viewModel.locationName.observe(this, Observer { locationName ->
            map_location_name.text = locationName
        })

        viewModel.locationSearchResult.observe(this, Observer { searchRes ->
            observeLocationSearchRefresh(searchRes!!)
        })

        // A null value leaves the list's visibility unchanged.
        viewModel.locationSearchListVisibility.observe(this, Observer { visibility ->
            if(visibility == true) {
                location_searchresult_rv.visibility = View.VISIBLE
            }else if(visibility == false) {
                location_searchresult_rv.visibility = View.GONE
            }
        })

        viewModel.lastKnownLocation.observe(this, Observer { location ->
            // A fix redelivered before the new map is ready (after a rotation) waits: onMapReady
            // asks for the device location again.
            if(location != null && mMap != null) {
                // Set the map's camera position to the current location of the device.
                var currentLocation = LatLng(location.latitude, location.longitude)
                // A point counts as existing only if neither coordinate is exactly 0.0, so (0.0,
                // 0.0) or any point on the equator or prime meridian falls back to the device fix.
                if(viewModel.existingLocation.value != null
                    && viewModel.existingLocation.value!!.latitude != 0.0
                    && viewModel.existingLocation.value!!.longitude != 0.0 ) {
                    currentLocation = viewModel.existingLocation.value!!
                }
                // Cleared so that later fixes, such as one asked for by the FAB, move to the
                // device position.
                viewModel.existingLocation.value = null
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, DEFAULT_ZOOM))
                // The address is read from the camera target after the move, not from the fix.
                locationPickerModel.fetchLocationAddress(geocoder, mMap?.cameraPosition?.target?.latitude!!, mMap?.cameraPosition?.target?.longitude!!)
            }else{
                // Reached when the fix is null, including after a denied permission, or when the
                // map is not ready yet.
                mMap?.uiSettings?.isMyLocationButtonEnabled = false
            }
        })
    }

    private fun initUI() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawableSectionDivider = ContextCompat.getDrawable(this, R.drawable.section_divider)
        dividerItemDecoration.setDrawable(drawableSectionDivider!!)
        location_searchresult_rv.addItemDecoration(dividerItemDecoration)
        location_searchresult_rv.layoutManager = linearLayoutManager


        // Asks for a fresh fix. The camera move happens later, in the lastKnownLocation observer.
        location_fab.setOnClickListener {
            locationPickerModel.getDeviceLocation(fusedLocationProviderClient!!)
        }

        // Returns the current camera centre as the picked location.
        location_collect_btn.setOnClickListener {
            finishActivityWithResult()
        }

        // Asks for confirmation before returning the delete result.
        map_location_name_cancel.setOnClickListener {
            openLocationRemovedAlert()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val search = menu.findItem(R.id.action_search)
        searchView = search.actionView as SearchView
        // Every text change starts a keyword search, and results arrive through
        // locationSearchResult. Both handlers return false, so SearchView keeps its default
        // handling.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                locationPickerModel.searchLocationByKeyword(newText)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Stores the camera position only when the map exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        mMap?.let {
            outState.putParcelable(KEY_CAMERA_POSITION, it.cameraPosition)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * If the permission is already held, the LiveData is set at once. Otherwise the answer comes
     * back through onRequestPermissionsResult and the EasyPermissions callbacks.
     */
    private fun getLocationPermission() {
        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (EasyPermissions.hasPermissions(this, *locationPermissions)) {
            locationPickerModel.locationPermissionGranted.value = true
        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.permission_location_reason),
                Constants.REQUEST_PERMISSION_LOCATION,
                *locationPermissions
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // EasyPermissions checks the grant results and calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // False hides the collect button and the FAB and clears lastKnownLocation through
        // observeLocationUI.
        locationPickerModel.locationPermissionGranted.value = false
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings screen reports back through onActivityResult with
            // DEFAULT_SETTINGS_REQ_CODE.
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        locationPickerModel.locationPermissionGranted.value = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Checks the permission again, since the user may have granted it in settings.
            getLocationPermission()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored first so the observers triggered by the next two calls can use the map.
        this.mMap = googleMap
        getLocationPermission()
        locationPickerModel.getDeviceLocation(fusedLocationProviderClient!!)
    }

    override fun onCameraMove() {
        // Registered only once the permission is granted, so the address follows the centre from
        // then on.
        locationPickerModel.fetchLocationAddress(geocoder, mMap?.cameraPosition?.target?.latitude!!, mMap?.cameraPosition?.target?.longitude!!)
    }

    private fun observeLocationSearchRefresh(address: List<Result>) {
        // A new adapter is built for every result list, and its click handler captures this list.
        val locationAddressRecylerAdapter = LocationAddressRecylerAdapter(this)
        locationAddressRecylerAdapter.setData(address)
        locationAddressRecylerAdapter.setClickListener(object : LocationAddressRecylerAdapter.ItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                // The position indexes the same list that was passed to setData.
                val result = address.get(position)
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(result.geometry.location.lat, result.geometry.location.lng), DEFAULT_ZOOM))
                // Get thorough adress from the center of screen coordinates.
                locationPickerModel.fetchLocationAddress(geocoder, mMap?.cameraPosition?.target?.latitude!!, mMap?.cameraPosition?.target?.longitude!!)
                searchView.clearFocus()
                location_searchresult_rv.visibility = View.GONE
            }
        })
        location_searchresult_rv.adapter = locationAddressRecylerAdapter
    }

    private fun observeLocationUI(isLocationPermissionGranted: Boolean) {
        // A permission value delivered before the map is ready is dropped here. onMapReady sets it
        // again, and LiveData notifies observers even when the value is unchanged.
        if (mMap == null) return
        // Setting isMyLocationEnabled without the location permission throws SecurityException,
        // which is swallowed here.
        try {
            if (isLocationPermissionGranted) {
                mMap?.isMyLocationEnabled = true
                // The built-in button stays off in both branches, and location_fab takes its
                // place.
                mMap?.uiSettings?.isMyLocationButtonEnabled = false
                mMap?.setOnCameraMoveListener(this)
                location_collect_btn.visibility = View.VISIBLE
                location_fab.visibility = View.VISIBLE
            } else {
                mMap?.isMyLocationEnabled = false
                mMap?.uiSettings?.isMyLocationButtonEnabled = false
                // Setting null fires the lastKnownLocation observer, which turns the map's
                // location button off.
                locationPickerModel.lastKnownLocation.value = null
                location_collect_btn.visibility = View.GONE
                location_fab.visibility = View.GONE
            }
        } catch (e: SecurityException) {
        }
    }

    private fun finishActivityWithResult() {
        val dataIntent = Intent()
        // Coordinates come from the camera target, not from the last fix or the chosen search
        // result.
        dataIntent.putExtra(PARAM_LOCATION_LAT, mMap?.cameraPosition?.target?.latitude)
        dataIntent.putExtra(PARAM_LOCATION_LON, mMap?.cameraPosition?.target?.longitude)
        // The name is the view model's latest geocoded text for the centre.
        dataIntent.putExtra(PARAM_LOCATION_NAME, locationPickerModel.locationName.value)
        setResult(Activity.RESULT_OK, dataIntent)
        finish()
    }

    private fun openLocationRemovedAlert() {
            AlertDialogBuilderHelper(this).setTitle(getString(R.string.delete_location_title))
                .setMessage(getString(R.string.delete_location_msg))
                .setOption1Btn(getString(R.string.cancel)
                ) { _, _ ->
                }
                .setOption2Btn(R.string.delete, ResourcesCompat.getColor(this.resources, android.R.color.holo_red_light, null)
                ) { _, _ ->  finishActivityAndDeleteResult()  }.createDialog()
    }

    private fun finishActivityAndDeleteResult() {
        val dataIntent = Intent()
        // Only the flag is sent, under RESULT_OK, so callers must check PARAM_LOCATION_Delete
        // before reading coordinates.
        dataIntent.putExtra(PARAM_LOCATION_Delete, true)
        setResult(Activity.RESULT_OK, dataIntent)
        finish()
    }
}
