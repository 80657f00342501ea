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

/**
 * The same, with the view passed as an argument (a JVM name of its own, as both compile to the
 * same signature).
 */
@JvmName("setVisibilityOf")
fun setVisibility(view: View?, isVisible: Boolean) = view.setVisibility(isVisible)
