/*
 * Shows the products and total price of the order held in an activity-scoped MyOrdersViewModel,
 * and offers a contact dialog and a request for a receipt by email. Nothing observes orderModel,
 * so the order must already be in the view model when the view is built. A later change to it is
 * not shown until the view is created again. Whether merchantId is blank decides which party is
 * shown as the contact, and it is also passed to the adapter as a flag. The receipt flow runs from
 * the adapter callback to an email dialog and then to requestForReceipt. When
 * showReceiptRequestSuccess turns true, a confirmation dialog opens and the flag is reset.
 */
package com.valvarix.android.view.menu.myorders

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.merchant.adapter.MerchantConfirmationRecylerAdapter
import com.valvarix.android.viewmodel.menu.myorders.MyOrdersViewModel

class MyOrderDetailFragment : BaseFragment() {

    private var productAdapter: MerchantConfirmationRecylerAdapter? = null
    /**
     * This instance is replaced in onCreate by the activity-scoped one; it only keeps the field
     * non-null until then.
     */
    private var myOrdersViewModel: MyOrdersViewModel = MyOrdersViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoping to the activity makes this fragment read the same instance as anything else in
        // the activity that asks for it this way. The `!!` throws if the fragment is not attached.
        myOrdersViewModel = ViewModelProviders.of(activity!!).get(MyOrdersViewModel::class.java)
        // The observer is tied to the fragment's lifecycle rather than the view's, so it is
        // registered once and survives view recreation.
        subscribeMainUI(myOrdersViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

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

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment does not call onResume, so the title is set again here.
        if (!hidden) {
            setToolbarTitle(getString(R.string.merchant_order_confirmation_title))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_merchant_products, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_contact -> {
                openContactAlert()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun openContactAlert() {
        activity?.also { activity ->
            myOrdersViewModel.orderModel.value?.also { model ->

                var callerName = ""
                var callerTel = ""
                // With a blank merchantId, the contact shown is the order's merchant. Otherwise it
                // is the ordering user's name with the order's contact number. Missing values
                // become empty strings.
                if (myOrdersViewModel.merchantId.value.isNullOrBlank()) {
                    callerName = model.merchant?.name ?: ""
                    callerTel = model.merchant?.phoneNumber ?: ""
                } else {
                    callerName = model.user?.name ?: ""
                    callerTel = model.contactNumber ?: ""
                }

                // Both the call and SMS buttons use callerTel as it is, even when it is empty.
                AlertDialogBuilderHelper(activity)
                        .setTitle(callerName)
                        .setMessage(callerTel)
                        .setOption3Btn(R.string.cancel, DialogInterface.OnClickListener { _, _ -> })
                        .setOption1Btn(activity.getString(R.string.call_number), DialogInterface.OnClickListener { _, _ ->
                            GeneralUtils.startPhoneCall(callerTel, activity)
                        })
                        .setOption2Btn(activity.getString(R.string.send_sms), DialogInterface.OnClickListener { _, _ ->
                            GeneralUtils.startSms(callerTel, activity)
                        })
                        .createDialog()
            }
        }
    }

    private fun initUI() {
        requireView().findViewById<RecyclerView>(R.id.merchant_order_confirmation_list).also {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)

            val dividerItemDecoration = DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL)
            // The `!!` throws if the drawable cannot be loaded.
            val mDividerDrawable = ContextCompat.getDrawable(it.context, R.drawable.section_divider)!!
            dividerItemDecoration.setDrawable(mDividerDrawable)
            it.addItemDecoration(dividerItemDecoration)

            productAdapter = MerchantConfirmationRecylerAdapter(it.context, true)
            myOrdersViewModel.orderModel.value?.also { model ->
                updateAdapter(model)
            }
            it.adapter = productAdapter
        }

        // The payment button row is hidden; its click handler only navigates back.
        setVisibility(requireView().findViewById<ConstraintLayout>(R.id.merchant_order_confirmation_btn_layout), false)
        requireView().findViewById<AppCompatButton>(R.id.merchant_order_confirmation_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onPaymentClicked()
            }
        })

        // This sets the adapter data a second time, this time together with the total price.
        loadOrderModel()
    }

    private fun subscribeMainUI(viewModel: MyOrdersViewModel) {
        // Only true opens the dialog. The dialog sets the value back to false, which this observer
        // ignores.
        viewModel.showReceiptRequestSuccess.observe(this, Observer {
            if (it == true) {
                openRequestReceiptFinishedAlert()
            }
        })
    }

    private fun loadOrderModel() {
        myOrdersViewModel.orderModel.value?.also {
            // The total is written only when products is non-null; otherwise the layout's default
            // text stays.
            it.products?.also { products ->
                requireView().findViewById<AppCompatTextView>(R.id.merchant_order_confirmation_price).also {
                    it.text = MerchantHelper.getOrderTotalPriceWithCurrency(products)
                }
            }

            updateAdapter(it)
        }
    }

    private fun updateAdapter(orderModel: OrderModel) {
        // The second argument is true when a merchantId is present, which is the same condition
        // the contact dialog checks.
        productAdapter?.setData(orderModel, !myOrdersViewModel.merchantId.value.isNullOrBlank())
        // Each call replaces the listener, so repeated updates leave a single receipt callback in
        // place.
        productAdapter?.setItemClickListener(object : MerchantConfirmationRecylerAdapter.ItemClickListener {
            override fun onRequestReceipt(orderModel: OrderModel) {
                openRequestReceiptAlert()
            }
        })
    }

    private fun onPaymentClicked() {
        // This behaves like the system back button: it pops this fragment or closes the activity.
        activity?.onBackPressed()
    }

    private fun openRequestReceiptAlert() {
        val emailEditText = AppCompatEditText(requireContext())
        emailEditText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        emailEditText.hint = getString(R.string.fill_in_your_email)

        activity?.also { activity ->
            AlertDialogBuilderHelper(activity)
                .setTitle(R.string.get_receipt)
                .setMessage(getString(R.string.receipt_sent_message))
                .setContentView(emailEditText)
                .setOption1Btn(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                })
                .setOption2Btn(getString(R.string.send_email), DialogInterface.OnClickListener { _, _ ->
                    myOrdersViewModel.requestForReceipt(emailEditText.text.toString())
                })
                .createDialog()
        }
    }

    private fun openRequestReceiptFinishedAlert() {
        activity?.also { activity ->
            AlertDialogBuilderHelper(activity)
                    .setMessage(getString(R.string.send_check_email))
                    .setOption1Btn(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    })
                    .createDialog()

            // Resetting the flag means a new observer, such as one from a recreated fragment, does
            // not receive true again and reopen this dialog.
            myOrdersViewModel.showReceiptRequestSuccess.value = false
        }
    }
}
