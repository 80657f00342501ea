/*
 * Base fragment for map screens that ties a GoogleMap to a BaseMapModel and handles location
 * permission. onCreate builds the fused location client and subscribes to the model's LiveData.
 * Once the map is ready, onMapReady asks for fine location permission and requests the device
 * location, whose arrival moves the camera through the lastKnownLocation observer. Permission
 * results pass from onRequestPermissionsResult through EasyPermissions into onPermissionsGranted
 * or onPermissionsDenied, which write locationPermissionGranted. A return from the system settings
 * screen checks the permission again. map and baseMapModel are protected, and the enable, disable
 * and getMyLocation helpers are public.
 */
package com.valvarix.android.view.map

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.viewmodel.map.BaseMapModel

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

abstract class BaseMapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener,
    EasyPermissions.PermissionCallbacks {

    /**
     * Built in onCreate. onMapReady and getMyLocation dereference it with !!, so they rely on
     * onCreate having run first.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    protected var map: GoogleMap? = null
    private val KEY_CAMERA_POSITION = "camera_position"
    private val DEFAULT_ZOOM = 13f
    /**
     * Replaced in onCreate by the instance from ViewModelProviders, which is scoped to this
     * fragment and kept across configuration changes.
     */
    protected var baseMapModel = BaseMapModel()

//region SETUP
    //SETUP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires an attached activity: with none, the elvis branch throws NullPointerException
        // and creation fails.
        fusedLocationProviderClient = activity?.let {
            LocationServices.getFusedLocationProviderClient(it)
        } ?: throw NullPointerException()
        baseMapModel = ViewModelProviders.of(this).get(BaseMapModel::class.java)
        subscribeUI(baseMapModel)
    }

    private fun subscribeUI(baseMapModel: BaseMapModel) {
        baseMapModel.locationPermissionGranted.observe(this, Observer {
        })

        // A non-null location centres the camera on it at zoom 13, and a null one hides the
        // my-location button. Both calls do nothing while map is still null, that is, before
        // onMapReady.
        baseMapModel.lastKnownLocation.observe(this, Observer {
            if (null != it) {
                // Set the map's camera position to the current location of the device.
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            it.latitude, it.longitude
                        ), DEFAULT_ZOOM
                    )
                )
            } else {
                map?.uiSettings?.isMyLocationButtonEnabled = false
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        map?.let { map ->
            outState.putParcelable(KEY_CAMERA_POSITION, map.cameraPosition)
            super.onSaveInstanceState(outState)
        }
    }

//endregion

//region Lifecycle Methods
    //Lifecycle Methods

    override fun onMapReady(map: GoogleMap?) {
        // Stored before the location request below, so a location delivered to the observer can
        // move this map's camera.
        this.map = map

        // Prompt the user for permission.
        getLocationPermission()
        // Get the current location of the device and set the position of the map.
        baseMapModel.getDeviceLocation(fusedLocationProviderClient!!)
    }

//endregion

//region Map Utility Methods
    //Map Utility Methods

    fun enableMapSettings() {
        // Setting isMyLocationEnabled throws SecurityException when location permission is
        // missing, and the catch swallows it. Because it is the first statement, a throw also
        // skips the remaining settings and both listeners.
        try {
            map?.isMyLocationEnabled  = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isMapToolbarEnabled = false
            map?.setOnCameraMoveListener(this)
            map?.setOnMarkerClickListener(this)
        } catch (e: SecurityException) {
        }
    }

    fun disableMapSettings() {
        try {
            // The same SecurityException guard as in enableMapSettings applies, and any statement
            // after a throw is skipped.
            map?.isMyLocationEnabled = false
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isMapToolbarEnabled = false
            // Clearing the location hides the my-location button through the observer. The
            // permission is not asked again here, as this runs on each denial.
            baseMapModel.lastKnownLocation.value = null
        } catch (e: SecurityException) {
        }
    }

    /**
     * Asks the model for a fresh device location, and the result reaches the camera through the
     * lastKnownLocation observer.
     */
    fun getMyLocation() {
        baseMapModel.getDeviceLocation(fusedLocationProviderClient!!)
    }

//endregion

//region Permissions callback methods
    //Permissions callback methods

    private fun getLocationPermission() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Only ACCESS_FINE_LOCATION is checked, and activity!! requires an attached activity. When
        // the permission is already held, the model is told at once. Otherwise EasyPermissions
        // shows the rationale and the system dialog, and the answer comes back through
        // onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(activity!!, *perms)) {
            baseMapModel.locationPermissionGranted.value = true
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_location_reason),
                Constants.REQUEST_PERMISSION_LOCATION, *perms
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        baseMapModel.locationPermissionGranted.value = false
        // If the user chose not to be asked again, only the settings screen can grant the
        // permission, so the dialog opens it. Coming back from there lands in onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        baseMapModel.locationPermissionGranted.value = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // DEFAULT_SETTINGS_REQ_CODE marks a return from the AppSettingsDialog, and the permission
        // is checked again because the user may have changed it there.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            getLocationPermission()
            //Do something after user returned from app settings screen, like showing a Toast.
            Toast.makeText(activity, "Back from settings", Toast.LENGTH_SHORT)
                .show()
        }
    }


//endregion

//region map listeners
    override fun onCameraMove() {

    }

    override fun onMarkerClick(marker: Marker): Boolean {
       // Returning false keeps the map's default marker behaviour, showing the info window and
       // moving the camera, instead of consuming the click.
       return false
    }
//endregion
}
