/*
 * A ViewPager that turns pages on a timer and lets the page-change animation run at a set speed. A
 * private handler holds the pager through a weak reference. On each scroll message it applies
 * autoScrollFactor to the replacement scroller, moves one page, and then restores
 * swipeScrollFactor for touch swipes. It then queues the next message. Scrolling begins only after
 * startAutoScroll and stops when stopAutoScroll clears pending messages.
 */
package com.valvarix.android.view.widget.viewpager

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

/**
 * 1、支持自定义切换速率（动画时间）
 */
class AutoScrollViewPager : ViewPager{

    companion object{
        val SLIDE_BORDER_MODE_NONE = 0
        //循环移动
        val SLIDE_BORDER_MODE_CYCLE = 1
        //滑向父view
        val SLIDE_BORDER_MODE_TO_PARENT = 2
        // Default auto scroll interval in milliseconds
        val DEFAULT_INTERVAL = 3000
        // Message id of the auto scroll message
        val SCROLL_WHAT = 0
        //向左
        val LEFT = 0
        //向右
        val RIGHT = 1
    }

    //自动切换的时间
    var interval = DEFAULT_INTERVAL.toLong()
    //自动切换方向
    var autoScrollDirection = RIGHT
    /**
     * When true, stepping past either end jumps to the opposite end. When false the page stays put
     * at the border, but the timer keeps firing.
     */
    var isCycleScroll = true
    var isStopScrollWhenTouch = true
    //滑动到border之后的模式
    var slideBorderMode = SLIDE_BORDER_MODE_NONE

    /**
     * Controls only whether the wrap-around jump is animated. Ordinary steps are always animated.
     */
    var isBorderAnimationEnabled = true

    //自动滑动时间因子
    var autoScrollFactor = 1.00
    //交互时时间因子
    var swipeScrollFactor = 1.00

    private var handler: MyHandler? = null
    /**
     * Stays null if the reflection in setViewPagerScroller fails. In that case the no-argument
     * startAutoScroll does nothing.
     */
    private var scroller: DurationScroller? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        handler = MyHandler(this)
        setViewPagerScroller()
    }

    private class MyHandler(autoScrollViewPager: AutoScrollViewPager) : Handler() {

        private val autoScrollViewPager: WeakReference<AutoScrollViewPager> = WeakReference(autoScrollViewPager)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SCROLL_WHAT -> {
                    val pager = autoScrollViewPager.get() ?: return
                    pager.scroller?.setScrollDurationFactor(pager.autoScrollFactor)
                    pager.scrollOnce()
                    pager.scroller?.setScrollDurationFactor(pager.swipeScrollFactor)
                    val interval = pager.interval
                    // The next delay is the interval plus the scroll duration, or DEFAULT_INTERVAL
                    // if there is no scroller. With interval 3000 and duration 250, the next page
                    // turns 3250 ms later.
                    pager.sendScrollMessage(interval + (pager.scroller?.duration ?:DEFAULT_INTERVAL))
                }
                else -> {
                }
            }
        }
    }

    /**
     * start auto scroll, first scroll delay time is [interval] plus the scaled scroll duration
     */
    fun startAutoScroll() {
        scroller?.let {
            // Example: interval 3000, duration 250 and both factors 1.0 give 3000 + 250 / 1.0 *
            // 1.0 = 3250 ms before the first turn.
            sendScrollMessage((interval + it.duration / autoScrollFactor * swipeScrollFactor).toLong())
        }
    }

    /**
     * start auto scroll, first scroll delay time is [delayTimeInMills]
     */

    fun startAutoScroll(delayTimeInMills: Int) {
        sendScrollMessage(delayTimeInMills.toLong())
    }

    /**
     * stop auto scroll
     */
    fun stopAutoScroll() {
        handler?.removeMessages(SCROLL_WHAT)
    }

    private fun sendScrollMessage(delayTimeInMills: Long) {
        /** remove messages before, keeps one message is running at most  */
        handler?.removeMessages(SCROLL_WHAT)
        handler?.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills)
    }

    private fun setViewPagerScroller() {
        try {
            // Reads ViewPager's private fields by name. If a field is missing or inaccessible, the
            // exception is swallowed and the default scroller stays in place.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true

            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            // Reuses ViewPager's own interpolator, so only the animation duration changes.
            scroller = DurationScroller(this.context,
                    interpolatorField.get(null) as Interpolator)

            scrollerField.set(this, scroller)
        } catch (e: IllegalAccessException) {
        } catch (e: NoSuchFieldException) {
        }

    }

    fun scrollOnce() {
        val adapter = this.adapter
        var currentItem = this.currentItem
        val totalCount = adapter?.count ?: -100

        if (adapter == null || totalCount <= 1) {
            return
        }

        currentItem = if (autoScrollDirection == LEFT) {
            currentItem - 1
        } else {
            currentItem + 1
        }
        // Example: direction RIGHT, item 4 and count 5 give 5, which equals the count, so the
        // pager wraps to item 0.
        if (currentItem < 0) {
            if (isCycleScroll) {
                this.setCurrentItem(totalCount - 1, isBorderAnimationEnabled)
            }
        } else if (currentItem == totalCount) {
            if (isCycleScroll) {
                this.setCurrentItem(0, isBorderAnimationEnabled)
            }
        } else {
            this.setCurrentItem(currentItem, true)
        }
    }
}
