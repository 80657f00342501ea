/*
 * Drives the home feed through the real launch path and checks its paging against the posts
 * collection. It finds the one HomeFragment in the main activity and reads its HomeViewModel's
 * postModels. It compares ids after the first load and again after each onLoadMore, each load
 * followed by TestSupport.settle.
 */
package com.valvarix.android.view.home

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.viewmodel.home.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job B1: the home feed pages the posts newest first, 20 at a time, through FireStorePostApiImpl. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun firstPageHoldsTheTwentyNewestAndLoadMoreBringsTheRest() {
        val main = Start.launchFromSplash() as FragmentActivity
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val posts = ViewModelProviders.of(home).get(HomeViewModel::class.java).postModels
        // The ids are zero-padded, so 7 gives "post-07". The expected order runs post-01 to
        // post-25: the first 20 come on the first page and the remaining 5 on the next.
        val newestFirst = (1..25).map { "post-%02d".format(it) }

        assertEquals(newestFirst.take(20), posts.value!!.map { it.id })

        home.onLoadMore()
        // onLoadMore only starts the next page, so settle must run before postModels is read
        // again.
        TestSupport.settle()

        assertEquals(newestFirst, posts.value!!.map { it.id })

        // A page whose posts are all left out (of an unknown category) still moves the paging on.
        val store = FirebaseFirestore.getInstance().collection("posts")
        // These twenty category-99 posts have timestamps 100.0 to 119.0 and fill a whole page by
        // themselves. post-26, at 1.0, comes after them, so it can show only if an empty page
        // still advances the paging.
        repeat(20) { store.document("gone-$it").set(mapOf("category" to 99, "timestamp" to 100.0 + it)) }
        store.document("post-26").set(mapOf("category" to 0, "info" to "old", "timestamp" to 1.0))
        // Two loads are made: the first is expected to add nothing visible, and the second must
        // reach post-26.
        repeat(2) { home.onLoadMore(); TestSupport.settle() }

        assertEquals(newestFirst + "post-26", posts.value!!.map { it.id })
    }
}
