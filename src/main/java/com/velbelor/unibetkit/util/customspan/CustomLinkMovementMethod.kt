package com.velbelor.unibetkit.util.customspan

import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A utility class for customizing link and text interactions within TextView.
 * <p>
 * This class extends LinkMovementMethod to provide additional functionality,
 * such as underlining and bolding hyperlinks in TextViews, as well as detecting
 * and responding to link taps.
 */
 abstract class CustomLinkMovementMethod : LinkMovementMethod() {

    /**
     * Initializes the CustomLinkMovementMethod for a TextView.
     * <p>
     * This method underlines and bolds all hyperlinks within the specified TextView.
     *
     * @param widget The TextView to initialize.
     * @param text   The spannable text containing hyperlinks.
     */
    override fun initialize(widget: TextView?, text: Spannable?) {
        (text?.getSpans(0, text.length, URLSpan::class.java))?.let { allSpans ->
            for (span in allSpans) {
                // Each call adds another underline span per link; the look is unchanged.
                text.setSpan(
                    object : UnderlineSpan() {
                        override fun updateDrawState(tp: TextPaint) {
                            // Underline the text and make it bold
                            tp.isUnderlineText = true
                            // Fake bold thickens the glyphs without needing a bold typeface.
                            tp.isFakeBoldText = true
                        }
                    },
                    text.getSpanStart(span),
                    text.getSpanEnd(span),
                    0
                )
            }
        }
        super.initialize(widget, text)
    }

    /**
     * Overrides the touch event handling of LinkMovementMethod.
     * <p>
     * Handles touch events on hyperlinks within the TextView and triggers an
     * onLinkClicked callback when a link is clicked.
     *
     * @param widget The TextView to handle touch events.
     * @param buffer The spannable text containing hyperlinks.
     * @param event  The motion event to handle.
     * @return `true` if the event was handled; otherwise, `false`.
     */
    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_UP -> {
                val x = event.x.toInt()
                val y = event.y.toInt()
                // Map the touch from view coordinates to layout coordinates: drop padding, add
                // scroll. With x = 120, totalPaddingLeft = 20 and scrollX = 0, xOffset is 100.
                val relativeX = x - widget!!.totalPaddingLeft
                val relativeY = y - widget.totalPaddingTop
                val xOffset = relativeX + widget.scrollX
                val yOffset = relativeY + widget.scrollY
                val layout = widget.layout
                val line = layout.getLineForVertical(yOffset)
                val pos = layout.getOffsetForHorizontal(line, xOffset.toFloat())

                // A zero-length range returns every URLSpan covering pos; when links overlap only
                // the first is used.
                val spans = buffer!!.getSpans(pos, pos, URLSpan::class.java)
                if (spans.isNotEmpty()) {
                    val link = spans[0].url
                    val spanned = widget.text as Spanned
                    // getSpanStart and getSpanEnd return -1 when the span is not attached to this
                    // text.
                    val start = spanned.getSpanStart(spans[0])
                    val end = spanned.getSpanEnd(spans[0])
                    val linkText =
                        if (start != -1 && end != -1) spanned.subSequence(start, end).toString() else null
                    onLinkClicked(widget, link, linkText!!)
                    widget.clearFocus()
                    // Consuming the event here keeps super from also handling this tap, so the
                    // URLSpan's default click action does not run alongside onLinkClicked.
                    return true
                }
            }
        }

        // Other actions, and taps that miss a link, get the default LinkMovementMethod handling,
        // including its own link clicks.
        return super.onTouchEvent(widget, buffer, event)
    }

    /**
     * Abstract function to be implemented by subclasses to handle link click events.
     *
     * @param textView The TextView where the link is clicked.
     * @param link     The URL of the clicked link.
     * @param text     The text content of the clicked link.
     */
    abstract fun onLinkClicked(textView: TextView, link: String, text: String)
}
