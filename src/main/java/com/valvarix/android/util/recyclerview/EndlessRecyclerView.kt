/*
 * Adds paging hooks to a RecyclerView. initialOnScrollListener is called once a
 * LinearLayoutManager is set, and it attaches an EndlessLinearRecyclerViewOnScrollListener whose
 * callbacks relay to the stored OnLoadMoreListener and OnStopMiddleListener. These listeners are
 * read when an event fires, so they may be set before or after that call. After a load fires, no
 * further load is requested until setOnLoadMoreCompleted clears the flag or the whole list fits on
 * screen.
 */
package com.valvarix.android.util.recyclerview

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/***
 * This RecyclerView does lazy loading action when scrolling and provide
 * easy way to create onScrollListener when a LinearLayoutManager has been set
 */
class EndlessRecyclerView : RecyclerView {
    private var mEndlessLinearRecyclerViewOnScrollListener: EndlessLinearRecyclerViewOnScrollListener? =
        null
    private var onStopMiddleListener: OnStopMiddleListener? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    fun initialOnScrollListener() {
        val layoutManager = layoutManager
        // With any other layout manager no scroll listener is attached, so neither callback fires.
        if (layoutManager is LinearLayoutManager) {
            mEndlessLinearRecyclerViewOnScrollListener =
                object : EndlessLinearRecyclerViewOnScrollListener(layoutManager) {
                    override fun OnStopMiddle(position: Int) {
                        // The position may be RecyclerView.NO_POSITION when no item is fully
                        // visible.
                        if (onStopMiddleListener != null) onStopMiddleListener?.onStopMiddle(
                            position
                        )
                    }

                    override fun OnLoadMore() {
                        if (onLoadMoreListener != null) onLoadMoreListener?.onLoadMore()
                    }
                }
            mEndlessLinearRecyclerViewOnScrollListener?.let { addOnScrollListener(it) }
        }
    }

    /**
     * Does nothing until initialOnScrollListener has attached a listener.
     */
    fun setOnLoadMoreCompleted() {
        mEndlessLinearRecyclerViewOnScrollListener?.setOnLoadMoreCompleted()
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setOnStopMiddleListener(onStopMiddleListener: OnStopMiddleListener) {
        this.onStopMiddleListener = onStopMiddleListener
    }
}
