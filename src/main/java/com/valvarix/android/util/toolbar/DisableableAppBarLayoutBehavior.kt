package com.valvarix.android.util.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * An app bar behavior that ignores drags and nested scrolls while disabled, so the header can
 * neither be pulled open nor collapsed by scrolling. Set it in a layout with app:layout_behavior.
 */
class DisableableAppBarLayoutBehavior : AppBarLayout.Behavior {

    var isEnabled = true

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean = isEnabled
        })
    }

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        return isEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }
}
