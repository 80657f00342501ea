/*
 * Shows the merchants of a section in a grid and reacts to taps. It takes the activity's
 * MerchantSectionViewModel in onCreate, so the list loaded at the activity's request reaches this
 * fragment's observer. It builds the adapter and grid in onActivityCreated. Each emission sets the
 * empty state, hands the list to the adapter and installs a click listener that opens the tapped
 * merchant's profile through the hosting activity.
 */
package com.valvarix.android.view.merchant.section

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.util.recyclerview.AutoFitGridLayoutManager
import com.valvarix.android.view.merchant.section.adapter.SectionMerchantRecylerAdapter
import com.valvarix.android.viewmodel.merchant.section.MerchantSectionViewModel

import kotlin.math.roundToInt

class MerchantSectionFragment : BaseRefreshContentFragment() {

    private var merchantSectionViewModel: MerchantSectionViewModel = MerchantSectionViewModel()
    private var merchantAdapter: SectionMerchantRecylerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to requireActivity(), so this is the same instance MerchantSectionActivity
        // obtained and asked to load.
        merchantSectionViewModel = ViewModelProviders.of(requireActivity()).get(MerchantSectionViewModel::class.java)
        subscribeUI(merchantSectionViewModel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
    }

    private fun subscribeUI(viewModel: MerchantSectionViewModel) {
        viewModel.merchants.observe(this, Observer { result -> setSectionAdapter(result) })
    }

    private fun initUI() {
        val recyclerView = contentRecyclerView
        val context = recyclerView.context
        merchantAdapter = SectionMerchantRecylerAdapter(context)
        contentRecyclerView.adapter = merchantAdapter
        // The large merchant image width, rounded to whole pixels, is given to
        // AutoFitGridLayoutManager as its column width.
        val width = recyclerView.resources.getDimension(R.dimen.merchant_image_width_large).roundToInt()
        recyclerView.layoutManager = AutoFitGridLayoutManager(recyclerView.context, width)
        recyclerView.adapter = merchantAdapter
        // Zero durations make list changes appear at once without item animations.
        recyclerView.itemAnimator?.changeDuration = 0
        recyclerView.itemAnimator?.addDuration = 0
        recyclerView.itemAnimator?.removeDuration = 0
        recyclerView.itemAnimator?.moveDuration = 0
    }

    private fun setSectionAdapter(merchants: List<MerchantModel>?) {
        // A null emission is ignored and leaves the current list on screen.
        if (merchants != null) {
            // Creates the adapter here if no adapter exists yet when data arrives.
            if (merchantAdapter == null) {
                merchantAdapter = SectionMerchantRecylerAdapter(context!!)
            }
            setContentVisibility(merchants.isEmpty())
            merchantAdapter?.setData(merchants)
            merchantAdapter?.setClickListener(object : SectionMerchantRecylerAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // position indexes the list captured from this emission; a merchant with a
                    // null id does nothing on tap, and the cast requires the host to be
                    // MerchantSectionActivity.
                    merchants[position].id?.let { merchantId ->
                        (activity as MerchantSectionActivity).openMerchantProfileView(merchantId)
                    }
                }
            })
        }
    }

    override fun loadContentsFromHistory() {

    }

    override fun loadContentsWithEmpty() {
        stopRefreshing()
    }

    override fun initContentRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * Endless loading is off, so loadMoreAction is left empty.
     */
    override fun shouldBeEndlessContent(): Boolean {
        return false
    }

    override fun loadMoreAction() {

    }

    override fun stopMiddleAction(position: Int) {
    }
}
