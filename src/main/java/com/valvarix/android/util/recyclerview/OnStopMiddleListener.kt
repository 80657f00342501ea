/*
 * Callback that EndlessRecyclerView invokes with the first fully visible position once scrolling
 * starts settling.
 */
package com.valvarix.android.util.recyclerview

interface OnStopMiddleListener {
    fun onStopMiddle(position: Int)
}
