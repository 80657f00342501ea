/*
 * Robolectric tests for the store tab's merchant sections and the section screen, run against
 * seeded Firestore and cache data. openStoreTab writes five extra grocery merchants, launches
 * through the splash, taps the second tab and lays out the section list so every row is an
 * attached child view. The first test reads titles, card counts, see-all and apply visibility, and
 * the intents fired by apply and by a card. The second replays the see-all intent into
 * MerchantSectionActivity, then checks the grid, the map with its pins and preview pager, and the
 * switch back to the list. The third fills CacheManager2 directly and checks how MerchantViewModel
 * groups and orders merchants.
 */
package com.valvarix.android.view.merchant

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.merchant.section.MerchantSectionActivity
import com.valvarix.android.view.merchant.section.MerchantSectionMapFragment
import com.valvarix.android.viewmodel.merchant.MerchantViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs G1 (the store tab's sections) and G2 (a section's merchants as a grid and a map). */
@RunWith(RobolectricTestRunner::class)
class MerchantSectionsTest {

    /**
     * TestSupport.reset runs before every test, ahead of openStoreTab's Firestore writes and the
     * third test's saveCache.
     */
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun storeTabShowsSectionsWithAtMostFiveMerchantsSeeAllApplyAndProfile() {
        val (main, list) = openStoreTab()
        val rows = list.children.toList()
        // Rows are taken in adapter order, and each title is read from that row's own title view.
        assertEquals(listOf("超市", "餐厅", "服务"), rows.map { it.findViewById<TextView>(R.id.merchant_section_title).text.toString() })
        // Six active grocers (five a row), two restaurants, and the one active service (the closed salon is left out).
        assertEquals(listOf(5, 2, 1), rows.map { cards(it).adapter!!.itemCount })
        // Only the grocery row shows see-all: it holds six merchants but shows five cards.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.merchant_section_seeall).visibility })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.merchant_apply_btn_layout).visibility })

        // Robolectric records the started activity instead of launching it, and
        // nextStartedActivity hands back that recorded intent.
        rows[2].findViewById<View>(R.id.merchant_apply_next_btn).performClick()
        val apply = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apply.action)
        assertEquals(Constants.URL_MERCHANT_APPLY, apply.dataString)

        // Child 1 is the restaurant row's second card, which must be the merchant with id
        // m-bamboo.
        cards(rows[1]).getChildAt(1).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(MerchantProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("m-bamboo", profile.getStringExtra(MerchantProfileActivity.Param_Merchant_Id))
    }

