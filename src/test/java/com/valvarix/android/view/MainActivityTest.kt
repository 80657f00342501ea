/*
 * Drives the main screen under Robolectric. One test launches from the splash, drags across the
 * pager twice, checks that the page has not changed and that back finishes the activity. The other
 * opens MainActivity from a view link that carries the post id only in its query string, and
 * checks that nothing starts. swipeLeft builds a full down, move and up gesture with rising event
 * times.
 */
package com.valvarix.android.view

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job A2: the main pager changes page through its tabs alone, so a swipe reaches no page; a link opens what it names. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun swipesLeaveTheHomePageAndBackLeavesTheApp() {
        val main = Start.launchFromSplash()
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        // A pager of zero width would turn the drag into nothing, so the test first checks that
        // the pager was laid out.
        assertTrue(pager.width > 0)

        swipeLeft(pager)
        swipeLeft(pager)
        // After two full drags the pager is still on the first page.
        assertEquals(0, pager.currentItem)

        main.onBackPressed()
        // Back from the home page finishes the activity instead of turning a page.
        assertTrue(main.isFinishing)
    }

    @Test
    fun aLinkWhoseKeyIsOnlyInTheTextOpensNothing() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("circleapp://app.company.example/post?postid=post-01"))
        val main = TestSupport.open(link.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        // A link of this form starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Drags a finger across most of [pager]'s width, right to left. */
    private fun swipeLeft(pager: View) {
        val y = pager.height / 2f
        val from = pager.width * 0.9f
        val to = pager.width * 0.1f
        val start = SystemClock.uptimeMillis()
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0))
        for (step in 1..10) {
            // Ten equal steps go from 90% to 10% of the width; on a 1000 px pager, step 5 gives
            // 900 + (100 − 900) × 5 / 10 = 500.
            val x = from + (to - from) * step / 10
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // The up event comes 10 ms after the last move, at 110 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, to, y, 0))
        TestSupport.settle()
    }
}
