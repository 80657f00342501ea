package com.valvarix.android.util.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds margin after the last item of a linear list: on the right in a horizontal list, at the
 * bottom in a vertical one. Other items get no offset.
 */
class LastItemMarginLinearDecoration(private val margin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position != state.itemCount - 1) {
            return
        }
        val layoutManager = parent.layoutManager
        if (layoutManager is LinearLayoutManager && layoutManager.orientation == RecyclerView.HORIZONTAL) {
            outRect.right = margin
        } else {
            outRect.bottom = margin
        }
    }
}
