package com.valvarix.android.view.widget.viewpager

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A Scroller whose scroll durations are multiplied by a settable factor, e.g. a 250 ms page change
 * takes 500 ms at factor 2.0. duration gives the scaled duration of the last scroll.
 */
class DurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    private var scrollFactor = 1.0

    fun setScrollDurationFactor(scrollFactor: Double) {
        this.scrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
    }
}
