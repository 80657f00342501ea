/*
 * Shows merchant sections in a list backed by a MerchantViewModel shared across the host activity.
 * In onCreate the fragment fetches the activity-scoped view model and subscribes to its section
 * list and refresh flag, and in onActivityCreated it sets up the recycler view with a divider, an
 * empty adapter and zero-length animations. loadContentsWithEmpty asks the view model to fetch
 * sections, and each emitted list goes into the adapter along with a new click listener. Clicks
 * open a custom tab, a section activity or a merchant profile activity, and the search menu item
 * shows a search dialog.
 */
package com.valvarix.android.view.merchant

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantSectionModel
import com.valvarix.android.util.customtabs.CustomTabActivityHelper
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.view.merchant.adapter.MerchantSectionRecylerAdapter
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.merchant.section.MerchantSectionActivity
import com.valvarix.android.viewmodel.merchant.MerchantViewModel

class MerchantFragment: BaseRefreshContentFragment() {

    /**
     * Placeholder until onCreate swaps in the activity-scoped instance, so any call made before
     * onCreate reaches an instance nothing observes.
     */
    private var merchantViewModel: MerchantViewModel = MerchantViewModel()

    private var sectionAdapter: MerchantSectionRecylerAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, so every fragment of the same activity that asks for
        // MerchantViewModel gets this instance, and its data outlives this fragment's recreation.
        merchantViewModel = ViewModelProviders.of(requireActivity()).get(MerchantViewModel::class.java)

        subscribeUI(merchantViewModel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_merchants, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
           R.id.action_search -> {
               openSearchView()
               true
           }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openSearchView() {
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw, at the cost of the transaction possibly being lost on
        // restore.
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(SearchMerchantDialogFragment(), "SearchMerchantDialogFragment")
            ?.commitAllowingStateLoss()
    }

    private fun subscribeUI(viewModel: MerchantViewModel) {

        // Observers are tied to this fragment's lifecycle, so updates are delivered only while it
        // is started and are removed when it is destroyed.
        viewModel.merchantSections.observe(this, Observer<List<MerchantSectionModel>> { sections ->
            setSectionAdapter(sections)
        })

        viewModel.isRefreshingDone.observe(this, Observer<Boolean> { isDone->
            if (isDone == true) {
                stopRefreshing()
            }
        })

    }

    private fun initUI() {
        getContentRecyclerView().let { recyclerView ->
            val dividerItemDecoration = DividerItemDecoration(recyclerView?.context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.context, R.drawable.section_divider)!!)
            recyclerView.addItemDecoration(dividerItemDecoration)

            //
            // set empty adapter first before set data
            //
            sectionAdapter = MerchantSectionRecylerAdapter(recyclerView.context)
            getContentRecyclerView().adapter = sectionAdapter
            recyclerView.adapter = sectionAdapter
            // Zero durations make adapter updates appear at once, without change, add, remove or
            // move animations.
            recyclerView.itemAnimator?.changeDuration = 0
            recyclerView.itemAnimator?.addDuration = 0
            recyclerView.itemAnimator?.removeDuration = 0
            recyclerView.itemAnimator?.moveDuration = 0
        }
    }

    private fun setSectionAdapter(sections: List<MerchantSectionModel>?) {
        sections?.let {
            // Creates an adapter if data arrives before initUI has built one.
            if (sectionAdapter == null) {
                sectionAdapter = MerchantSectionRecylerAdapter(context!!)
            }

            // Visibility changes only once refreshing is done, so an empty list during a load
            // leaves it alone; the argument is true when the list is empty.
            if (merchantViewModel.isRefreshingDone.value == true) {
                setContentVisibility(sections.isEmpty())
            }

            sectionAdapter?.setData(sections)

            // The listener is replaced on every emission, so its callbacks index into the same
            // list just passed to setData.
            sectionAdapter?.setClickListener(object: MerchantSectionRecylerAdapter.ItemClickListener {

                override fun onApplyClick() {
                    activity?.let {  activity ->
                        CustomTabActivityHelper.openCustomTab(activity, Constants.URL_MERCHANT_APPLY)
                    }
                }

                override fun onSectionSeeAllClick(position: Int) {
                    // The position indexes the captured sections list, for example position 2
                    // opens the third section.
                    openMerchantSectionView(sections[position])
                }

                override fun onMerchantItemClick(merchant: MerchantModel) {
                    // Merchants without an id do nothing when clicked.
                    merchant.id?.let { merchantId ->
                        openMerchantProfileView(merchantId)
                    }
                }

                override fun onItemClick(view: View, position: Int) {
                }

            })
        }
    }

    fun openMerchantSectionView(section: MerchantSectionModel) {
        val intent = Intent(context, MerchantSectionActivity::class.java)
        intent.putExtra(MerchantSectionActivity.Param_Merchant_Section_Id, section.id)
        intent.putExtra(MerchantSectionActivity.Param_Merchant_Section_Name, section.name?.name)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

    fun openMerchantProfileView(merchantId: String) {
        val intent = Intent(context, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

    override fun loadMoreAction() {
        // Nothing here
    }

    /**
     * Starts the section fetch; the results arrive through the merchantSections observer set up in
     * subscribeUI.
     */
    override fun loadContentsWithEmpty() {
        merchantViewModel.getMerchantSection()
    }

    override fun loadContentsFromHistory() {
        // Nothing here
    }

    /**
     * The section list is loaded whole, with no paging, which is why loadMoreAction is left empty.
     */
    override fun shouldBeEndlessContent(): Boolean {
        return false
    }

    override fun initContentRecyclerView(recyclerView: RecyclerView?) {
        // LinearLayoutManager lays items out vertically by default, which matches the VERTICAL
        // divider added in initUI.
        recyclerView?.setLayoutManager(LinearLayoutManager(activity))
    }

    override fun stopMiddleAction(position: Int) {
        // Nothing here
    }
}
