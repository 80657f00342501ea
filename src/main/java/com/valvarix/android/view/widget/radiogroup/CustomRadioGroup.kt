package com.valvarix.android.view.widget.radiogroup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A LinearLayout of RadioCheckable children of which at most one is checked: checking a child
 * unchecks the one checked before and tells the listener. Children are tracked as views, so they
 * need no ids; checkedId is the checked child's id, or View.NO_ID.
 */
class CustomRadioGroup : LinearLayout {

    private var checkedView: View? = null
    private var mOnCheckedChangeListener: OnCheckedChangeListener? = null
    // set while the group unchecks a child itself, so that change is not taken for a user choice
    private var mProtectFromCheckedChange = false

    val checkedId: Int
        get() = checkedView?.id ?: View.NO_ID

    private val childOnCheckedChangeListener = object : RadioCheckable.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
            if (mProtectFromCheckedChange) {
                return
            }
            if (isChecked) {
                setCheckedView(buttonView)
            } else if (buttonView == checkedView) {
                checkedView = null
            }
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun setCheckedView(view: View) {
        val previous = checkedView
        if (previous != null && previous != view) {
            mProtectFromCheckedChange = true
            (previous as RadioCheckable).isChecked = false
            mProtectFromCheckedChange = false
        }
        checkedView = view
        mOnCheckedChangeListener?.onCheckedChanged(this, view, true, view.id)
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener?) {
        mOnCheckedChangeListener = onCheckedChangeListener
    }

    /**
     * Unchecks the checked child, if any, without telling the listener.
     */
    fun clearCheck() {
        val previous = checkedView ?: return
        checkedView = null
        mProtectFromCheckedChange = true
        (previous as RadioCheckable).isChecked = false
        mProtectFromCheckedChange = false
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is RadioCheckable) {
            child.addOnCheckChangeListener(childOnCheckedChangeListener)
            // A child that arrives checked becomes the checked one.
            if (child.isChecked) {
                setCheckedView(child)
            }
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (child is RadioCheckable) {
            child.removeOnCheckChangeListener(childOnCheckedChangeListener)
        }
        if (child == checkedView) {
            checkedView = null
        }
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(radioGroup: View, radioButton: View, isChecked: Boolean, checkedId: Int)
    }
}
