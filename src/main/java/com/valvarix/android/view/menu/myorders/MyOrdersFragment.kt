/*
 * Shows the user's orders in the refreshable list provided by BaseRefreshContentFragment and keeps
 * its data in the activity's MyOrdersViewModel. onCreate subscribes to the order list, the empty
 * flag and the refresh-done signal, then asks for the first load; onActivityCreated builds the
 * divider and adapter once the views exist. Each new list goes to the adapter together with
 * whether a merchant id is set. A tap stores that order in the view model's orderModel, which the
 * host activity watches to open the detail. Endless paging is switched off.
 */
package com.valvarix.android.view.menu.myorders

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.view.menu.myorders.adapter.MyOrdersAdapter
import com.valvarix.android.viewmodel.menu.myorders.MyOrdersViewModel

class MyOrdersFragment : BaseRefreshContentFragment() {


    private var ordersAdapter: MyOrdersAdapter? = null
    private var myOrdersViewModel: MyOrdersViewModel = MyOrdersViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Scoped to the activity rather than this fragment, so it is the same instance the
        // activity filled with merchantId and watches for orderModel.
        myOrdersViewModel =
            ViewModelProviders.of(this.activity!!).get(MyOrdersViewModel::class.java)

        subscribeMainUI(myOrdersViewModel)
        // Observers bound to this fragment deliver only once it is started, which comes after
        // onActivityCreated, so the adapter already exists when the first list arrives.
        loadContentsWithEmpty()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
    }

    private fun initUI() {

        val decoration = DividerItemDecoration(contentRecyclerView.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            contentRecyclerView.context,
            R.drawable.section_divider
        )
        // Assumes the divider drawable resolves; a null here throws.
        decoration.setDrawable(drawable!!)
        contentRecyclerView.addItemDecoration(decoration)

        ordersAdapter = MyOrdersAdapter(this.activity!!)
        contentRecyclerView.adapter = ordersAdapter
        contentRecyclerView.adapter = ordersAdapter
        // Zeroing all four durations makes inserts, removals, moves and changes show at once
        // without animation.
        val animator = contentRecyclerView.itemAnimator
        if (animator != null) {
            animator.changeDuration = 0
        }
        if (animator != null) {
            animator.addDuration = 0
        }
        if (animator != null) {
            animator.removeDuration = 0
        }
        if (animator != null) {
            animator.moveDuration = 0
        }

    }

    private fun subscribeMainUI(viewModel: MyOrdersViewModel) {

        viewModel.orderModels.observe(this, object : Observer<List<OrderModel>?> {
            override fun onChanged(orderModels: List<OrderModel>?) {
                // Only null is skipped; an empty list still reaches updateAdapter and shows the
                // empty state.
                if (orderModels == null)
                    return

                updateAdapter(orderModels)
            }

        })

        viewModel.showEmptyView.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(isEmpty: Boolean?) {
                    // A null value counts as not empty.
                    setContentVisibility(isEmpty == true)

                }
            }
        )

        viewModel.isRefreshingDone.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(check: Boolean?) {
                    // Any emission, true, false or null, stops the refresh indicator.
                    stopRefreshing()

                }
            }
        )

    }

    private fun updateAdapter(orderModels: List<OrderModel>) {
        setContentVisibility(orderModels.isEmpty())
        // The flag is true only when merchantId is non-null and not blank; for null, "" or "  " it
        // is false.
        ordersAdapter?.setData(orderModels, !(myOrdersViewModel.merchantId.value.isNullOrBlank()))
        // Set again on every update, each time replacing the previous listener.
        ordersAdapter?.setClickListener(object : MyOrdersAdapter.ItemClickListener {
            override fun onItemClick(orderModel: OrderModel) {
                myOrdersViewModel.orderModel.value = orderModel
            }

        })

    }

    override fun loadContentsFromHistory() {
        // Reads older entries through the same readOrders call, differing only in the refresh
        // type.
        myOrdersViewModel.readOrders(REFRESH_TYPE_OLDER)
    }

    override fun loadContentsWithEmpty() {
        myOrdersViewModel.readOrders(REFRESH_TYPE_INITIAL)
    }

    //region Endless Fragment
    override fun initContentRecyclerView(mRecyclerView: RecyclerView?) {
        mRecyclerView?.layoutManager = LinearLayoutManager(this.activity)
    }

    /**
     * With endless loading off, loadMoreAction and stopMiddleAction have nothing to do here.
     */
    override fun shouldBeEndlessContent() = false

    override fun stopMiddleAction(positionStart: Int) {

    }

    override fun loadMoreAction() {

    }

    //endregion
}
