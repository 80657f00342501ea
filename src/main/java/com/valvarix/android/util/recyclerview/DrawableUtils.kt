/*
 * Resets a drawable to an empty state array; a null drawable is ignored.
 */
package com.valvarix.android.util.recyclerview

import android.graphics.drawable.Drawable

object DrawableUtils {
    private val EMPTY_STATE = IntArray(0)
    fun clearState(drawable: Drawable?) {
        drawable?.state = EMPTY_STATE
    }
}
