/*
 * A compound view that inflates a title and description row into itself and acts as a checkable
 * item for CustomRadioGroup. Each constructor reads the XML attributes first and then calls
 * setupView. That order matters, because setupView uses titleValue, desValue and mIsSelected. The
 * checked state lives in mChecked. setChecked copies it into the view's selected state and
 * notifies the registered listeners, which the group uses to keep only one item checked.
 */
package com.valvarix.android.view.widget.radiogroup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.valvarix.android.R

/**
 * A radio-style item with a title and a description. A click checks it; the checked look comes
 * from the selected state, which reaches every child view.
 */
class CustomRadioButton : RelativeLayout, RadioCheckable {

    /**
     * Starts false, so setupView's setChecked(true) counts as a change and applies the selected
     * look, while setChecked(false) does nothing.
     */
    private var mChecked: Boolean = false
    private var titleValue: String? = null
    private var desValue: String? = null
    private var mIsSelected: Boolean = false

    private val mOnCheckedChangeListeners = ArrayList<RadioCheckable.OnCheckedChangeListener>()

    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        parseAttributes(attrs)
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        parseAttributes(attrs)
        setupView()
    }

    private fun parseAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRadioButton, 0, 0)
        try {
            desValue = typedArray.getString(R.styleable.CustomRadioButton_desValue)
            mIsSelected = typedArray.getBoolean(R.styleable.CustomRadioButton_isSelected, false)
            titleValue = typedArray.getString(R.styleable.CustomRadioButton_titleValue)
        } finally {
            typedArray.recycle()
        }
    }

    private fun setupView() {
        LayoutInflater.from(context).inflate(R.layout.view_custom_radio_button, this, true)
        findViewById<AppCompatTextView>(R.id.title)?.text = titleValue
        findViewById<AppCompatTextView>(R.id.des)?.text = desValue
        // No listener is registered yet during construction, so this only sets the starting state.
        // The group reads isChecked later, when the view is added to it.
        setChecked(mIsSelected)
        isClickable = true
        isFocusable = true
    }

    override fun performClick(): Boolean {
        // A click only ever checks; unchecking is left to the group.
        isChecked = true
        return super.performClick()
    }

    override fun addOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.add(onCheckedChangeListener)
    }

    override fun removeOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.remove(onCheckedChangeListener)
    }

    override fun setChecked(isChecked: Boolean) {
        // Listeners hear only real changes.
        if (mChecked != isChecked) {
            mChecked = isChecked
            isSelected = isChecked
            // Iterates over a copy, so a listener may add or remove listeners during the callback
            // without a ConcurrentModificationException.
            for (listener in ArrayList(mOnCheckedChangeListeners)) {
                listener.onCheckedChanged(this, mChecked)
            }
        }
    }

    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun toggle() {
        isChecked = !mChecked
    }
}
