/*
 * Tests the buyer's and the merchant's order screens opened from the menu. The buyer test seeds a
 * newer copy of an existing order so the list order can be checked. It then sends a receipt
 * request through the stub servers, once while they are up and once after they are stopped. The
 * merchant test checks that opening the screen clears the unread flag and that the contact dialog
 * shows the buyer. It also checks that a recreated activity does not restore the detail fragment
 * that was closed. Both tests start from TestSupport.reset, and the first restarts the servers it
 * stops so the next test finds them running.
 */
package com.valvarix.android.view.menu.myorders

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.dialogMessage
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.openMenu
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.server.StubServers

/** Jobs J4 and J5: a buyer's and a merchant's orders, opened from the menu, with the order detail. */
@RunWith(RobolectricTestRunner::class)
class MyOrdersActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun myOrdersListNewestFirstAndASwishOrderSendsItsReceipt() {
        TestSupport.startServers()
        val uid = TestSupport.signIn(TestSupport.ANNA)
        // The buyer's orders are kept in a collection named by the user's uid under
        // orderMaps/userOrdersMap.
        val orders = FirebaseFirestore.getInstance().collection("orderMaps").document("userOrdersMap").collection(uid)
        // The existing order is read first and its task is settled before result is used, because
        // the copy below needs its data.
        val old = orders.document("order-0001").get()
        TestSupport.settle()
        // The new id is "swish" padded with '7' to 32 characters, so it cannot collide with the
        // seeded ids such as order-0001.
        orders.document("swish".padEnd(32, '7')).set(old.result!!.toObject(OrderModel::class.java)!!.apply {
            // The time is in seconds with a fraction, which makes the copy the newest order, so it
            // is expected first in the list.
            createdTime = System.currentTimeMillis() / 1000.0
            pickup!!.info = "Swish order"
        })
        // Seeds three unread orders so the test can show that tapping the menu entry resets the
        // count to 0 before the screen opens.
        CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 3)

        val (main, menu) = openMenu(TestSupport.ANNA)
        menu.findViewById<View>(R.id.settings_myorders).performClick()
        assertEquals(0, CacheManager2.readInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0))
        val screen = TestSupport.open(shadowOf(main).nextStartedActivity) as FragmentActivity
        val rows = TestSupport.rows(screen.findViewById(R.id.base_content_recyclerview))
        // The newest order comes first, followed by the original order with its pickup info left
        // unchanged.
        assertEquals(listOf("Swish order", "店内自取 In-store pickup"), rows.map { it.text(R.id.order_info_value) })

        rows[0].performClick()
        TestSupport.settle()
        val detail = screen.supportFragmentManager.findFragmentByTag("MyOrderDetailFragment")!!.requireView()
        TestSupport.rows(detail.findViewById(R.id.merchant_order_confirmation_list))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.qr_container).visibility)
        detail.findViewById<View>(R.id.merchant_request_receipt_btn).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        (ask.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("anna@example.com")
        // Here the negative button is the one that sends the request.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Settles at most 20 rounds, stopping once a new dialog has replaced the request dialog.
        // That new dialog must carry the sent-message text.
        repeat(20) { if (ShadowDialog.getLatestDialog() === ask) TestSupport.settle() }
        assertEquals(screen.getString(R.string.send_check_email), dialogMessage())

        // With the server unreachable the request fails, and no sent message is shown.
        StubServers.stop()
        detail.findViewById<View>(R.id.merchant_request_receipt_btn).performClick()
        val askAgain = ShadowDialog.getLatestDialog() as AlertDialog
        (askAgain.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("anna@example.com")
        askAgain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        repeat(20) { TestSupport.settle() }
        // The request dialog is still the latest one after 20 settle rounds, so no confirmation
        // dialog was opened.
        assertSame(askAgain, ShadowDialog.getLatestDialog())
        // Restarts the servers so that later tests in the run find them running.
        TestSupport.startServers()
    }

    @Test
    fun merchantSeesItsOrdersByBuyerAndContactsTheBuyer() {
        // The merchant's unread marker is a boolean rather than a count. Opening the orders entry
        // must set it to false.
        CacheManager2.storeBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, true)
        val (main, menu) = openMenu(TestSupport.LIN)
        menu.findViewById<View>(R.id.settings_merchant_orders).performClick()
        assertFalse(CacheManager2.readBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, true))
        val screen = TestSupport.open(shadowOf(main).nextStartedActivity) as FragmentActivity
        val rows = TestSupport.rows(screen.findViewById(R.id.base_content_recyclerview))
        // The merchant's list shows one row per buyer, in this order.
        assertEquals(listOf("Anna Berg", "张伟"), rows.map { it.text(R.id.merchant_username) })

        rows[0].performClick()
        TestSupport.settle()
        shadowOf(screen).clickMenuItem(R.id.action_contact)
        val contact = ShadowDialog.getLatestDialog() as AlertDialog
        // The contact dialog uses the buyer's name as its title and the phone number as its
        // message.
        assertEquals("Anna Berg", contact.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals("+46700000001", dialogMessage())

        // Back to the list, then a rotation: the order left stays closed.
        contact.dismiss()
        screen.onBackPressed()
        TestSupport.settle()
        // Reaches the ActivityController behind the shadow through reflection so the activity can
        // be recreated as it would be on rotation.
        val rotated = ReflectionHelpers.getField<ActivityController<FragmentActivity>>(shadowOf(screen), "controller").recreate().get()
        TestSupport.settle()
        // After the back press the detail fragment is gone, and the recreated activity must not
        // bring it back.
        assertNull(rotated.supportFragmentManager.findFragmentByTag("MyOrderDetailFragment"))
    }
}
