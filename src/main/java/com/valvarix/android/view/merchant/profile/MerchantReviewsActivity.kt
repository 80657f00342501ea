/*
 * Shows the reviews of one merchant whose id arrives as an intent extra. onCreate gets the view
 * model from the activity's provider, places the review list fragment in the content frame and
 * asks the view model for the merchant's info. The merchant LiveData then sets the title. Without
 * the id, or on the home action, the activity backs out.
 */
package com.valvarix.android.view.merchant.profile

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.merchant.reviews.MerchantReviewsViewModel

class MerchantReviewsActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the provider's instance, which outlives configuration changes.
     */
    private var merchantReviewsViewModel: MerchantReviewsViewModel = MerchantReviewsViewModel()

    companion object {
        // Intent extra key callers must set; its value goes to getMerchantInfo.
        val Param_Merchant_Id = "Param_Merchant_Id"


    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)

        merchantReviewsViewModel = ViewModelProviders.of(this).get(MerchantReviewsViewModel::class.java)


        if(intent.hasExtra(Param_Merchant_Id)){
            initFragment(MerchantReviewListFragment(), "MerchantReviewListFragment")
            merchantReviewsViewModel.getMerchantInfo(intent.getStringExtra(Param_Merchant_Id))
        }else
            onBackPressed()

        subscribeMainUI(merchantReviewsViewModel)
    }

    private fun subscribeMainUI(merchantReviewsViewModel: MerchantReviewsViewModel) {
        merchantReviewsViewModel.merchant.observe(this, Observer<MerchantModel?> { merchant ->
            if(merchant != null) {
                title = merchant.name
            }
        })
    }

    fun initFragment(fragment:Fragment,fragmentName:String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Zero resource ids mean no animations; replace removes whatever fragment occupies
        // content_frame.
        transaction.setCustomAnimations(0,0,0,0)
                .replace(R.id.content_frame,fragment,fragmentName)

        transaction.commit()
        // Runs the commit immediately, so the fragment is attached before getMerchantInfo is
        // called.
        fragmentManager.executePendingTransactions()
    }



    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
