package com.valvarix.android.view.widget.radiogroup

import android.view.View
import android.widget.Checkable

/**
 * A checkable view that a CustomRadioGroup can hold. Listeners hear every change of its checked
 * state.
 */
interface RadioCheckable : Checkable {
    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener)
    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener)

    interface OnCheckedChangeListener {
        fun onCheckedChanged(buttonView: View, isChecked: Boolean)
    }
}
