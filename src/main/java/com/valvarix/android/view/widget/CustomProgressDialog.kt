/*
 * Builds a progress dialog in code, with no layout file: a vertical, centered column with a
 * spinner above an optional title.
 */
package com.valvarix.android.view.widget

import android.content.Context
import android.view.Gravity
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.valvarix.android.R
import com.valvarix.android.util.setVisibility

/**
 * A small dialog with a spinning progress bar. The "please wait" title under it is hidden until
 * setTitleVisible(true).
 */
class CustomProgressDialog(context: Context) : AppCompatDialog(context) {

    /**
     * Created before init runs, because property initializers run in declaration order, so init
     * can add it to the column.
     */
    private val titleView = AppCompatTextView(context).apply {
        setText(R.string.progress_dialog_title)
        gravity = Gravity.CENTER
        setVisibility(false)
    }

    init {
        // Requested before setContentView, because window features must be set before content is
        // added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val padding = context.resources.getDimensionPixelOffset(R.dimen.default_padding)
        setContentView(LinearLayoutCompat(context).apply {
            orientation = LinearLayoutCompat.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(titleView)
        })
    }

    /**
     * Works whether or not the dialog is showing, since it only changes the title view's
     * visibility.
     */
    fun setTitleVisible(isVisible: Boolean) {
        titleView.setVisibility(isVisible)
    }
}
