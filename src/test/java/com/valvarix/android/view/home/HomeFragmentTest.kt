package com.valvarix.android.view.home

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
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
        val newestFirst = (1..25).map { "post-%02d".format(it) }

        assertEquals(newestFirst.take(20), posts.value!!.map { it.id })

        home.onLoadMore()
        TestSupport.settle()

        assertEquals(newestFirst, posts.value!!.map { it.id })
    }
}
