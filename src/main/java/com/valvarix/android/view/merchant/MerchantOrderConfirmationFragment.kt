/*
 * Shows an order confirmation screen that lists the order's products, shows the total with
 * shipping and starts a Swish payment through the host activity when the confirm button is tapped.
 * The order and merchant come from a MerchantOrderViewModel scoped to the activity, not the
 * fragment. onCreate subscribes to the order LiveData before any view exists. initUI then builds
 * the list and loads the current order, and each later emission refreshes both price and list.
 * Analytics events are logged on create, on destroy and when payment starts.
 */
package com.valvarix.android.view.merchant

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.merchant.adapter.MerchantConfirmationRecylerAdapter
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

class MerchantOrderConfirmationFragment : BaseFragment() {

    private var productAdapter: MerchantConfirmationRecylerAdapter? = null
    /**
     * Only keeps the property non-null until onCreate replaces it with the activity-scoped
     * instance.
     */
    private var merchantOrderViewModel = MerchantOrderViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to requireActivity gives this fragment the same instance, and so the same order
        // state, as anything else in the activity.
        merchantOrderViewModel = ViewModelProviders.of(requireActivity()).get(MerchantOrderViewModel::class.java)
        // The fragment is the lifecycle owner, so LiveData delivers only once it is started, which
        // comes after onViewCreated; requireView in the observer therefore finds a view.
        subscribeMainUI(merchantOrderViewModel)

        // No confirm_order event is logged when no merchant is set yet.
        merchantOrderViewModel.merchant.value?.let { merchant ->
            GATrackerHelper.LogEvent(context!!, TrackingMerchantEvent(TrackingEvents.confirm_order, merchant))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_merchant_order_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle(getString(R.string.merchant_order_confirmation_title))
    }

    /**
     * Showing a hidden fragment does not call onResume, so the title is set here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setToolbarTitle(getString(R.string.merchant_order_confirmation_title))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logged on each destroy while a merchant is set.
        merchantOrderViewModel.merchant.value?.let { merchant ->
            GATrackerHelper.LogEvent(context!!, TrackingMerchantEvent(TrackingEvents.discard_order, merchant))
        }
    }

    private fun initUI() {

        requireView().findViewById<RecyclerView>(R.id.merchant_order_confirmation_list).apply {
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
            val verticalDecoration = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
            val verticalDivider = ContextCompat.getDrawable(this.context, R.drawable.section_divider)
            // getDrawable can return null, so this throws if the divider drawable cannot be
            // loaded.
            verticalDecoration.setDrawable(verticalDivider!!)
            addItemDecoration(verticalDecoration)

            productAdapter = MerchantConfirmationRecylerAdapter(this.context)
            // Loads any order already held, before the adapter is attached; later emissions reach
            // the adapter through the observer.
            merchantOrderViewModel.orderModel.value?.let {
                updateAdapter(it)
            }
            adapter = productAdapter
        }

        requireView().findViewById<AppCompatButton>(R.id.merchant_order_confirmation_btn).setOnClickListener {
            onPaymentClicked()
        }
    }

    private fun subscribeMainUI(viewModel: MerchantOrderViewModel) {
        viewModel.orderModel.observe(this,
            Observer { orderModel ->
                orderModel?.let {
                    // The price text is set only when products is non-null, but the list is
                    // updated in either case.
                    it.products?.let { products ->
                        requireView().findViewById<AppCompatTextView>(R.id.merchant_order_confirmation_price).apply {
                            text = MerchantHelper.getOrderTotalPriceWithShippingFeeCurrency(products, it.shippingFee)

                        }
                    }
                    updateAdapter(orderModel)
                }
            })
    }

    private fun updateAdapter(orderModel: OrderModel) {
        productAdapter?.setData(orderModel)
    }

    private fun onPaymentClicked() {
        activity?.let {
            showSwishPaymentAlert()
        }
    }

    private fun showSwishPaymentAlert() {
        activity?.let { fragmentActivity ->
            merchantOrderViewModel.orderModel.value?.let { orderModel ->
                (fragmentActivity as MerchantOrderActivity).startSwishPayment(orderModel)

                // The payment event is logged only when the order carries a merchant.
                orderModel.merchant?.let { merchant ->
                    GATrackerHelper.LogEvent(context = context!!, event = TrackingMerchantEvent(merchantEvent = TrackingEvents.start_pay_by_swish, merchant = merchant))
                }
            }
        }
    }
}
