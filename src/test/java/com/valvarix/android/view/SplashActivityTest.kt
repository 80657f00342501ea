/*
 * Covers the launch screen. Categories are cached before the main screen opens, a load with no
 * categories brings up a retry dialog, and an ad image read from ads/image either shows with a
 * skip control or, if it fails to load, is passed over. splashWithAd writes the ad document before
 * building the activity. untilLoaded runs only work that is already due, so the image load can
 * report back without the splash's delayed steps firing.
 */
package com.valvarix.android.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.util.cache.CacheManager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Job A1: the launch loads the categories, shows the splash ad and opens the main screen, or offers a retry. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun launchCachesCategoriesAndOpensMain() {
        val main = Start.launchFromSplash()

        assertTrue(main is MainActivity)
        val categories = CacheManager2.loadCache(CloudCategories::class.java)!!.categories
        // The cache holds the sample data's category indices in this order.
        assertEquals(listOf(0, 1, 2, 3, 12, 14, 20), categories!!.map { it.index })
    }

    @Test
    fun withoutCategoriesTheErrorDialogRetriesTheLoad() {
        TestSupport.reset(data = "")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.settle(Duration.ofSeconds(2))

        // With nothing to load, the splash shows an alert and starts no activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(splash).nextStartedActivity)

        val store = FirebaseFirestore.getInstance()
        // A group and a category that points to it through group 0 are written before the retry,
        // so the second load finds something.
        store.collection("categoryGroups").document("g").set(mapOf("index" to 0))
        store.collection("categories").document("c").set(mapOf("index" to 5, "group" to 0))
        // The positive button runs the load again; after settling, the splash starts MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle(Duration.ofSeconds(2))

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAdShowsFullScreenAndSkipOpensMainAtOnce() {
        val splash = splashWithAd(File("stubs/data/images/banner_1.png").toURI().toString())
        val ad = splash.findViewById<View>(R.id.dialog_ads_img)
        // The image loads off the main thread, so its visibility is polled.
        untilLoaded { ad.visibility == View.VISIBLE }

        val skip = splash.findViewById<View>(R.id.dialog_ads_stepover)
        assertEquals(View.VISIBLE, skip.visibility)
        // The ad holds the screen: nothing is started until skip is tapped.
        assertNull(shadowOf(splash).nextStartedActivity)
        skip.performClick()
        // Skip starts MainActivity with no settle in between.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAdThatFailsToLoadGoesOnToMain() {
        val splash = splashWithAd(File("stubs/data/images/missing.png").toURI().toString())
        // The file does not exist, so the load fails and the splash finishes by itself.
        untilLoaded { splash.isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /** Launches the splash over an ad at [url] and lets the 2 s before its load pass. */
    private fun splashWithAd(url: String): SplashActivity {
        // The ad URL is a file URI for a local image.
        FirebaseFirestore.getInstance().collection("ads").document("image").set(mapOf("url" to url))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 2500 ms is past the 2 s wait but still short of the 3 s start.
        TestSupport.settle(Duration.ofMillis(2500))
        return splash
    }

    /** Runs due work while the image loads in the background, with the splash's clock held before its 3 s start. */
    private fun untilLoaded(done: () -> Boolean) {
        // idle() runs only work that is due now and does not move the clock; this gives up to 200
        // × 50 ms = 10 s of real time.
        repeat(200) { if (done()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        check(done()) { "the ad neither loaded nor failed" }
    }
}
