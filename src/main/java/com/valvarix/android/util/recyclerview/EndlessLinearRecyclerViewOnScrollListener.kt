package com.valvarix.android.util.recyclerview

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessLinearRecyclerViewOnScrollListener(private val linearLayoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    private var firstVisibleItem = 0
    private var loading = false
    private var mCurrentScrollState = 0

    // Called when the end of the list is reached and more data should be loaded
    internal abstract fun OnLoadMore()
    internal abstract fun OnStopMiddle(position: Int)
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = recyclerView.childCount
        totalItemCount = linearLayoutManager.itemCount

        // Get the last visible item and the first visible item
        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()

        // If all items are visible, stop loading
        if (visibleItemCount == totalItemCount) {
            loading = false
            return
        }

        // Check if it's at the end of the list
        val atLastItem = firstVisibleItem + visibleItemCount >= totalItemCount
        // Fires only during an active scroll, not from idle-state onScrolled calls. It fires once
        // until setOnLoadMoreCompleted clears the flag.
        if (!loading && atLastItem && mCurrentScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            // Mark as loading and load more data
            loading = true
            OnLoadMore()
        }
    }

    override fun onScrollStateChanged(
        recyclerView: RecyclerView,
        newState: Int
    ) {
        mCurrentScrollState = newState
        // A fling has started settling. The position may be RecyclerView.NO_POSITION when no item
        // is fully visible.
        if (mCurrentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            OnStopMiddle(
                linearLayoutManager
                    .findFirstCompletelyVisibleItemPosition()
            )
        }
    }

    /**
     * set loading false when data loading completed
     */
    fun setOnLoadMoreCompleted() {
        // Must be called after every load, or OnLoadMore never fires again.
        loading = false
    }
}
