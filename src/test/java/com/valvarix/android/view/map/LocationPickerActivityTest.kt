/*
 * Builds LocationPickerActivity with the test servers started and searches by keyword through its
 * LocationPickerModel. It checks that the result list shows the found address, and that choosing
 * it moves the GoogleMap camera there and hides the list. It also checks that refusing the
 * location permission hides the pick button and asks no more. The map comes from getMapAsync into
 * a local and is read only after the activity has settled.
 */
package com.valvarix.android.view.map

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.valvarix.android.R
import com.valvarix.android.TestSupport
import com.valvarix.android.settleUntil
import com.valvarix.android.viewmodel.map.LocationPickerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job F3: a place searched by name is listed, and choosing it moves the map there. */
@RunWith(RobolectricTestRunner::class)
class LocationPickerActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        // startServers runs after reset, only in this class's setup.
        TestSupport.startServers()
    }

    @Test
    fun aPlaceFoundByNameMovesTheMap() {
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        TestSupport.settle()
        var map: GoogleMap? = null
        (picker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        val model = ViewModelProviders.of(picker).get(LocationPickerModel::class.java)

        model.searchLocationByKeyword("slott")
        // The keyword search answers asynchronously; settleUntil is given the condition that
        // locationSearchResult holds a value.
        settleUntil { model.locationSearchResult.value != null }
        val list = picker.findViewById<RecyclerView>(R.id.location_searchresult_rv)
        assertEquals(View.VISIBLE, list.visibility)
        list.measure(0, 0)
        // Laying out the list makes it create the row read below.
        list.layout(0, 0, 1080, 2000)
        val row = list.getChildAt(0)
        assertEquals("Slottsbacken 1, 111 30 Stockholm, Sverige", row.findViewById<TextView>(android.R.id.text1).text)

        row.performClick()
        // map is set by the getMapAsync callback; the !! fails here if the callback never ran.
        val target = map!!.cameraPosition.target
        // Latitude and longitude are compared within 1e-6 degrees.
        assertEquals(59.3268, target.latitude, 1e-6)
        assertEquals(18.0717, target.longitude, 1e-6)
        assertEquals(View.GONE, list.visibility)

        // Refusing the location hides the pick button and asks no more.
        val asked = shadowOf(picker).lastRequestedPermission
        assertNotNull(asked)
        // The recorded request is answered with its own request code and permissions and a single
        // denied result.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestSupport.settle()
        assertEquals(View.GONE, picker.findViewById<View>(R.id.location_collect_btn).visibility)
        // assertSame shows that no newer permission request was recorded after the denial.
        assertSame(asked, shadowOf(picker).lastRequestedPermission)
    }
}
