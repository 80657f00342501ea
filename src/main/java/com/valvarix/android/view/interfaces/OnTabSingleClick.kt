/*
 * Touch listener that reports its fixed tab index to its listener on every finger lift, with no
 * bounds or movement check.
 */
package com.valvarix.android.view.interfaces

import android.view.MotionEvent
import android.view.View

class OnTabSingleClick(private var tabIndex: Int, private val onTabSingleClickListener: OnTabSingleClickListener): View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_UP -> {
                onTabSingleClickListener.onTabClick(tabIndex)
            }
        }

        // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP.
        return true
    }
}
