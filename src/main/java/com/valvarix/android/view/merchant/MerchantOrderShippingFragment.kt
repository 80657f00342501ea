/*
 * Runs the shipping step of a merchant order. It collects phone, name, address and zip and hands
 * them to a fragment-scoped shipping view model for validation. On success it writes the returned
 * delivery and the merchant shipping fee into the activity-scoped order model, then asks that
 * model to open confirmation. Saved shipping info is requested in onCreate and fills the form when
 * it arrives. When the step is left other than by a configuration change, delivery and fee are
 * cleared again and a discard event is logged.
 */
package com.valvarix.android.view.merchant

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.valvarix.android.R
import com.valvarix.android.model.merchant.Delivery
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.viewmodel.merchant.MerchantOrderShippingViewModel
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

class MerchantOrderShippingFragment : BaseFragment() {

    /**
     * onCreate replaces both fields with provider-owned instances before any subscription, so
     * every observer and write below goes to those.
     */
    private var merchantOrderViewModel = MerchantOrderViewModel()
    private var merchantOrderShippingViewModel = MerchantOrderShippingViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the order, merchant and shipping fee are shared with whatever
        // else uses this activity and outlive this fragment.
        merchantOrderViewModel =
                ViewModelProviders.of(requireActivity()).get(MerchantOrderViewModel::class.java)

        // Scoped to this fragment, so shipping form state goes away with it.
        merchantOrderShippingViewModel =
                ViewModelProviders.of(this).get(MerchantOrderShippingViewModel::class.java)

        // Requested before the observers are attached; LiveData delivers only once this fragment
        // is started, which is after onViewCreated, so the view exists when the prefill observer
        // runs.
        merchantOrderShippingViewModel.getHasSavedShippingInfo()

        subscribeMainUI(merchantOrderViewModel)
        subscribeShippingViewUI(merchantOrderShippingViewModel)

        // The choose_shipping event is logged only if a merchant is already loaded.
        merchantOrderViewModel.merchant.value?.run {
            GATrackerHelper.LogEvent(context, TrackingMerchantEvent(TrackingEvents.choose_shipping, this))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_merchant_order_shipping, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle(getString(R.string.merchant_order_shipping_title))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setToolbarTitle(getString(R.string.merchant_order_shipping_title))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the shipping step drops the delivery chosen here; a rotation does not leave it
        if (activity?.isChangingConfigurations == true) return
        // Mutates the shared order object in place without setting the LiveData, so orderModel
        // observers are not told about the cleared delivery and fee.
        merchantOrderViewModel.orderModel.value?.run {
            delivery = null
            shippingFee = 0.0
        }

        merchantOrderViewModel.merchant.value?.run {
            GATrackerHelper.LogEvent(context, TrackingMerchantEvent(TrackingEvents.discard_shipping, this))
        }
    }

    private fun initUI() {
        // Hides the soft keyboard when the phone field loses focus.
        requireView().findViewById<TextInputEditText>(R.id.shipping_contactnum).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(!hasFocus) {
                    val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.shipping_contactnum).getWindowToken(), 0)
                }
            }
        }

        // The lambda returns hideSoftInputFromWindow's Boolean, so that result decides whether
        // each touch on the scroll view counts as consumed.
        requireView().findViewById<ScrollView>(R.id.shipping_scrollview).setOnTouchListener { view, _ ->
            val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }

        requireView().findViewById<AppCompatButton>(R.id.merchant_shipping_next_btn).setOnClickListener {
            // Passes raw field text in the order phone, name, address, zip; the outcome comes back
            // through shippingInfo or one of the error LiveDatas, not as a return value.
            merchantOrderShippingViewModel
                    .createShippingInfo(
                            requireView().findViewById<TextInputEditText>(R.id.shipping_contactnum).text.toString(),
                            requireView().findViewById<TextInputEditText>(R.id.shipping_contactname).text.toString(),
                            requireView().findViewById<TextInputEditText>(R.id.shipping_contactaddress).text.toString(),
                            requireView().findViewById<TextInputEditText>(R.id.shipping_contactzip).text.toString())
        }
    }

    override fun onStop() {
        super.onStop()
        val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.getWindowToken(), 0)
    }

    private fun subscribeMainUI(viewModel: MerchantOrderViewModel) {
        // Recomputes the shown total on every order change, using whatever shipping fee value is
        // current at that moment, which may still be null.
        viewModel.orderModel.observe(this, Observer<OrderModel> {
            it?.run {
                products?.run {
                    val shippingFee = viewModel.merchantShippingFee.value
                    requireView().findViewById<AppCompatTextView>(R.id.shipping_order_price).text = MerchantHelper.getOrderTotalPriceWithShippingFeeCurrency(this, shippingFee)
                    // totalPrice is written on the order object directly rather than posted, so it
                    // does not re-trigger this observer.
                    totalPrice = MerchantHelper.getFinalPrice(this, shippingFee)
                }
            }
        })
    }

    private fun subscribeShippingViewUI(viewModel: MerchantOrderShippingViewModel) {
        // A saved delivery turns the save switch on and fills all four fields, overwriting
        // anything already typed.
        viewModel.savedShippingInfo.observe(this, Observer<Delivery> { delivery ->
            delivery?.run {
                requireView().findViewById<SwitchCompat>(R.id.shipping_save_address).isChecked = true
                requireView().findViewById<TextInputEditText>(R.id.shipping_contactnum).setText(phone)
                requireView().findViewById<TextInputEditText>(R.id.shipping_contactname).setText(name)
                requireView().findViewById<TextInputEditText>(R.id.shipping_contactaddress).setText(address)
                requireView().findViewById<TextInputEditText>(R.id.shipping_contactzip).setText(postNumber)
            }
        })

        viewModel.shippingInfo.observe(this, Observer<Delivery> { delivery ->
            delivery?.run {
                // Passes the save switch state together with the validated delivery to the
                // shipping view model.
                viewModel.setHasSavedShippingInfo(requireView().findViewById<SwitchCompat>(R.id.shipping_save_address).isChecked, this)
                // Delivery and fee are written before openConfirmation is posted; postValue
                // delivers on a later main-thread pass, so both are set by the time confirmation
                // is observed.
                merchantOrderViewModel.orderModel.value?.delivery = this
                merchantOrderViewModel.orderModel.value?.shippingFee = merchantOrderViewModel.merchantShippingFee.value
                merchantOrderViewModel.openConfirmation.postValue(true)
            }
        })

        // Each invalid-field signal ignores its value and shows a dialog whose message is that
        // field's hint text.
        viewModel.showErrorInvalidPhoneNumber.observe(this, Observer {
            showInvalidError(getString(R.string.typein_tel_hint))
        })

        viewModel.showErrorInvalidReceiver.observe(this, Observer {
            showInvalidError(getString(R.string.shipping_name_hint))
        })

        viewModel.showErrorInvalidAddress.observe(this, Observer {
            showInvalidError(getString(R.string.shipping_address_hint))
        })

        viewModel.showErrorInvalidPostNumber.observe(this, Observer {
            showInvalidError(getString(R.string.shipping_zip_hint))
        })
    }

    /**
     * Shows nothing when the fragment is detached; the OK button only closes the dialog.
     */
    private fun showInvalidError(msg: String) {
        activity?.let {
            AlertDialogBuilderHelper(it)
                    .setMessage(msg)
                    .setOption1Btn(R.string.ok) { _, _ -> }
                    .createDialog()
        }
    }
}
