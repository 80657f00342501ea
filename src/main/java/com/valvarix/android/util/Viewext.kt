package com.valvarix.android.util

import android.view.View

/**
 * GONE frees the layout space; a null receiver does nothing.
 */
fun View?.setVisibility(isVisible: Boolean) {
    if (isVisible) {
        this?.visibility = View.VISIBLE
    } else {
        this?.visibility = View.GONE
    }
}
