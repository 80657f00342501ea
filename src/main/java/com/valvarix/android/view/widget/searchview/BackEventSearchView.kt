package com.valvarix.android.view.widget.searchview

import android.content.Context
import android.os.IBinder
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView

/**
 * An always expanded SearchView that also reports the back key. Back is caught before the input
 * method sees it, so one press reaches the listener even while the keyboard is open.
 */
class BackEventSearchView : FrameLayout {

    private val searchView = SearchView(context)
    private var queryListener: BackEventSearchViewQueryListener? = null

    val searchText: String
        get() = searchView.query.toString()

    val searchViewWindowToken: IBinder?
        get() = searchView.windowToken

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        searchView.setIconifiedByDefault(false)
        addView(searchView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setBackEventSearchViewQueryListener(listener: BackEventSearchViewQueryListener?) {
        queryListener = listener
        searchView.setOnQueryTextListener(listener)
    }

    fun setSearchViewFocusable(focusable: Boolean) {
        searchView.isFocusable = focusable
    }

    fun setSearchViewFocusableInTouchMode(focusableInTouchMode: Boolean) {
        searchView.isFocusableInTouchMode = focusableInTouchMode
    }

    fun requestSearchViewFocus() {
        searchView.requestFocus()
    }

    fun clearSearchViewFocus() {
        searchView.clearFocus()
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && queryListener != null) {
            // The press is consumed; the listener hears it once, on release.
            if (event.action == KeyEvent.ACTION_UP) {
                queryListener?.onHardwareBackKeyPressed()
            }
            return true
        }
        return super.dispatchKeyEventPreIme(event)
    }
}
