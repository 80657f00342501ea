/*
 * A ViewPager whose height fits its tallest attached page. Each child is measured with no height
 * limit, and the largest result becomes the pager's exact height.
 */
package com.valvarix.android.view.widget.viewpager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 *
 * ViewPager non lavora correttamente con wrap_content quindi deve essere viene fait manualmente
 *
 */

class WrapContentHeightViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxChildHeight = 0

        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            // An UNSPECIFIED height lets each child report its natural height.
            childView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))

            val childMeasuredHeight = childView.measuredHeight
            if (childMeasuredHeight > maxChildHeight) {
                maxChildHeight = childMeasuredHeight
            }
        }

        // With no attached children, the maximum stays 0, so the pager measures 0 tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY))
    }
}
