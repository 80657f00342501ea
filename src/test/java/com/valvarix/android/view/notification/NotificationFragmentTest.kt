/*
 * Robolectric tests for the notification tab and for push messages. The first test writes a
 * notification document under users/<uid>/notifications after the tab is already open and expects
 * it at the top of the list without reopening, then taps the seeded rows to check that one opens a
 * post and one opens a merchant. The second seeds an unread order count, hands two RemoteMessage
 * objects straight to MyFirebaseMessagingService, and checks the tab badges and the notification
 * tray. It then replays the tray notification's intent through the splash screen and the screen
 * the splash starts, ending at the post detail for post-04.
 */
package com.valvarix.android.view.notification

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.cloudmessage.MyFirebaseMessagingService
import com.valvarix.android.view.MainActivity
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.tapTab
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.text
import com.valvarix.android.view.postdetail.PostDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs K1 and K2: the notification tab, and push messages with their badges and taps. */
@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun notificationTabListsNewestFirstLiveAndATapOpensThePostOrTheMerchant() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val main = Start.launchFromSplash() as MainActivity
        // Tab 3 is the notification tab.
        tapTab(main, 3)
        val list = main.supportFragmentManager.fragments.first { it is NotificationFragment }.requireView()
            .findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.notifi_rv)
        // The timestamp is now in epoch seconds as a double, which makes this notification the
        // newest and the first row.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("notifications").add(mapOf(
            "message" to "Lin liked your post", "postId" to "post-04",
            "timestamp" to System.currentTimeMillis() / 1000.0, "user" to mapOf("id" to "u", "name" to "Lin")))
        TestSupport.settle()

        val rows = TestSupport.rows(list)
        assertEquals(listOf("Lin", "张伟", "陈琳"), rows.map { it.text(R.id.notifi_username) })
        // Rows 1 and 2 are seeded notifications; each opened intent is reduced to its class name
        // plus whichever id extra it carries.
        val opened = listOf(1, 2).map { i ->
            rows[i].performClick()
            shadowOf(main).nextStartedActivity.let {
                it.component!!.className + " " + (it.getStringExtra(PostDetailActivity.PARAM_DOCUMENT_ID)
                    ?: it.getStringExtra(MerchantProfileActivity.Param_Merchant_Id))
            }
        }
        assertEquals(listOf(PostDetailActivity::class.java.name + " post-01",
            MerchantProfileActivity::class.java.name + " m-lotus"), opened)
    }

    @Test
    fun pushMessagesSetTheBadgesAndATapOpensThePost() {
        TestSupport.signIn(TestSupport.ANNA)
        // Stored before launch so the orders badge on tab 4 already reads 2 on the first screen.
        CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 2)
        val main = Start.launchFromSplash() as MainActivity
        // Reads the count text view inside a tab's custom view, given the tab's index.
        val badge = { tab: Int -> main.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.customView!!.findViewById<TextView>(R.id.tab_mush_num) }
        assertEquals("2", badge(4).text.toString())
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A message with a postId and a notification body; the tray entry is found later by that
        // body text.
        service.onMessageReceived(RemoteMessage(bundleOf("postId" to "post-04", "gcm.notification.body" to "New comment")))
        // A data-only message carrying a merchant id and an order id.
        service.onMessageReceived(RemoteMessage(bundleOf("merchantId" to "m-lotus", "orderId" to "o-9")))
        TestSupport.settle()

        assertEquals("1", badge(3).text.toString())
        // After the order message, tab 4's badge shows the new_orders text instead of a number.
        assertEquals(main.getString(R.string.new_orders), badge(4).text.toString())
        val tray = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Takes the tray notification whose text is "New comment" and reads the intent saved
        // inside its PendingIntent.
        val intent = shadowOf(tray.allNotifications.first { it.extras.getString("android.text") == "New comment" }.contentIntent).savedIntent
        tapTab(main, 3)
        // Opening tab 3 hides its badge and clears every notification from the tray.
        assertEquals(android.view.View.GONE, badge(3).visibility)
        assertEquals(0, tray.allNotifications.size)

        val splash = TestSupport.open(intent)
        // Advances the clock six seconds so the splash screen's delayed start runs.
        TestSupport.settle(Duration.ofSeconds(6))
        // The splash starts a routing screen, which in turn starts the post detail recorded below.
        val routed = TestSupport.open(shadowOf(splash).nextStartedActivity)
        val detail = shadowOf(routed).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("post-04", detail.getStringExtra(PostDetailActivity.PARAM_DOCUMENT_ID))
    }
}
