package com.valvarix.android.view.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.Constants
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.viewmodel.SplashViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Jobs F1 (map of posts), F2 (one location) and F3 (pick a location) on the stand-in map. */
@RunWith(RobolectricTestRunner::class)
class MapScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun postMapShowsRecentPostsOrOneCategoryThroughThePostRenderer() {
        val old = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(100)
        FirebaseFirestore.getInstance().collection("posts").document("old").set(mapOf(
            "category" to 0, "info" to "old", "timestamp" to old.toDouble(), "isExpired" to false,
            "location" to mapOf("address" to "Kista", "coord" to mapOf("lat" to 59.403, "lon" to 17.9445))))
        val main = Start.launchFromSplash()
        shadowOf(main).clickMenuItem(R.id.action_map)

        // All categories: the 24 unexpired sample posts, three at each of 8 addresses; the
        // 100-day-old one is past the 90-day bound.
        val posts = open(shadowOf(main).nextStartedActivity)
        assertEquals(8 to 24, shownPosts(posts))
        // Signed out, the last pin's first card opens its post, with no bookmark state.
        val card = TestSupport.rows(posts.findViewById(R.id.post_preview_card_pager))[0]
        card.performClick()
        val detail = shadowOf(posts).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, detail.component!!.className)
        assertNull(detail.getSerializableExtra(PostDetailActivity.PARAM_IS_BOOKMARKED))
        // Category 0: its 7 sample posts at 5 addresses, the old one, as a category takes no time
        // bound, and one on the equator.
        FirebaseFirestore.getInstance().collection("posts").document("equator").set(mapOf(
            "category" to 0, "info" to "equator", "timestamp" to old.toDouble(), "isExpired" to false,
            "location" to mapOf("address" to "Pontianak", "coord" to mapOf("lat" to 0.0, "lon" to 109.3425))))
        val food = open(Intent(main, PostMapActivity::class.java).putExtra(PostMapActivity.PARAM_CATEGORY, 0))
        assertEquals(7 to 9, shownPosts(food))
        // Refusing the location asks no more; allowing it later keeps each pin leading to its posts.
        val asked = shadowOf(food).lastRequestedPermission
        assertNotNull(asked)
        answerLocation(food, PackageManager.PERMISSION_DENIED)
        assertSame(asked, shadowOf(food).lastRequestedPermission)
        answerLocation(food, PackageManager.PERMISSION_GRANTED)
        assertEquals(7 to 9, shownPosts(food))
    }

    @Test
    fun postLocationPinsThePlaceOrNothingAtZero() {
        SplashViewModel().readCategoryGroup()
        TestSupport.settle()

        val map = mapFragment(openLocation(57.7005, 11.974))
        val pins = pins(map)
        assertEquals(1, pins.size)
        assertTrue(pins[0].drawable is BitmapDrawable)
        assertEquals(57.7005, map(map).cameraPosition.target.latitude, 1e-9)
        assertEquals(11.974, map(map).cameraPosition.target.longitude, 1e-9)

        assertEquals(0, pins(mapFragment(openLocation(0.0, 0.0))).size)
        // A place on the equator is pinned.
        assertEquals(1, pins(mapFragment(openLocation(0.0, 11.974))).size)

        // Turned before its map is ready, the screen saves its state and still pins the place.
        val turned = Robolectric.buildActivity(PostLocationActivity::class.java, locationIntent(57.7005, 11.974))
            .create().start().resume()
        val state = Bundle()
        turned.saveInstanceState(state)
        assertTrue(state.containsKey("android:viewHierarchyState"))
        turned.recreate()
        TestSupport.settle()
        assertEquals(1, pins(mapFragment(turned.get())).size)
    }

    @Test
    fun pickerReturnsTheCameraCentreTheDeviceOrThePassedPlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val device = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.3346; longitude = 18.0632 }
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, device)

        assertEquals(59.3346 to 18.0632, pick(Intent(app, LocationPickerActivity::class.java)))
        // A place chosen before (the create step passes it on) wins over the device's location.
        val again = Intent(app, LocationPickerActivity::class.java)
            .putExtra(LocationPickerActivity.PARAM_LOCATION_LAT, 57.7005)
            .putExtra(LocationPickerActivity.PARAM_LOCATION_LON, 11.974)
        assertEquals(57.7005 to 11.974, pick(again))
        // Turning the screen after the fix, before the new map is ready, keeps the picker.
        assertEquals(57.7005 to 11.974, pick(again, turn = true))
    }

    private fun pick(intent: Intent, turn: Boolean = false): Pair<Double, Double> {
        val controller = Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup()
        TestSupport.settle()
        if (turn) controller.recreate()
        TestSupport.settle()
        val picker = controller.get()
        picker.findViewById<View>(R.id.location_collect_btn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertTrue(result.hasExtra(LocationPickerActivity.PARAM_LOCATION_NAME))
        return result.getDoubleExtra(LocationPickerActivity.PARAM_LOCATION_LAT, 0.0) to
            result.getDoubleExtra(LocationPickerActivity.PARAM_LOCATION_LON, 0.0)
    }

    private fun open(intent: Intent): AppCompatActivity {
        val activity = Robolectric.buildActivity(PostMapActivity::class.java, intent).setup().get()
        TestSupport.settle()
        return activity
    }

    private fun openLocation(lat: Double, lon: Double): AppCompatActivity {
        val activity = Robolectric.buildActivity(PostLocationActivity::class.java, locationIntent(lat, lon)).setup().get()
        TestSupport.settle()
        return activity
    }

    private fun locationIntent(lat: Double, lon: Double) = Intent(app, PostLocationActivity::class.java)
        .putExtra(PostLocationActivity.PARAM_LAT, lat)
        .putExtra(PostLocationActivity.PARAM_LON, lon)
        .putExtra(PostLocationActivity.PARAM_CATEGORY, 0)

    /** Answers the posts map's location request as the user does in the system prompt. */
    private fun answerLocation(activity: AppCompatActivity, result: Int) {
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.supportFragmentManager.findFragmentByTag("PostsMapFragment")!!.onRequestPermissionsResult(
            Constants.REQUEST_PERMISSION_LOCATION, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(result))
        TestSupport.settle()
    }

    /**
     * Zooms the map all the way in, then taps each marker and adds up the posts that its preview
     * lists; gives the markers and the posts. At that zoom only posts at one address share a
     * marker, as PostClusterRenderer draws every group of two or more as a cluster, and its icons
     * are bitmaps (the default pin is not).
     */
    private fun shownPosts(activity: AppCompatActivity): Pair<Int, Int> {
        val fragment = activity.supportFragmentManager.findFragmentByTag("PostsMapFragment")!!
        val mapFragment = fragment.childFragmentManager.findFragmentById(R.id.posts_map) as SupportMapFragment
        map(mapFragment).moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.33, 18.06), 21f))
        TestSupport.settle()
        val preview = fragment.requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager)
        val pins = pins(mapFragment)
        return pins.size to pins.sumOf { pin ->
            assertTrue(pin.drawable is BitmapDrawable)
            pin.performClick()
            TestSupport.idle()
            preview.adapter!!.itemCount
        }
    }

    private fun mapFragment(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

    private fun map(fragment: SupportMapFragment): GoogleMap {
        var map: GoogleMap? = null
        fragment.getMapAsync { map = it }
        TestSupport.idle()
        return map!!
    }

    /** The markers the stand-in map shows over its area. */
    private fun pins(fragment: SupportMapFragment) =
        (fragment.requireView() as ViewGroup).children.filterIsInstance<ImageView>().toList()
}
