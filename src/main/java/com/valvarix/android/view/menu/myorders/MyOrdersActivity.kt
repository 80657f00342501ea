/*
 * Hosts the order list and, once an order is picked, its detail screen, linking the two through
 * one MyOrdersViewModel held by the activity. onCreate copies any merchant id from the intent into
 * that view model, starts watching the picked order and then puts the list fragment in the content
 * frame. A non-null picked order adds the detail fragment, and leaving the detail sets the picked
 * order back to null.
 */
package com.valvarix.android.view.menu.myorders

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.menu.myorders.MyOrdersViewModel

class MyOrdersActivity : BaseActivity() {

    /**
     * Reassigned in onCreate to the activity-scoped instance, which the fragments also get through
     * ViewModelProviders.of(activity), so all of them share merchantId and orderModel.
     */
    private var myOrdersViewModel: MyOrdersViewModel = MyOrdersViewModel()

    companion object {
        val PARAM_MERCHANTID = "PARAM_MERCHANTID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_post)

        myOrdersViewModel = ViewModelProviders.of(this).get(MyOrdersViewModel::class.java)

        val merchantId = intent.getStringExtra(PARAM_MERCHANTID)
        // Set only when the extra is present; without it merchantId keeps whatever the view model
        // already holds.
        merchantId?.let { myOrdersViewModel.merchantId.value = merchantId }
        subscribeMainUI(myOrdersViewModel)

        val fragment = MyOrdersFragment()
        fragment.arguments = Bundle()

        initFragment(fragment, "MyOrdersFragment")
        title = getString(R.string.post_location)

    }

    private fun subscribeMainUI(viewModel: MyOrdersViewModel) {
        viewModel.orderModel.observe(this, object : Observer<OrderModel?> {
            override fun onChanged(orderModel: OrderModel?) {
                // LiveData hands its current value to a new observer, so a non-null order still
                // stored would open the detail straight away.
                if (orderModel != null)
                    addFragment(MyOrderDetailFragment(), "MyOrderDetailFragment")
            }
        })
        // Leaving the detail forgets the picked order, so a recreated activity does not open it again.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.findFragmentByTag("MyOrderDetailFragment") == null) viewModel.orderModel.value = null
        }
    }

    //region Utility
    fun initFragment(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val fragTransaction = fragmentManager.beginTransaction()
        fragTransaction.setCustomAnimations(0, 0, 0, 0)

        // Update next fragment selected
        fragTransaction.replace(R.id.content_frame, fragment, tag)
        fragTransaction.commit()

        // Runs the replace now rather than on a later frame, so the list fragment is attached when
        // initFragment returns.
        fragmentManager.executePendingTransactions()
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The Up arrow acts like Back, which pops the detail and so clears the picked order
        // through the back stack listener.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
