package com.valvarix.android.view.widget.searchview

import androidx.appcompat.widget.SearchView

/**
 * Query callbacks of a BackEventSearchView, plus the back key pressed while it has focus.
 */
interface BackEventSearchViewQueryListener : SearchView.OnQueryTextListener {
    fun onHardwareBackKeyPressed()
}
