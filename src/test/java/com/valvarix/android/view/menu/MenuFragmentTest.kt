package com.valvarix.android.view.menu

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.view.MainActivity
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs J0-J11: the menu tab as a signed-in user reaches it from the start. */
@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun headerShowsTheUserAndTheMerchantBlockOnlyForMerchants() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        assertEquals("Anna Berg", menu.text(R.id.profile_username))
        assertEquals("Loves dumplings and long walks by the water.", menu.text(R.id.profile_userdes))
        assertEquals(main.getString(R.string.like_user_num_me, 1), menu.text(R.id.settings_mylikedmes_num))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.settings_merchant_layout).visibility)
        menu.findViewById<View>(R.id.profile_userprofilephoto).performClick()
        TestSupport.settle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(ImageDialogFragment.TAG))

        TestSupport.reset()
        val (_, linMenu) = openMenu(TestSupport.LIN)
        assertEquals(View.VISIBLE, linMenu.findViewById<View>(R.id.settings_merchant_layout).visibility)
    }

    companion object {
        /** Signs in, starts from the splash, taps tab 4; returns the main screen and the menu's view. */
        fun openMenu(phone: String): Pair<MainActivity, View> {
            TestSupport.signIn(phone)
            val main = Start.launchFromSplash() as MainActivity
            tapTab(main, 4)
            val menu = main.supportFragmentManager.fragments.first { it is MenuFragment }
            return main to menu.requireView()
        }

        fun tapTab(main: MainActivity, index: Int) {
            val strip = main.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
            strip.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            TestSupport.settle()
        }

        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