    @Test
    fun seeAllShowsTheSectionAsAGridAndAsAMapAndListGoesBack() {
        val (main, list) = openStoreTab()
        list.getChildAt(0).findViewById<View>(R.id.merchant_section_seeall).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The recorded intent is replayed into a real MerchantSectionActivity, so the section
        // screen reads the same extras that see-all put in.
        val section = Robolectric.buildActivity(MerchantSectionActivity::class.java, intent).setup().get()
        TestSupport.settle()
        assertEquals("超市", section.title)
        val grid = layOut(section.findViewById(R.id.base_content_recyclerview))
        // All six grocers appear here, one more than the store tab row showed.
        assertEquals(6, grid.childCount)
        grid.getChildAt(0).performClick()
        assertEquals("m-lotus", shadowOf(section).nextStartedActivity.getStringExtra(MerchantProfileActivity.Param_Merchant_Id))

        shadowOf(section).clickMenuItem(R.id.action_map)
        TestSupport.settle()
        // The map fragment is found by its simple class name used as the tag; the last assertion
        // expects that tag to be gone after action_list.
        val mapScreen = section.supportFragmentManager.findFragmentByTag(MerchantSectionMapFragment::class.java.simpleName)!!
        val mapFragment = mapScreen.childFragmentManager.findFragmentById(R.id.posts_map) as SupportMapFragment
        var map: GoogleMap? = null
        // getMapAsync delivers the map through a posted callback, so map stays null until the idle
        // call below.
        mapFragment.getMapAsync { map = it }
        TestSupport.idle()
        // A very close zoom at the grocers' latitude keeps the six markers apart rather than
        // clustered, which the count of six relies on.
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(59.33, 18.06), 21f))
        TestSupport.settle()
        // One marker a grocer at its own place, each drawn by MerchantClusterRenderer (the default pin is no bitmap).
        val pins = (mapFragment.requireView() as ViewGroup).children.filterIsInstance<ImageView>().toList()
        assertEquals(6, pins.size)
        pins[0].performClick()
        TestSupport.idle()
        // Tapping one pin fills the preview pager with exactly one merchant card.
        assertEquals(1, mapScreen.requireView().findViewById<RecyclerView>(R.id.post_preview_card_pager).adapter!!.itemCount)

        shadowOf(section).clickMenuItem(R.id.action_list)
        TestSupport.settle()
        assertNull(section.supportFragmentManager.findFragmentByTag(MerchantSectionMapFragment::class.java.simpleName))
    }

    @Test
    fun sectionsTakeTheirMerchantsByOrderAndEmptySectionsAreDropped() {
        // Builds a minimal merchant; order is set inside apply rather than passed to the
        // constructor.
        fun merchant(id: String, section: String, order: Int) =
            MerchantModel(id = id, name = id, sectionId = section).apply { this.order = order }
        // Three restaurants out of order, one merchant whose section is "nowhere", and one grocer.
        CacheManager2.saveCache(Merchants(listOf(merchant("c", "restaurant", 2), merchant("a", "restaurant", 0),
            merchant("x", "nowhere", 0), merchant("b", "restaurant", 1), merchant("g", "grocery", 0))))
        val model = MerchantViewModel()
        TestSupport.settle()
        val sections = model.merchantSections.value!!
        // No "nowhere" section appears, and grocery comes before restaurant even though
        // restaurants come first in the input list.
        assertEquals(listOf("grocery", "restaurant"), sections.map { it.id })
        // Restaurants are sorted by order 0, 1, 2, so the input c, a, b comes out as a, b, c.
        assertEquals(listOf("a", "b", "c"), sections[1].merchants!!.map { it.id })
    }

    /** Adds five grocers to the sample's one, starts the program and opens the store tab; gives the main screen and the laid-out section list. */
    private fun openStoreTab(): Pair<AppCompatActivity, RecyclerView> {
        // Writes documents g1 to g5 with index and order 1 to 5 and latitudes 59.34 to 59.38, all
        // at longitude 18.06.
        val store = FirebaseFirestore.getInstance()
        for (i in 1..5) {
            store.collection("merchants").document("g$i").set(mapOf("name" to "Grocer $i", "sectionId" to "grocery",
                "index" to i, "order" to i, "isActive" to true, "location" to mapOf("address" to "Street $i", "coord" to mapOf("lat" to 59.33 + i * 0.01, "lon" to 18.06))))
        }
        val main = Start.launchFromSplash() as AppCompatActivity
        // A TabLayout's first child is its strip of tab views; index 1 is the store tab.
        val tabStrip = main.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
        tabStrip.getChildAt(1).performClick()
        TestSupport.settle()
        // If the fragment was not added under the tag "MerchantFragment", this falls back to the
        // first MerchantFragment in the manager.
        val fragment = main.supportFragmentManager.findFragmentByTag("MerchantFragment") ?: main.supportFragmentManager.fragments.first { it is MerchantFragment }
        return main to layOut((fragment as Fragment).requireView().findViewById(R.id.base_content_recyclerview))
    }

    private fun layOut(list: RecyclerView): RecyclerView {
        // An exact 1080 by 20000 pixel layout makes RecyclerView bind and attach every row, so
        // children and getChildAt see the whole list rather than only one screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    /**
     * Returns a section row's horizontal card list, whose adapter count is the number of cards
     * shown.
     */
    private fun cards(row: View) = row.findViewById<RecyclerView>(R.id.merchant_section_rc)
}
