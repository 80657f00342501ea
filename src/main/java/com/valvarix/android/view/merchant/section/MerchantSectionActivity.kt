/*
 * Hosts the merchant list of one section. onCreate takes the section id from the intent, puts
 * MerchantSectionFragment in content_frame and asks the activity-scoped MerchantSectionViewModel
 * to load that section; the fragment observes the result through the same ViewModel. Without the
 * id extra the screen is left at once via onBackPressed. The options menu opens a map fragment,
 * and the fragment calls openMerchantProfileView for a tapped merchant.
 */
package com.valvarix.android.view.merchant.section

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.viewmodel.merchant.section.MerchantSectionViewModel

class MerchantSectionActivity : BaseActivity() {

    /**
     * Replaced in onCreate by the instance from ViewModelProviders, which is the one the fragment
     * also receives; this initial instance is not shared.
     */
    private var merchantSectionViewModel: MerchantSectionViewModel = MerchantSectionViewModel()

    companion object {
        val Param_Merchant_Section_Id = "Param_Merchant_Section_Id"
        val Param_Merchant_Section_Name = "Param_Merchant_Section_Name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)
        merchantSectionViewModel = ViewModelProviders.of(this).get(MerchantSectionViewModel::class.java)
        collectBundle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Removes any existing items so only the entries of menu_merchant_section remain.
        menu.clear()
        menuInflater.inflate(R.menu.menu_merchant_section, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_map -> {
                val targetFragment = MerchantSectionMapFragment()
                addFragment(targetFragment, MerchantSectionMapFragment::class.java.simpleName)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun collectBundle() {
        if (intent.hasExtra(Param_Merchant_Section_Id)) {
            initFragment(MerchantSectionFragment(), MerchantSectionFragment::class.java.simpleName)
            merchantSectionViewModel.getMerchantSectionInfo(intent.getStringExtra(Param_Merchant_Section_Id))
            if (intent.hasExtra(Param_Merchant_Section_Name)) {
                // The title stays at its default when no name extra is given.
                title = intent.getStringExtra(Param_Merchant_Section_Name)
            }
        } else {
            onBackPressed()
        }
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Zero for all four resources means no enter, exit or pop animation.
        fragmentTransaction.setCustomAnimations(0, 0, 0, 0)
        fragmentTransaction.replace(R.id.content_frame, fragment, tag)
        fragmentTransaction.commit()
        // Runs the committed replace immediately, so the fragment is attached when this method
        // returns rather than on a later main-thread turn.
        fragmentManager.executePendingTransactions()
    }

    fun openMerchantProfileView(merchantId: String) {
        val intent = Intent(this, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code with RESULT_OK is relayed to the caller before finishing; every
        // other result, including one for the profile view's request code, just goes to super.
        if (requestCode == Constants.REQUEST_CODE_MERCHANT_ORDER_VIEW && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
