/*
 * Robolectric test of post search by author name through the UI. After reset and startServers, it
 * launches the main screen from the splash screen, opens the search through the toolbar's
 * action_search item and finds the SearchPostDialogFragment by its TAG. It types the author's name
 * into the dialog's SearchView, waits until search_rv has rows, and expects two posts with the
 * empty view hidden.
 */
package com.valvarix.android.viewmodel.search

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.view.widget.dialog.SearchPostDialogFragment
import com.valvarix.android.TestSupport
import com.valvarix.android.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job B5 through the search index and the search dialog: an author's name finds their posts. */
@RunWith(RobolectricTestRunner::class)
class SearchPostViewModelTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServers()
    }

    @Test
    fun typingAnAuthorsNameInTheSearchDialogListsTheirPosts() {
        val main = Start.launchFromSplash() as FragmentActivity
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        TestSupport.settle()
        val dialog = main.supportFragmentManager.findFragmentByTag(SearchPostDialogFragment.TAG)!!.requireView()
        // The SearchView is the first child of the search_view container.
        val box = dialog.findViewById<ViewGroup>(R.id.search_view).getChildAt(0) as SearchView

        // With submit set to false only the query text changes, so the results must come from the
        // text change itself.
        box.setQuery("陈琳", false)
        val rows = dialog.findViewById<RecyclerView>(R.id.search_rv)
        // The adapter may not be set yet, which counts as zero rows. The wait lasts until at least
        // one row arrives.
        settleUntil { (rows.adapter?.itemCount ?: 0) > 0 }

        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.empty_view).visibility)
    }
}
