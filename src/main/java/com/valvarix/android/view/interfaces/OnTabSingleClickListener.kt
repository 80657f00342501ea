/*
 * Callback receiving the index of a tab that was tapped.
 */
package com.valvarix.android.view.interfaces

interface OnTabSingleClickListener {
    fun onTabClick(index: Int)
}
