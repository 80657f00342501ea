/*
 * Tests the merchant shop flow under Robolectric. The flow covers the product list and cart
 * totals, the preview, pickup or shipping forms, the confirmation screen, and Swish payment
 * callbacks. openShop signs in, launches the program and builds MerchantOrderActivity. It keeps
 * the activity's controller in a field so later steps can deliver Swish return intents through
 * newIntent. The helpers chain in step order: toPreview fills the cart and opens the preview, and
 * toShippingConfirmation continues through the shipping form. The order being built is read from
 * the activity's MerchantOrderViewModel, and stored orders are read from Firestore. Each tap is
 * followed by idle or settle before anything is asserted.
 */
package com.valvarix.android.view.merchant

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.merchant.Delivery
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel
import com.valvarix.android.view.widget.radiogroup.RadioCheckable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder
import java.net.URLEncoder
import com.valvarix.android.settleUntil
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.OrderStatuses
import com.valvarix.android.view.MainActivity
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServers

/** Jobs H1-H5 and A2: a merchant's shop, the cart, pickup or shipping, confirmation and Swish payment. */
@RunWith(RobolectricTestRunner::class)
class MerchantOrderActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Set only when openShop signs in. A call with start = false keeps the uid from the earlier
     * call.
     */
    private lateinit var uid: String
    /**
     * Replaced on every openShop call, so newIntent always reaches the shop that was opened last.
     */
    private lateinit var controller: ActivityController<MerchantOrderActivity>

    /** Signs Anna in, starts the program (which fills the merchant cache) and opens the shop. */
    private fun openShop(id: String = "m-lotus", start: Boolean = true): FragmentActivity {
        if (start) {
            uid = TestSupport.signIn(TestSupport.ANNA)
            Start.launchFromSplash()
        }
        // Built from the application context because the shop is started on its own, not from
        // another activity.
        val intent = Intent(RuntimeEnvironment.getApplication(), MerchantOrderActivity::class.java)
            .putExtra(MerchantOrderActivity.Param_Merchant_Id, id)
        controller = Robolectric.buildActivity(MerchantOrderActivity::class.java, intent).setup()
        TestSupport.settle()
        return controller.get()
    }

    /**
     * Measures the list and lays it out 1080 wide and 20000 tall, so every row is bound and can be
     * found by adapter position.
     */
    private fun list(root: View, id: Int): RecyclerView = root.findViewById<RecyclerView>(id).also {
        it.measure(0, 0); it.layout(0, 0, 1080, 20000)
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Lays the list out again before each lookup, because a tap can change the rows, and
        // findViewHolderForAdapterPosition finds only bound rows.
        list.measure(0, 0); list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps + on the product in this row of the product list. */
    private fun plus(shop: Activity, position: Int, times: Int = 1) = repeat(times) {
        // Idles the main looper after each tap so the cart and the snackbar total are updated
        // before the next tap or check.
        row(list(shop.window.decorView, R.id.merchant_posts), position).findViewById<View>(R.id.product_plus_btn).performClick()
        TestSupport.idle()
    }

    /**
     * The snackbar action shows the cart total, and tapping it opens the preview.
     */
    private fun snackbarAction(shop: Activity): TextView = shop.window.decorView.findViewById(R.id.snackbar_action)

    private fun fragment(shop: FragmentActivity, tag: String) = shop.supportFragmentManager.findFragmentByTag(tag)

    /**
     * The view model is scoped to the activity, so each call returns the same instance that the
     * fragments share.
     */
    private fun order(shop: FragmentActivity) = ViewModelProviders.of(shop).get(MerchantOrderViewModel::class.java)

    /** The texts that the latest dialog shows. */
    private fun dialogTexts(): List<String> {
        val texts = mutableListOf<String>()
        // Walks the dialog's view tree depth first and collects the text of each visible TextView.
        // Hidden titles and messages are left out.
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) texts.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return texts
    }

    private fun latestButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    /** One box of tofu in the cart, and the preview opened through the snackbar. */
    private fun toPreview(shop: FragmentActivity): View {
        // Row 1 of the product list is the tofu, so one tap puts one box in the cart.
        plus(shop, 1)
        snackbarAction(shop).performClick()
        TestSupport.settle()
        return fragment(shop, "MerchantOrderPreviewFragment")!!.requireView()
    }

    private fun toShippingConfirmation(shop: FragmentActivity) {
        // Takes the shipping branch of the preview and fills a valid address, which leaves the
        // confirmation fragment on screen.
        toPreview(shop).findViewById<View>(R.id.merchant_preview_next_with_shipping_btn).performClick()
        TestSupport.settle()
        fillShipping(fragment(shop, "MerchantOrderShippingFragment")!!.requireView())
    }

    private fun fillShipping(form: View) {
        // Sets phone, name, address and postcode, then taps Next. A caller can set the save switch
        // on the form before this runs.
        listOf(R.id.shipping_contactnum to "0701112233", R.id.shipping_contactname to "Anna Berg",
            R.id.shipping_contactaddress to "Ringvägen 1, Stockholm", R.id.shipping_contactzip to "11726")
            .forEach { (id, text) -> form.findViewById<TextView>(id).text = text }
        form.findViewById<View>(R.id.merchant_shipping_next_btn).performClick()
        TestSupport.settle()
    }

    @Test
    fun activeProductsAreListedAndTheCartTotalOpensThePreview() {
        val shop = openShop()
        val products = list(shop.window.decorView, R.id.merchant_posts)
        // Position 0 is not a product row, so names are read from position 1 onward. Position 3 is
        // the rice.
        assertEquals(listOf("嫩豆腐 Silken tofu", "韭菜 Chinese chives", "泰国香米 Jasmine rice"),
            (1 until products.adapter!!.itemCount).map { row(products, it).findViewById<TextView>(R.id.product_name).text.toString() })

        plus(shop, 1, 3) // three tofu reach the 20 % discount: 60.0
        plus(shop, 3, 8) // all eight bags of rice
        // After eight bags the plus button is disabled, so no more rice can be added.
        assertFalse(row(products, 3).findViewById<View>(R.id.product_plus_btn).isEnabled)
        row(products, 3).findViewById<View>(R.id.product_minus_btn).performClick() // seven, 10 % off: 812.7
        TestSupport.idle()
        // 60.0 for three tofu plus 812.7 for seven rice gives 872.7.
        assertEquals("872.7 SEK", snackbarAction(shop).text.toString())
        assertEquals("116.1 SEK", row(products, 3).findViewById<TextView>(R.id.product_price).text.toString()) // 129 × 0.9
        row(products, 1).findViewById<View>(R.id.product_minus_btn).performClick() // two tofu, no discount: 50.0
        TestSupport.idle()
        // Going from three tofu to two drops the discount: 2 × 25.0 = 50.0, and 50.0 + 812.7 gives
        // 862.7.
        assertEquals("862.7 SEK", snackbarAction(shop).text.toString())

        snackbarAction(shop).performClick()
        TestSupport.settle()
        val rice = row(list(fragment(shop, "MerchantOrderPreviewFragment")!!.requireView(), R.id.merchant_preview_list), 2)
        // In the preview the rice row shows its line total, 7 × 116.1 = 812.7, with the discounted
        // unit price beside it.
        assertEquals("812.7 SEK", rice.findViewById<TextView>(R.id.product_price).text.toString())
        assertTrue(rice.findViewById<TextView>(R.id.product_price_unit).text.startsWith("116.1 SEK / "))
        // The order in the view model holds the cart quantities in product order.
        assertEquals(listOf(2, 7), order(shop).orderModel.value!!.products!!.map { it.orderNum })
    }

    @Test
    fun previewOffersNoteAndShippingOrPickupWhenTheMerchantShips() {
        val preview = toPreview(openShop())
        val rows = list(preview, R.id.merchant_preview_list)
        // One tofu gives three rows: the note row, the product and the total.
        assertEquals(3, rows.adapter!!.itemCount) // note, tofu, total
        assertEquals(View.VISIBLE, row(rows, 0).visibility)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.merchant_preview_next_shipping_btns).visibility)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.merchant_preview_next_btn).visibility)
        // The shipping subtitle carries the 49 SEK fee that this merchant charges.
        assertTrue(preview.findViewById<TextView>(R.id.merchant_preview_next_with_shipping_subtitle).text.contains("49"))

        // Opens a second shop without signing in again, which reuses the session and uid set
        // above.
        val dragon = toPreview(openShop("m-dragon", start = false)) // no shipping: one "next" button
        assertEquals(View.VISIBLE, dragon.findViewById<View>(R.id.merchant_preview_next_btn).visibility)
        assertEquals(View.GONE, dragon.findViewById<View>(R.id.merchant_preview_next_shipping_btns).visibility)
    }

    @Test
    fun pickupNeedsPlaceDayTimeAndPhone() {
        val shop = openShop()
        toPreview(shop).findViewById<View>(R.id.merchant_preview_next_without_shipping_btn).performClick()
        TestSupport.settle()
        val pick = fragment(shop, "MerchantOrderPickFragment")!!.requireView()
        val next = pick.findViewById<View>(R.id.merchant_pick_next_btn)
        // Lists the child views of an option group: places, days or times.
        fun options(id: Int) = pick.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

        val places = options(R.id.pick_location_info_options)
        val kista = places.single { it.findViewById<TextView>(R.id.title).text == "Kista Centrum, Kista" }
        assertEquals(2, places.size) // the closed place is left out
        kista.performClick()
        TestSupport.settle()
        val days = options(R.id.pick_date_info_options)
        // The days are offered only after a place is chosen.
        assertEquals(2, days.size) // the one-off dates in 4 and 9 days
        (days[0] as RadioCheckable).isChecked = true // a tap on a day checks it
        TestSupport.settle()
        // With only a day chosen, Next stays disabled until both a time and a phone number are
        // given.
        assertFalse(next.isEnabled)
        pick.findViewById<TextView>(R.id.pick_contactnum).text = "0701112233"
        assertFalse(next.isEnabled) // no time yet
        pick.findViewById<TextView>(R.id.pick_contactnum).text = ""
        options(R.id.pick_time_info_options)[0].performClick()
        TestSupport.settle()
        assertFalse(next.isEnabled) // no phone yet
        pick.findViewById<TextView>(R.id.pick_contactnum).text = "0701112233"
        assertTrue(next.isEnabled)
        // Another day clears the time chosen for the first, so Next waits for one of its own.
        (days[1] as RadioCheckable).isChecked = true
        TestSupport.settle()
        // The phone number is changed here so the test can see that the later value is the one
        // stored.
        pick.findViewById<TextView>(R.id.pick_contactnum).text = "070111223"
        assertFalse(next.isEnabled)
        options(R.id.pick_time_info_options)[0].performClick()
        TestSupport.settle()
        assertTrue(next.isEnabled)

        // With the save switch on, Next also stores the phone number in the pickup contact cache.
        pick.findViewById<SwitchCompat>(R.id.pick_save_contactnum).isChecked = true
        next.performClick()
        TestSupport.settle()
        assertNotNull(fragment(shop, "MerchantOrderConfirmationFragment"))
        val ordered = order(shop).orderModel.value!!
        assertEquals("Kista Centrum, Kista", ordered.pickup!!.location!!.address)
        // Start time is in seconds from midnight: 11 × 3600 = 39600.
        assertEquals(39600, ordered.pickup!!.duration!!.startTime!!.toInt()) // the later day's 11:00
        assertEquals("070111223", ordered.contactNumber)
        assertEquals("070111223", CacheManager2.readString(SharePreferenceKeysValues.SP_SAVE_PICKUP_CONTACT))

        // Back to the pick step, another place, and back again before its days have scrolled into view.
        shop.onBackPressed()
        TestSupport.idle()
        // Picking another place and going back before settling must not leave the pick fragment
        // behind or fail.
        places.single { it != kista }.performClick()
        shop.onBackPressed()
        TestSupport.idle()
        TestSupport.settle()
        assertNull(fragment(shop, "MerchantOrderPickFragment"))
    }

    @Test
    fun shippingAddressIsCheckedThenSetOnTheOrder() {
        val shop = openShop()
        toPreview(shop).findViewById<View>(R.id.merchant_preview_next_with_shipping_btn).performClick()
        TestSupport.settle()
        val form = fragment(shop, "MerchantOrderShippingFragment")!!.requireView()
        // Tapping Next on the empty form opens a dialog asking for a phone number and does not
        // move on.
        form.findViewById<View>(R.id.merchant_shipping_next_btn).performClick()
        TestSupport.settle()
        assertTrue(dialogTexts().contains(shop.getString(R.string.typein_tel_hint)))
        assertEquals(null, fragment(shop, "MerchantOrderConfirmationFragment"))

        form.findViewById<SwitchCompat>(R.id.shipping_save_address).isChecked = true
        fillShipping(form)

        assertNotNull(fragment(shop, "MerchantOrderConfirmationFragment"))
        val ordered = order(shop).orderModel.value!!
        assertEquals("Ringvägen 1, Stockholm", ordered.delivery!!.address)
        // The fee is charged because the 25 SEK cart is below the free-shipping limit.
        assertEquals(49.0, ordered.shippingFee!!, 0.0) // 25 SEK is below the 300 SEK free limit
        // The save switch stores the whole Delivery in the cache, and the postcode is read back
        // from it.
        assertEquals("11726", CacheManager2.loadCache(Delivery::class.java)!!.postNumber)
    }

    /**
     * Counts the orders stored for m-lotus, which shows whether a payment flow wrote anything.
     */
    private fun merchantOrders() = FirebaseFirestore.getInstance().collection("orderMaps").document("merchantOrdersMap")
        .collection("m-lotus").get().result!!.size()

    /**
     * Builds the return intent from Swish: a VIEW URI whose SwishResult query carries URL-encoded
     * JSON with a result field.
     */
    private fun swishCallback(result: String) = Intent(Intent.ACTION_VIEW,
        Uri.parse("app.shop.example://?SwishResult=" + URLEncoder.encode("{\"result\":\"$result\"}", "utf-8")))

    @Test
    fun payOpensSwishAndAPaidCallbackWritesTheOrder() {
        val shop = openShop()
        toShippingConfirmation(shop)
        val confirmation = fragment(shop, "MerchantOrderConfirmationFragment")!!.requireView()
        // 25 SEK of tofu plus 49 SEK shipping gives 74.0.
        assertEquals("74.0 SEK", confirmation.findViewById<TextView>(R.id.merchant_order_confirmation_price).text.toString())
        confirmation.findViewById<View>(R.id.merchant_order_confirmation_btn).performClick()
        val swish = shadowOf(shop).nextStartedActivityForResult.intent.data.toString()
        assertTrue(swish, swish.startsWith("swish://payment?data="))
        // The data query is URL-decoded and must carry the payee number and the amount.
        val data = URLDecoder.decode(Uri.parse(swish).getQueryParameter("data"), "utf-8")
        assertTrue(data, data.contains("1231234567") && data.contains("74.0"))

        // The buyer's order ids are taken before payment so that the order written by the callback
        // can be told apart.
        val mineBefore = FirebaseFirestore.getInstance().collection("orderMaps").document("userOrdersMap")
            .collection(uid).get().result!!.documents.map { it.id }
        // Delivers the "paid" result as a new intent to the running shop, as the Swish app would.
        controller.newIntent(swishCallback("paid"))
        TestSupport.settle()
        assertTrue(dialogTexts().contains(shop.getString(R.string.pay_success_title)))
        latestButton(Dialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()

        val store = FirebaseFirestore.getInstance().collection("orderMaps")
        // Exactly one new order must appear for the buyer. The merchant's copy has the same id and
        // must be confirmed.
        val mine = store.document("userOrdersMap").collection(uid).get().result!!.documents.single { it.id !in mineBefore }
        val merchants = store.document("merchantOrdersMap").collection("m-lotus").document(mine.id).get().result!!
        assertEquals("confirmed", merchants.toObject(com.valvarix.android.model.merchant.OrderModel::class.java)!!.status)
        assertTrue(shop.isFinishing)
        // After the success dialog, the shop finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(shop).resultCode)
    }

    @Test
    fun notPaidAndUnknownCallbacksOfferToPayAgainAndWithoutSwishTheStoreOpens() {
        val shop = openShop()
        val stored = merchantOrders()
        toShippingConfirmation(shop)
        // A "notpaid" result opens the unfinished-payment dialog, and any other result value opens
        // the failed-payment dialog.
        controller.newIntent(swishCallback("notpaid"))
        TestSupport.settle()
        assertTrue(dialogTexts().contains(shop.getString(R.string.pay_unfinished_title)))
        controller.newIntent(swishCallback("unknown"))
        TestSupport.settle()
        assertTrue(dialogTexts().contains(shop.getString(R.string.pay_failed_title)))

        // With checkActivities on, an intent starts an activity only if a resolver is registered.
        // The Swish app has none here, and the store link has one.
        shadowOf(shop.application).checkActivities(true) // no Swish app on this device
        shadowOf(shop.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.bankgirot.swish")),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "store"; name = "Store" } })
        latestButton(Dialog.BUTTON_NEGATIVE).performClick() // "retry"
        TestSupport.idle()
        assertEquals("market://details?id=se.bankgirot.swish", shadowOf(shop).nextStartedActivity.data.toString())
        // Neither callback wrote a merchant order.
        assertEquals(stored, merchantOrders()) // nothing written
    }

    @Test
    fun backendPaymentIsConfirmedWhenItsMerchantOrderAppears() {
        val shop = openShop("m-dragon")
        // Stands in for the payment backend's response so the shop waits for a merchant order with
        // id sm-1.
        order(shop).smCreatePaymentResponse.value = SMCreatePaymentResponse(id = "sm-1")
        // A plain return URI with no SwishResult marks that the user came back from Swish.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app.shop.example://")))
        TestSupport.settle()
        assertEquals(true, order(shop).swishCallBack.value)
        // Writing the confirmed merchant order under the pending id is what makes the shop show
        // the success dialog.
        FirebaseFirestore.getInstance().collection("orderMaps").document("merchantOrdersMap")
            .collection("m-dragon").document("sm-1").set(mapOf("status" to "confirmed"))
        TestSupport.settle()
        assertTrue(dialogTexts().contains(shop.getString(R.string.pay_success_title)))
        latestButton(Dialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertTrue(shop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(shop).resultCode)
    }

    /** Job H5a and A2: the payment backend's request token goes to the Swish app; the pending check on resume keeps it. */
    @Test
    fun paymentRequestTokenGoesToSwishAndTheOrderStaysPending() {
        TestSupport.startServers()
        TestSupport.signIn(TestSupport.ANNA)
        Start.launchFromSplash()
        val intent = Intent(RuntimeEnvironment.getApplication(), MerchantOrderActivity::class.java)
            .putExtra(MerchantOrderActivity.Param_Merchant_Id, "m-dragon")
        val shop = Robolectric.buildActivity(MerchantOrderActivity::class.java, intent).setup().get()
        val order = ViewModelProviders.of(shop).get(MerchantOrderViewModel::class.java).orderModel.value!!
        // Two items at 95.0 give a non-empty order to pay for.
        order.products = listOf(MerchantProduct(name = "Char siu").apply { price = 95.0; orderNum = 2 })

        shop.startSwishPayment(order)
        var swish: Intent? = null
        // Settles until the shop starts an activity and keeps that intent, since the backend call
        // goes through the stub servers.
        settleUntil { shadowOf(shop).nextStartedActivity?.also { swish = it } != null }
        val pending = CacheManager2.loadCache(SMCreatePaymentResponse::class.java)!!
        val uri = swish!!.data!!
        assertEquals(Intent.ACTION_VIEW, swish!!.action)
        assertEquals("swish://paymentrequest", "${uri.scheme}://${uri.host}")
        // The token handed to Swish is the one from the cached backend response's headers.
        assertEquals(pending.headers!!.paymentrequesttoken, uri.getQueryParameter("token"))
        assertEquals(OrderStatuses.STATUS_CONFIRMED.status, order.status)

        ShadowLog.clear()
        // Starting MainActivity runs the pending-payment check, which logs under the tag "sdf".
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settleUntil { ShadowLog.getLogsForTag("sdf").isNotEmpty() }
        assertEquals("check Pending Order failed: CREATED", ShadowLog.getLogsForTag("sdf")[0].msg)
        // The check reports the payment as still CREATED and keeps the cached response with the
        // same id.
        assertEquals(pending.id, CacheManager2.loadCache(SMCreatePaymentResponse::class.java)!!.id)

        StubServers.stop() // the payment backend cannot be reached: the user is told and offered a retry
        // Keeps the current dialog so the test can wait for a different one to appear.
        val shown = ShadowDialog.getLatestDialog()
        try {
            shop.startSwishPayment(order)
            settleUntil { ShadowDialog.getLatestDialog() !== shown }
            assertTrue(dialogTexts().contains(shop.getString(R.string.pay_failed_title)))
        } finally {
            // Restarts the servers even if an assertion fails, so later tests find them running.
            StubServers.start()
        }
    }
}
