/*
 * A selectable card that shows a day text and a date text and acts as a checkable radio item. Day,
 * date and the initial selection come from XML attributes or from the setters. Construction parses
 * attributes first, then inflates the layout, binds the texts, applies the initial check state and
 * installs a gesture-based touch listener. A confirmed single tap checks the button and then calls
 * the stored click listener. Any real change of the checked flag notifies the registered check
 * listeners and switches the container and both texts between the selected and normal drawing
 * states.
 */
package com.valvarix.android.view.widget.radiogroup

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.valvarix.android.R

class CustomPickupDateRadioButton : RelativeLayout, RadioCheckable {

    fun getpickupDayValue(): String? {
        return pickupDayValue
    }

    fun setpickupDayValue(value: String) {
        pickupDayValue = value
        findViewById<AppCompatTextView>(R.id.pickup_day)?.text = value
    }

    fun getpickupDateValue(): String? {
        return pickupDateValue
    }

    fun setpickupDateValue(value: String) {
        pickupDateValue = value
        findViewById<AppCompatTextView>(R.id.pickup_date)?.text = value
    }

    /**
     * Returns the last assigned or XML selection flag, which a tap does not update; isChecked
     * reports the live state.
     */
    fun ismIsSelected(): Boolean {
        return mIsSelected
    }

    fun setmIsSelected(value: Boolean) {
        mIsSelected = value
        // Goes through setChecked, so listeners and visuals change only if the value differs from
        // the current checked state.
        setChecked(mIsSelected)
    }

    private var mChecked: Boolean = false
    private var pickupDayValue: String? = null
    private var pickupDateValue : String? = null
    private var mIsSelected: Boolean = false

    private val mOnCheckedChangeListeners = ArrayList<RadioCheckable.OnCheckedChangeListener>()
    private var mOnClickListener: View.OnClickListener? = null
    private var mOnTouchListener: View.OnTouchListener? = null
    /**
     * onSingleTapConfirmed fires only after the detector rules out a double tap, so a quick double
     * tap does not check the button.
     */
    val gestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(motionEvent: MotionEvent): Boolean {
                onSingleTap(motionEvent)
                return true
            }
        })


    private inner class TouchListener : OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // When the detector reports the event handled, returning true consumes it, so the
            // view's own click handling does not run for that event.
            return gestureDetector.onTouchEvent(motionEvent)
        }
    }

    private fun setupView() {
        inflateView()
        bindView()
        setCustomTouchListener()
    }

    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Attributes are read before setupView so that bindView shows the parsed texts and
        // selection.
        parseAttributes(attrs)
        setupView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        parseAttributes(attrs)
        setupView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        parseAttributes(attrs)
        setupView()
    }

    private fun parseAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.CustomRadioButton,
            0, 0
        )

        try {
            pickupDayValue = typedArray.getString(R.styleable.CustomRadioButton_titleValue)
            pickupDateValue = typedArray.getString(R.styleable.CustomRadioButton_desValue)
            mIsSelected = typedArray.getBoolean(R.styleable.CustomRadioButton_isSelected, false)
        } finally {
            // Recycling in finally returns the TypedArray even if one of the reads throws.
            typedArray.recycle()
        }
    }

    protected fun inflateView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_custom_pickup_date_radio_button, this, true)
    }

    protected fun bindView() {
        findViewById<AppCompatTextView>(R.id.pickup_day)?.text = this.pickupDayValue
        findViewById<AppCompatTextView>(R.id.pickup_date)?.text = this.pickupDateValue
        // mChecked starts false, so a false initial selection changes nothing here and the layout
        // keeps its default look; a true selection applies the checked state.
        this.setChecked(mIsSelected)
        this.isClickable = true
        this.isFocusable = true
    }

    protected fun setCustomTouchListener() {
        // Calls super directly because this class's own setOnTouchListener only stores the
        // listener.
        super.setOnTouchListener(TouchListener())
    }

    fun setCheckedState() {
        findViewById<FrameLayout>(R.id.container)?.isSelected = true
        findViewById<AppCompatTextView>(R.id.pickup_date)?.isSelected = true
        findViewById<AppCompatTextView>(R.id.pickup_day)?.isSelected = true
    }

    fun setNormalState() {
        findViewById<FrameLayout>(R.id.container)?.isSelected = false
        findViewById<AppCompatTextView>(R.id.pickup_date)?.isSelected = false
        findViewById<AppCompatTextView>(R.id.pickup_day)?.isSelected = false
    }

    override fun addOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.add(onCheckedChangeListener)
    }

    override fun removeOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.remove(onCheckedChangeListener)
    }

    override fun setChecked(isChecked: Boolean) {
        // Setting the current value again does nothing: no listener calls and no redraw.
        if (mChecked != isChecked) {
            mChecked = isChecked
            if (!mOnCheckedChangeListeners.isEmpty()) {
                // The count is read once, so listeners added during a callback are not called in
                // this round.
                val listenerSize = mOnCheckedChangeListeners.size
                for (i in 0 until listenerSize) {
                    // Listeners hear of the change before the visual state switches.
                    mOnCheckedChangeListeners[i].onCheckedChanged(this, mChecked)
                }
            }
            if (mChecked)
                setCheckedState()
            else
                setNormalState()
        }
    }

    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun toggle() {
        // Assigning isChecked calls setChecked, so listeners and visuals update as for any other
        // change.
        isChecked = !mChecked
    }

    /**
     * Stores the click listener; it is invoked from [onSingleTap] instead of
     * through the default click handling.
     *
     * @param l The callback that will run
     */
    override fun setOnClickListener(l: OnClickListener?) {
        mOnClickListener = l
    }

    /**
     * Stores the touch listener; touches are still handled by the internal gesture detector.
     * @param onTouchListener
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        mOnTouchListener = onTouchListener
    }

    /**
     * Handles a confirmed single tap: checks this button and notifies the click listener.
     * @param motionEvent
     */
    internal fun onSingleTap(motionEvent: MotionEvent) {
        // This always checks and never unchecks, so tapping a checked button keeps it checked; the
        // click listener still runs on every confirmed tap.
        isChecked = true
        if (mOnClickListener != null) {
            mOnClickListener!!.onClick(this)
        }
    }

}
