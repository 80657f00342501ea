/*
 * Shows a merchant's products so the user can build an order, with a persistent snackbar that
 * shows the order total and opens the order preview. Three view models are shared with the host
 * activity. A merchant arriving in MerchantOrderViewModel starts a product load in
 * MerchantOrderProductViewModel, and that product list feeds the recycler adapter. When a quantity
 * changes, the adapter's data is written back to both view models, then the snackbar is refreshed
 * and a tracking event is logged. Media taps pass through ImageViewModel to an image dialog.
 */
package com.valvarix.android.view.merchant

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingProductEvent
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.merchant.adapter.MerchantProductRecylerAdapter
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.merchant.MerchantOrderProductViewModel
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

class MerchantOrderProductFragment : BaseFragment() {

    /**
     * Stays null until initUI runs; every use is a safe call, so adapter work requested before the
     * view exists is skipped.
     */
    var productAdapter: MerchantProductRecylerAdapter? = null
    /**
     * Built once in initUI and reused; showSnackBarByOrders only changes its action and shows or
     * dismisses it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Reassigned in onCreate to the activity-scoped instance, so other fragments of the same
     * activity share this merchant and order state.
     */
    var merchantOrderViewModel: MerchantOrderViewModel = MerchantOrderViewModel()
    var merchantOrderProductViewModel: MerchantOrderProductViewModel = MerchantOrderProductViewModel()
    var imageViewModel: ImageViewModel = ImageViewModel()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The activity is used as scope, so ImageDialogFragment and this fragment read the same
        // selected media.
        imageViewModel = ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
        merchantOrderViewModel = ViewModelProviders.of(requireActivity()).get(MerchantOrderViewModel::class.java)
        merchantOrderProductViewModel = ViewModelProviders.of(requireActivity()).get(MerchantOrderProductViewModel::class.java)
        // The observers use the fragment as lifecycle owner, so they deliver only once it is
        // started, after onViewCreated has built the adapter and snackbar.
        subscribeMainUI(merchantOrderViewModel)
        subscribeProductUI(merchantOrderProductViewModel)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_merchant_order_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // Restores the toolbar title from the view model on every resume, then asks the order view
        // model to re-read its store user.
        setToolbarTitle(merchantOrderProductViewModel.title.value)
        merchantOrderViewModel.readFBStoreUser()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // On becoming visible again, the product list is re-marked from the order's products,
        // because the shared order may have changed while hidden. If either list is null, nothing
        // changes.
        if (!hidden) {
            setToolbarTitle(merchantOrderProductViewModel.title.value)
            merchantOrderViewModel.orderModel.value?.products?.let { orderProducts ->
                merchantOrderProductViewModel.merchantProducts.value?.let { products ->
                    merchantOrderProductViewModel.merchantProducts.value = MerchantHelper.updateOrderProductsBySelection(products, orderProducts)
                    showSnackBarByOrders(orderProducts)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The contact menu is inflated only when the merchant has a non-empty phone number, since
        // its action calls or texts that number.
        if (merchantOrderViewModel.merchant.value?.phoneNumber.isNullOrEmpty()) {
            super.onCreateOptionsMenu(menu, inflater)
        } else {
            inflater.inflate(R.menu.menu_merchant_products, menu)
            super.onCreateOptionsMenu(menu, inflater)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Consumes the contact action; every other item goes to the default handling.
            R.id.action_contact -> {
                openContactAlert()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does nothing if the fragment is detached or no merchant is loaded. A null name or phone
     * becomes an empty string in the dialog.
     */
    private fun openContactAlert() {
        activity?.let { activity ->
            merchantOrderViewModel.merchant.value?.let {merchant ->
                AlertDialogBuilderHelper(activity)
                    .setTitle(merchant.name ?: "")
                    .setMessage(merchant.phoneNumber ?: "")
                    .setOption3Btn(R.string.cancel) { _, _ -> }
                    .setOption1Btn(activity.getString(R.string.call_number)) { _, _ ->
                        GeneralUtils.startPhoneCall(merchant.phoneNumber ?: "", activity)
                    }
                    .setOption2Btn(activity.getString(R.string.send_sms)) { _, _ ->
                        GeneralUtils.startSms(merchant.phoneNumber ?: "", activity)
                    }
                    .createDialog()
            }
        }
    }

    private fun initUI() {
        // LENGTH_INDEFINITE keeps the snackbar visible until dismissed in code, so the order total
        // stays on screen while products change.
        snackbar = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.order_container), getString(R.string.orders), Snackbar.LENGTH_INDEFINITE)
        snackbar?.view?.setBackgroundColor(ResourcesCompat.getColor(this.resources, R.color.clear_blue, null))
        snackbar?.setActionTextColor(ResourcesCompat.getColor(this.resources, R.color.powder_blue, null))

        (snackbar?.view?.findViewById<TextView>(R.id.snackbar_text) as TextView).let { snackbarMessage ->
            (snackbar?.view?.findViewById<TextView>(R.id.snackbar_action) as TextView).let { snackbarAction ->
                snackbarMessage.setTextColor(ResourcesCompat.getColor(this.resources, android.R.color.white, null))
                // Uses the message's typeface in bold for the action, which shows the order total.
                snackbarAction.setTypeface(snackbarMessage.typeface, Typeface.BOLD)
            }
        }

        // A tap on the snackbar body dismisses it and requests the order preview, but only for an
        // authenticated user. Anyone else goes to the host activity's login, which assumes the
        // host is a BaseActivity.
        snackbar?.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (merchantOrderViewModel.isAuthenticated.value == true) {
                    snackbar?.let {
                        snackbar?.dismiss()
                    }
                    // postValue delivers the preview request on the main thread to whatever
                    // observes selectedOrderPreview.
                    merchantOrderViewModel.selectedOrderPreview.postValue(true)
                } else {
                    (this@MerchantOrderProductFragment.activity as BaseActivity).login()
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.merchant_posts).let { postsRecyclerView ->
            postsRecyclerView.layoutManager = LinearLayoutManager(postsRecyclerView.context, RecyclerView.VERTICAL, false)
            val dividerItemDecoration = DividerItemDecoration(
                    postsRecyclerView.context,
                    DividerItemDecoration.VERTICAL
            )
            // Assumes the divider drawable resource exists; a null result would throw here.
            ContextCompat.getDrawable(postsRecyclerView.context, R.drawable.section_divider)!!.let {divider ->
                dividerItemDecoration.setDrawable(
                        divider
                )
            }
            postsRecyclerView.addItemDecoration(dividerItemDecoration)
            productAdapter = MerchantProductRecylerAdapter(postsRecyclerView.context)
            productAdapter?.setAdapterListener(object : MerchantProductRecylerAdapter.MerchantProductAdapterListener {
                override fun onOrderChanged(item: MerchantProduct, add: Boolean) {
                    productAdapter?.let {
                        // Writing the adapter's data back makes the view model hold the current
                        // quantities. This also fires the merchantProducts observer, which hands
                        // the same list back to the adapter.
                        merchantOrderProductViewModel.merchantProducts.value = productAdapter?.getData()
                        val products = productAdapter?.getData()?.let {
                            MerchantHelper.getOrderProducts(it)
                        }
                        // Changes the existing order model in place, so observers of orderModel
                        // get no notification. If no order model exists, the selection is not
                        // stored.
                        merchantOrderViewModel.orderModel.value?.products = products

                        // The order products decide the snackbar: a non-empty list shows the
                        // total, an empty list dismisses it.
                        showSnackBarByOrders(products!!)
                        // add true logs add_product_to_cart and false logs
                        // remove_product_from_cart. The merchant is asserted non-null here.
                        val event = if (add) TrackingProductEvent(TrackingEvents.add_product_to_cart, item, merchantOrderViewModel.merchant.value!!) else TrackingProductEvent(TrackingEvents.remove_product_from_cart, item, merchantOrderViewModel.merchant.value!!)
                        GATrackerHelper.LogEvent(postsRecyclerView.context, event)
                    }

                }

                // Both values are posted before the dialog opens, so ImageDialogFragment reads
                // them from the shared ImageViewModel.
                override fun onMediaItemClick(medias: List<Media>, position: Int) {
                    imageViewModel.selectedMedias.postValue(medias)
                    imageViewModel.selectedPosition.postValue(position)
                    openImageDialog()
                }

            })
            postsRecyclerView.adapter = productAdapter
        }

    }

    /**
     * For example, after one product is added the list has one entry, so the action label becomes
     * its total with currency and a hidden snackbar is shown. Removing it leaves an empty list,
     * which dismisses the snackbar. Unlike the body tap, the action tap does not dismiss the
     * snackbar itself.
     */
    fun showSnackBarByOrders(orderProducts: List<MerchantProduct>) {
        if (orderProducts.isNotEmpty()) {
            snackbar?.setAction(MerchantHelper.getOrderTotalPriceWithCurrency(orderProducts), object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (merchantOrderViewModel.isAuthenticated.value == true) {
                        merchantOrderViewModel.selectedOrderPreview.postValue(true)
                    } else {
                        (this@MerchantOrderProductFragment.activity as BaseActivity).login()
                    }
                }
            })
            // If the snackbar is null the comparison is false, so nothing is shown.
            if (snackbar?.isShown == false) {
                snackbar?.show()
            }
        } else if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }

    private fun subscribeMainUI(viewModel: MerchantOrderViewModel) {
        // Only a merchant with an id is used. It gives the adapter its merchant data, starts the
        // product load for that id and posts the merchant name as the title.
        viewModel.merchant.observe(this, Observer { merchant ->
            merchant?.let { merchant ->
                merchant.id?.let { merchantId ->
                    productAdapter?.setMerchantData(merchant)
                    merchantOrderProductViewModel.getMerchantProducts(merchantId)
                    merchantOrderProductViewModel.title.postValue(merchant.name)
                }
            }
        })
    }

    private fun subscribeProductUI(viewModel: MerchantOrderProductViewModel) {
        viewModel.merchantProducts.observe(this, Observer { products ->
            products?.let { list ->
                updateAdapter(list)
            }
        })

        // true shows the empty text and progress bar and hides the list; false does the reverse.
        // requireView needs the view to exist when this is delivered.
        viewModel.isEmptyView.observe(this, Observer {shouldShow ->
            shouldShow?.let {
                requireView().findViewById<AppCompatTextView>(R.id.empty_view).setVisibility(it)
                requireView().findViewById<ProgressBar>(R.id.empty_view_loading).setVisibility(it)
                requireView().findViewById<RecyclerView>(R.id.merchant_posts).setVisibility(!it)
            }
        })

        // Re-reads the title from the view model rather than using the emitted value; both are the
        // same value here.
        viewModel.title.observe(this, Observer {
            setToolbarTitle(merchantOrderProductViewModel.title.value)
        })
    }

    /**
     * The adapter replaces its list; if the view has not created an adapter yet, the list is
     * dropped.
     */
    private fun updateAdapter(list: List<MerchantProduct>) {
        productAdapter?.setData(list)
    }

    fun openImageDialog() {
        // commitAllowingStateLoss lets the dialog open even after the activity's state has been
        // saved, at the cost that this transaction may be lost if the state is restored.
        activity?.supportFragmentManager?.beginTransaction()?.add(ImageDialogFragment.newInstance(), ImageDialogFragment.TAG)?.commitAllowingStateLoss()
    }
}
