/*
 * Callback that EndlessRecyclerView invokes when scrolling reaches the end of the list.
 */
package com.valvarix.android.util.recyclerview

interface OnLoadMoreListener {
    fun onLoadMore()
}
