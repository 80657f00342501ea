/*
 * Runs the merchant ordering flow and its Swish payment in a single activity. onCreate reads user
 * data and loads the merchant named by the intent extra, then subscribes to view model LiveData
 * events. Each event adds the matching product, preview, pick, shipping or confirmation fragment,
 * or shows a payment dialog. Swish redirects arriving as intent data, on create or through
 * onNewIntent, become either a payment-status request or a parsed result that picks a paid, unpaid
 * or unknown dialog. A finished order raises a cached unread-order counter and closes with
 * RESULT_OK.
 */
package com.valvarix.android.view.merchant

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.merchant.SwishResults
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MerchantOrderActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the provider-scoped instance; code that runs before that sees this
     * unscoped instance.
     */
    private var merchantOrderViewModel = MerchantOrderViewModel()

    companion object {
        // Intent extra key for the merchant id; without it onCreate leaves at once through
        // onBackPressed.
        val Param_Merchant_Id = "Param_Merchant_Id"
    }

    private var progressDialog: CustomProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)
        merchantOrderViewModel = ViewModelProviders.of(this).get(MerchantOrderViewModel::class.java)
        merchantOrderViewModel.readUserData()
        if (intent.hasExtra(Param_Merchant_Id)) {
            initFragment(MerchantOrderProductFragment(), "MerchantOrderProductFragment")
            // initFragment executes its transaction synchronously, so the product fragment is
            // attached before the merchant info request starts.
            merchantOrderViewModel.getMerchantInfo(intent.getStringExtra(Param_Merchant_Id))
        } else {
            // onCreate still goes on to subscribe observers and build the progress dialog after
            // this call.
            onBackPressed()
        }

        subscribeMainUI(merchantOrderViewModel)

        // Cold-start redirect: if merchant has no value yet, checkingScheme takes its non-merchant
        // branch and parses the URI as an incoming payment model.
        if (intent.data != null) {
            checkingScheme(intent)
        }

        // LiveData observers fire only once the activity is started, so the dialog exists before
        // the progressbar observer can use it.
        initUI()
    }

    private fun initUI() {
        progressDialog = CustomProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setTitleVisible(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest redirect for any later reads.
        setIntent(intent)
        checkingScheme(intent)
    }

    private fun checkingScheme(intent: Intent?) {
        //Swish redirect
        intent?.let {
            val scheme = it.data
            scheme?.let {
                // Merchant accounts only report whether the URI carries a callback and then query
                // the status by payment id. Other accounts parse the payment result directly from
                // the URI.
                if (merchantOrderViewModel.merchant.value?.hasSwishMerchant() == true) {
                    val hasSwishCallback = MerchantHelper.hasSwishCallback(scheme)
                    // Setting any value, true or false, triggers the swishCallBack observer, which
                    // ignores the flag itself.
                    merchantOrderViewModel.swishCallBack.value = hasSwishCallback
                } else {
                    // postValue delivers on the main thread later, so the result dialog shows
                    // after this method returns.
                    merchantOrderViewModel.swishInComingModel.postValue(MerchantHelper.getSwishPaymentInComingModel(scheme))
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Subscribes the view to the view model.
     */
    private fun subscribeMainUI(viewModel: MerchantOrderViewModel) {
        // The emitted value is ignored, so every emission, even false, adds another fragment.
        viewModel.selectedOrderPreview.observe(this, Observer { aBoolean ->
            addFragment(MerchantOrderPreviewFragment(), "MerchantOrderPreviewFragment")
        })
        viewModel.openPickLocationTime.observe(this, Observer { aBoolean ->
            addFragment(MerchantOrderPickFragment(), "MerchantOrderPickFragment")
        })
        viewModel.openShipping.observe(this, Observer { aBoolean ->
            addFragment(MerchantOrderShippingFragment(), "MerchantOrderShippingFragment")
        })
        viewModel.openConfirmation.observe(this, Observer { aBoolean ->
            addFragment(MerchantOrderConfirmationFragment(), "MerchantOrderConfirmationFragment")
        })

        // Queries the status with the id saved by createSMPaymentRequest; with no saved response
        // nothing happens.
        viewModel.swishCallBack.observe(this, Observer {
            val smCreatePaymentResponse = viewModel.smCreatePaymentResponse.value
            val id = smCreatePaymentResponse?.id
            id?.let {
                viewModel.requestSwishPaymentStatus(id)
            }

        })

        // Only a non-null model with a non-null result string reaches handleSwishResult.
        viewModel.swishInComingModel.observe(this, Observer {
            it?.let {
                it.result?.let {
                    handleSwishResult(it)
                }
            }

        })

        viewModel.smCreatePaymentResponse.observe(this, Observer {

        })

        // A null value leaves the dialog as it is.
        viewModel.shouldShowProgressbar.observe(this, Observer<Boolean?> { show ->
            if (show == true) {
                progressDialog?.show()
            } else if (show == false) {
                progressDialog?.dismiss()
            }
        })
        viewModel.shouldShowPaidSuccessAlert.observe(this, Observer {
            ShowSuccessPaidAndReturn()
        })
        viewModel.shouldShowDeclinedAlert.observe(this, Observer {
            ShowUnPaidAndRetry()
        })

        // Only true finishes; false or null leave the activity open.
        viewModel.onOrderCreatedFinish.observe(this, Observer<Boolean> { finishActivity ->
            if (finishActivity == true) {
                //count the new order as unread
                val unReadOrderNum = CacheManager2.readInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0)
                // A missing counter counts as 0, so for example a stored 2 becomes 3.
                CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, (unReadOrderNum
                        ?: 0) + 1)
                setResult(RESULT_OK)
                this.finish()
            }
        })
    }

    /**
     * Replaces content_frame without animation and runs the transaction at once instead of on the
     * next main-loop pass.
     */
    fun initFragment(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(0, 0, 0, 0)
        fragmentTransaction.replace(R.id.content_frame, fragment, tag)
        fragmentTransaction.commit()
        fragmentManager.executePendingTransactions()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A touch that starts outside the focused EditText's visible rectangle clears its focus. The
     * event is still passed on as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    //region Swish Payment
    private fun handleSwishResult(result: String) {
        // Any result outside Paid, NotPaid and Unknown falls into the empty else branch and shows
        // nothing.
        val swishResult = SwishResults.fromResult(result)

        when (swishResult) {
            SwishResults.Paid -> ShowSuccessPaidAndReturn()
            SwishResults.NotPaid -> ShowUnPaidAndRetry()
            SwishResults.Unknown -> ShowUnknownPaidErrorAndRetry()
            else -> {
            }
        }
    }


    /**
     * Shows nothing while no order model is loaded. Confirming the dialog creates the order, and
     * the success event is logged only when the order has a merchant.
     */
    private fun ShowSuccessPaidAndReturn() {
        merchantOrderViewModel.orderModel.value?.let { orderModel ->
            AlertDialogBuilderHelper(this).setTitle(getString(R.string.pay_success_title))
                    .setMessage(getString(R.string.pay_success_msg))
                    .setOption1Btn(R.string.ok) {
                        // Order creation waits for the user's OK rather than starting as soon as
                        // payment is reported.
                        dialogInterface, which -> merchantOrderViewModel.createOrder()
                    }
                    .createDialog()
            orderModel.merchant?.let { merchant ->
                GATrackerHelper.LogEvent(this, TrackingMerchantEvent(TrackingEvents.success_pay_by_swish, merchant))
            }
        }

    }


    private fun ShowUnknownPaidErrorAndRetry() {
        // Inside run, this is the OrderModel, which is why the activity is named with this@ and
        // the retry passes this.
        merchantOrderViewModel.orderModel.value?.run {
            AlertDialogBuilderHelper(this@MerchantOrderActivity).setTitle(getString(R.string.pay_failed_title))
                    .setMessage(getString(R.string.pay_failed_msg))
                    .setOption1Btn(R.string.cancel) { _, _ -> }
                    .setOption2Btn(getString(R.string.retry)) { _, _ ->
                        startSwishPayment(this)
                    }.createDialog()
            // Logged as soon as the dialog is built, whether or not the user retries.
            this.merchant?.let { merchant ->
                GATrackerHelper.LogEvent(this@MerchantOrderActivity, TrackingMerchantEvent(TrackingEvents.failure_pay_by_swish, merchant))
            }
        }
    }

    private fun ShowUnPaidAndRetry() {
        merchantOrderViewModel.orderModel.value?.run {
            // Same shape as the unknown-error dialog, but the second button reads pay, and the
            // logged event marks a manual return from Swish.
            AlertDialogBuilderHelper(this@MerchantOrderActivity).setTitle(getString(R.string.pay_unfinished_title))
                    .setMessage(getString(R.string.pay_unfinished_msg))
                    .setOption1Btn(R.string.cancel) { _, _ -> }
                    .setOption2Btn(getString(R.string.pay)) { _, _ ->
                        startSwishPayment(this)
                    }.createDialog()

            this.merchant?.let { merchant ->
                GATrackerHelper.LogEvent(this@MerchantOrderActivity, TrackingMerchantEvent(TrackingEvents.manual_return_from_swish, merchant))
            }
        }
    }

    /**
     * Merchant accounts first create a payment request through the API. Other accounts open the
     * Swish app directly with a URL built from the order.
     */
    fun startSwishPayment(orderModel: OrderModel) {
        if (merchantOrderViewModel.merchant.value?.hasSwishMerchant() == true) {
            createSMPaymentRequest(orderModel)
        } else {
            val uri = MerchantHelper.getSwishPaymentUrl(orderModel)
            GeneralUtils.openExternalAppForResult(this, uri, MerchantHelper.SWISH_PACKAGENAME, Constants.REQUEST_CODE_SWISH_VIEW)
        }
    }

    //create SM payment request, if successful, open SM payment; else offer to retry
    private fun createSMPaymentRequest(orderModel: OrderModel) {
        MerchantHelper.createSMPaymentRequest(orderModel, object : Callback<SMCreatePaymentResponse> {
            override fun onFailure(call: Call<SMCreatePaymentResponse>, t: Throwable) {
                ShowUnknownPaidErrorAndRetry()
            }

            override fun onResponse(call: Call<SMCreatePaymentResponse>, response: Response<SMCreatePaymentResponse>) {
                // A non-success HTTP status shows the retry dialog, but a success with a null body
                // does nothing.
                if (!response.isSuccessful) return ShowUnknownPaidErrorAndRetry()

                response.body()?.let { it ->
                    CacheManager2.saveCache(it)
                    // Saved so the swishCallBack observer can later request this payment's status
                    // by its id.
                    merchantOrderViewModel.smCreatePaymentResponse.value = it
                    // Without a payment request token the Swish app is not opened and no dialog is
                    // shown.
                    it.headers?.paymentrequesttoken?.let { token ->
                        val url = MerchantHelper.getSMPaymentUrl(token)
                        GeneralUtils.openExternalAppForResult(this@MerchantOrderActivity, url, MerchantHelper.SWISH_PACKAGENAME, Constants.REQUEST_CODE_SWISH_VIEW)
                    }
                }

            }
        })
    }

    //endregion

}
