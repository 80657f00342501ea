/*
 * Lists a merchant's reviews in a pull-to-refresh, endlessly loading list, using the refresh and
 * paging hooks of BaseRefreshContentFragment. It shares an activity-scoped reviews view model, so
 * a change of merchantId starts a fresh load. Each new merchantReviews list is pushed into the
 * adapter. Loading more appends a blank review to the list as a placeholder row. Item actions such
 * as delete, thumb-up and copy are forwarded back to the view model or to GeneralUtils.
 */
package com.valvarix.android.view.merchant.profile

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.view.merchant.profile.adapter.MerchantReviewRecylerAdapter
import com.valvarix.android.viewmodel.merchant.reviews.MerchantReviewsViewModel

class MerchantReviewListFragment : BaseRefreshContentFragment() {

    companion object {
        val TAG: String = "MerchantReviewListFragment"
    }

    private var merchantReviewsViewModel: MerchantReviewsViewModel
    private var reviewsAdapter: MerchantReviewRecylerAdapter? = null

    init {
        merchantReviewsViewModel = MerchantReviewsViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity scope lets whoever sets merchantId on this model drive the list without
        // touching the fragment.
        merchantReviewsViewModel = ViewModelProviders.of(activity!!).get(MerchantReviewsViewModel::class.java)

        subscribeUI(merchantReviewsViewModel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initUI()
    }

    private fun subscribeUI(viewModel: MerchantReviewsViewModel) {
        // Any merchantId emission, including the current value delivered on start, triggers an
        // initial load.
        viewModel.merchantId.observe(this, Observer {
            loadContentsWithEmpty()
        })

        viewModel.merchantReviews.observe(this, Observer {
            setReviewsAdapter(it)
        })

        // Only a true value stops the refresh indicator; false or null leave it running.
        viewModel.isRefreshingDone.observe(this, Observer {
            if (it == true) {
                stopRefreshing()
            }
        })
    }

    private fun initUI() {
        contentRecyclerView.apply {

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(contentRecyclerView.context, R.drawable.section_divider)!!)
            })

            // A missing merchant id is passed as an empty string rather than null.
            reviewsAdapter = MerchantReviewRecylerAdapter(context,
                    merchantReviewsViewModel.merchantId.value ?: "",
                    MerchantReviewRecylerAdapter.TYPE_2)
            getContentRecyclerView().adapter = reviewsAdapter
            this.adapter = reviewsAdapter

            // Zeroing every animator duration makes inserts, removals and the placeholder row
            // appear at once.
            itemAnimator?.changeDuration = 0
            itemAnimator?.addDuration = 0
            itemAnimator?.removeDuration = 0
            itemAnimator?.moveDuration = 0
        }
    }

    private fun setReviewsAdapter(reviews: MutableList<MerchantReview>?) {
        // A null list is ignored entirely, leaving the adapter's previous data in place.
        reviews?.let {

            if (reviewsAdapter == null) {
                reviewsAdapter = MerchantReviewRecylerAdapter(context!!,
                        merchantReviewsViewModel.merchantId.value ?: "",
                        MerchantReviewRecylerAdapter.TYPE_2)
            }
            // Empty-state visibility is only updated once refreshing is done, so an empty list in
            // mid-load does not show the empty view.
            if (merchantReviewsViewModel.isRefreshingDone.value == true)
                setContentVisibility(it.isEmpty())
            reviewsAdapter?.setData(it)
            // The listener is set again on every list update, replacing the previous one.
            reviewsAdapter?.setClickListener(object : MerchantReviewRecylerAdapter.ItemClickListener {
                override fun onItemDelete(reviewId: String) {
                    merchantReviewsViewModel.deleteReview(reviewId)

                }

                override fun onItemThumbupAdded(reviewId: String) {
                    merchantReviewsViewModel.updateThumbupCounts(reviewId)
                }

                override fun onItemThumbupRepeated() {
                    // The Snackbar is anchored to the activity's content view; the cast assumes
                    // the fragment is still attached.
                    Snackbar.make(activity?.window?.decorView?.findViewById<View>(android.R.id.content) as View, getString(R.string.thumbup_already), Snackbar.LENGTH_LONG).show()
                }

                override fun onCopy(content: String) {
                    GeneralUtils.copyTextToClipboard(context, content)
                }

                override fun onItemClick(view: View, position: Int) {
                }
            })
        }
    }

    override fun loadContentsFromHistory() {
        merchantReviewsViewModel.readReviews(REFRESH_TYPE_OLDER)
    }

    override fun loadContentsWithEmpty() {
        merchantReviewsViewModel.readReviews(REFRESH_TYPE_INITIAL)
    }

    override fun initContentRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    override fun loadMoreAction() {
        // add an empty review to make the review loading endless
        merchantReviewsViewModel.merchantReviews.let {
            val currentList = it.value
            if (!currentList.isNullOrEmpty() && !currentList.last().id.isNullOrEmpty())
                currentList.add(MerchantReview())
            // The same list instance is posted again even when nothing was added, so observers
            // still receive the value and setReviewsAdapter runs.
            it.postValue(it.value)
        }
    }

    /**
     * Always true, so the base class keeps calling loadMoreAction as the list end is reached.
     */
    override fun shouldBeEndlessContent(): Boolean {
        return true
    }

    override fun stopMiddleAction(position: Int) {
    }
}
