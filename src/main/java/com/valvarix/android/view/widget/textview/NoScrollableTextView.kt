package com.valvarix.android.view.widget.textview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose content never scrolls: text past maxLines stays cut off, even when a touch,
 * a long press or the cursor would move it, so the view keeps showing the first lines.
 */
class NoScrollableTextView : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun scrollTo(x: Int, y: Int) {
        // no scrolling
    }
}
