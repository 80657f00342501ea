package com.valvarix.android.view.merchant

import android.content.Intent
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.settleUntil
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.OrderStatuses
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.MainActivity
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs H5a and A2: a Swish merchant payment request goes to the Swish app and stays pending on resume. */
@RunWith(RobolectricTestRunner::class)
class MerchantOrderActivityTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServers()
    }

    @Test
    fun paymentRequestTokenGoesToSwishAndTheOrderStaysPending() {
        TestSupport.signIn(TestSupport.ANNA)
        Start.launchFromSplash()
        val intent = Intent(RuntimeEnvironment.getApplication(), MerchantOrderActivity::class.java)
            .putExtra(MerchantOrderActivity.Param_Merchant_Id, "m-dragon")
        val shop = Robolectric.buildActivity(MerchantOrderActivity::class.java, intent).setup().get()
        val order = ViewModelProviders.of(shop).get(MerchantOrderViewModel::class.java).orderModel.value!!
        order.products = listOf(MerchantProduct(name = "Char siu").apply { price = 95.0; orderNum = 2 })

        shop.startSwishPayment(order)
        var swish: Intent? = null
        settleUntil { shadowOf(shop).nextStartedActivity?.also { swish = it } != null }
        val pending = CacheManager2.loadCache(SMCreatePaymentResponse::class.java)!!
        val uri = swish!!.data!!
        assertEquals(Intent.ACTION_VIEW, swish!!.action)
        assertEquals("swish://paymentrequest", "${uri.scheme}://${uri.host}")
        assertEquals(pending.headers!!.paymentrequesttoken, uri.getQueryParameter("token"))
        assertEquals(OrderStatuses.STATUS_CONFIRMED.status, order.status)

        ShadowLog.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settleUntil { ShadowLog.getLogsForTag("sdf").isNotEmpty() }
        assertEquals("check Pending Order failed: CREATED", ShadowLog.getLogsForTag("sdf")[0].msg)
        assertEquals(pending.id, CacheManager2.loadCache(SMCreatePaymentResponse::class.java)!!.id)
    }
}
