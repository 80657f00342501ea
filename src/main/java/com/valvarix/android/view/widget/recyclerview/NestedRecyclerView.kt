package com.valvarix.android.view.widget.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView meant to sit inside a scrolling parent: it takes no part in nested scrolling, so
 * drags and flings that reach the parent move the parent as one piece.
 */
class NestedRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        isNestedScrollingEnabled = false
    }
}
