package com.valvarix.android.util.fragment

/**
 * Implemented by fragments that handle back themselves. Returns true when back was consumed.
 */
interface OnBackPressListener {
    fun onBackPressed(): Boolean
}
