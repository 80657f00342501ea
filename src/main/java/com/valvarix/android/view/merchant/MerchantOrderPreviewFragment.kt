/*
 * Shows the products of the current order, lets the user edit quantities and a note, and offers
 * the next step: a single button, or a with-shipping/without-shipping pair when the merchant has
 * active shipping. Order state lives in a view model shared across the activity. Changes to its
 * orderModel flow through updateAdapter into the adapter and trigger a shipping-fee check. Adapter
 * edits are written back into the same order object, and the fee result returns through
 * merchantShippingFee to update the subtitle. Tracking events are logged when the fragment is
 * created and destroyed.
 */
package com.valvarix.android.view.merchant

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.merchant.adapter.MerchantPreviewRecylerAdapter
import com.valvarix.android.view.widget.recyclerview.NestedRecyclerView
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

/**
 * Order preview
 */
class MerchantOrderPreviewFragment : BaseFragment() {

    /**
     * Ordered products adapter
     */
    private var productAdapter: MerchantPreviewRecylerAdapter? = null

    /**
     * Only a placeholder; onCreate replaces it with the activity-scoped instance, so nothing
     * should read it earlier.
     */
    private var merchantOrderViewModel = MerchantOrderViewModel()

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity gives every fragment of that activity the same instance, so the
        // order built here is the one later steps see.
        merchantOrderViewModel = ViewModelProviders.of(requireActivity()).get(MerchantOrderViewModel::class.java)
        // Observers use the fragment, not its view, as lifecycle owner, so they stay registered
        // until the fragment is destroyed.
        subscribeMainUI(merchantOrderViewModel)
        // The view event is logged only if merchant data is already loaded; with no merchant,
        // nothing is sent.
        merchantOrderViewModel.merchant.value?.let {
            GATrackerHelper.LogEvent(context!!, TrackingMerchantEvent(TrackingEvents.view_shopping_cart, it))

        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_merchant_order_preview, container, false)
    }

    /**
     * {@inheritDoc}
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Init product list and buttons
        initUI()
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()
        // Set on resume and again when unhidden, because a fragment that is hidden and shown again
        // does not pass through onResume.
        setToolbarTitle(getString(R.string.merchant_order_preview_title))
    }

    /**
     * {@inheritDoc}
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setToolbarTitle(getString(R.string.merchant_order_preview_title))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        merchantOrderViewModel.merchant.value?.let {
            // Logged on every destroy where a merchant is present, whatever step the user reached.
            GATrackerHelper.LogEvent(context!!, TrackingMerchantEvent(TrackingEvents.discard_shopping_cart, it))

        }
    }

    private fun initUI() {

        val recyclerView = requireView().findViewById(R.id.merchant_preview_list) as NestedRecyclerView
        with(recyclerView) {
            layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
            val dividerItemDecoration = DividerItemDecoration(recyclerView.context, RecyclerView.VERTICAL)
            // The divider drawable must resolve; a null result throws here.
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.context, R.drawable.section_divider)!!)
            this.addItemDecoration(dividerItemDecoration)

            productAdapter = MerchantPreviewRecylerAdapter(recyclerView.context)
            productAdapter?.setAdapterListener(object : MerchantPreviewRecylerAdapter.MerchantPreviewAdapterListener {
                override fun onNoteEdited(note: String) {
                    productAdapter?.let {
                        // Mutates the current order in place without setting a new value, so
                        // orderModel observers are not notified of note edits.
                        merchantOrderViewModel.orderModel.value?.note = note
                    }
                }

                override fun onOrderChanged(item: MerchantProduct) {
                    productAdapter?.let {
                        // Rebuilds the product list from the adapter's full data through
                        // MerchantHelper, stores it on the order, and then re-requests the
                        // shipping fee for the new contents.
                        val orderProducts = MerchantHelper.getOrderProducts(it.getData())
                        merchantOrderViewModel.orderModel.value?.products = orderProducts
                        getActualShippingFee(orderProducts)
                    }
                }
            })

            // Fills the list at once if the order already has products; later changes arrive
            // through the observer set up in subscribeMainUI.
            merchantOrderViewModel.orderModel.value?.products?.let {
                updateAdapter(it)
            }

            adapter = productAdapter
        }

        requireView().findViewById<AppCompatButton>(R.id.merchant_preview_next_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // postValue delivers the flag on the main thread later, so whatever observes it
                // reacts after this click returns.
                merchantOrderViewModel.openPickLocationTime.postValue(true)
            }

        })

        requireView().findViewById<LinearLayoutCompat>(R.id.merchant_preview_next_without_shipping_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                merchantOrderViewModel.openPickLocationTime.postValue(true)
            }

        })

        requireView().findViewById<LinearLayoutCompat>(R.id.merchant_preview_next_with_shipping_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                merchantOrderViewModel.openShipping.postValue(true)
            }

        })

        // A missing merchant counts as no shipping, so only the single next button is shown.
        val hasShipping = merchantOrderViewModel.merchant.value?.hasActiveShipping() ?: false
        setVisibility(requireView().findViewById<AppCompatButton>(R.id.merchant_preview_next_btn), !hasShipping)
        setVisibility(requireView().findViewById<LinearLayoutCompat>(R.id.merchant_preview_next_shipping_btns), hasShipping)

        merchantOrderViewModel.merchant.value?.shipping?.let { shippingData ->
            requireView().findViewById<AppCompatTextView>(R.id.merchant_preview_next_with_shipping_subtitle).text = getString(R.string.shipping_fee_with_currency, shippingData.fee, shippingData.currency)
            // The without-shipping option always shows a zero fee, in the merchant's shipping
            // currency.
            requireView().findViewById<AppCompatTextView>(R.id.merchant_preview_next_without_shipping_subtitle).text = getString(R.string.shipping_fee_with_currency, 0f, shippingData.currency)
        }
    }

    private fun getActualShippingFee(orderProducts: List<MerchantProduct>) {
        merchantOrderViewModel.merchant.value?.shipping?.let { shipping ->
            if (shipping.isEnabled) {
                // Runs only when shipping data exists and is enabled; the result comes back
                // asynchronously through merchantShippingFee.
                merchantOrderViewModel.checkMerchantShippingInfo(orderProducts, shipping)
            }

        }
    }

    private fun subscribeMainUI(viewModel: MerchantOrderViewModel) {
        viewModel.orderModel.observe(this, Observer<OrderModel> { orderModel ->
            orderModel?.products?.let {
                updateAdapter(it)
            }
        })

        viewModel.merchantShippingFee.observe(this, Observer<Double> { fee ->
            fee?.let {
                // The currency is read at emission time and may be null if merchant or shipping
                // data is missing.
                requireView().findViewById<AppCompatTextView>(R.id.merchant_preview_next_with_shipping_subtitle).text = getString(R.string.shipping_fee_with_currency, it, viewModel.merchant.value?.shipping?.currency)
            }

        })
    }

    /**
     * Ordered products
     */
    private fun updateAdapter(products: List<MerchantProduct>) {
        // Without merchant data, neither the adapter nor the fee is updated; the merchant's
        // allowOrderNotes flag decides what the adapter offers.
        merchantOrderViewModel.merchant.value?.let { merchantData ->
            productAdapter?.setData(products, merchantData.allowOrderNotes, merchantData)
            getActualShippingFee(products)
        }
    }

}
