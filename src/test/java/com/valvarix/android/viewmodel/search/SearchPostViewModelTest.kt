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
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.event.CreateEventViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs B5, E1 and C5 through the search index and the search dialog: a created post is found by search, a deleted one is gone. */
@RunWith(RobolectricTestRunner::class)
class SearchPostViewModelTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServers()
    }

    private fun search(keyword: String): SearchPostViewModel {
        val search = SearchPostViewModel()
        search.getPostByKeyword(keyword)
        settleUntil { search.isLoading.value == View.GONE }
        return search
    }

    @Test
    fun createdPostIsFoundByAWordOfItsTextAndGoneAfterDelete() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val main = MainViewModel()
        main.readFBStoreUser()
        TestSupport.settle()
        val create = CreateEventViewModel()
        create.readUserData()
        TestSupport.idle()
        create.selectedCategory.value = Category().apply { index = 3 }
        create.validateComment("Fika i Hornstull på lördag")
        create.createEventAction(RuntimeEnvironment.getApplication().contentResolver, 100, 100)
        settleUntil { create.resultPostModel.value != null }
        val id = create.resultPostModel.value!!.id!!

        val found = search("hornstull")
        assertEquals(listOf(id), found.postModel.value!!.map { it.id })
        assertEquals(3, found.postModel.value!![0].category)

        main.deletePost(uid, id)
        TestSupport.settle()
        val gone = search("hornstull")
        assertEquals(emptyList<Any>(), gone.postModel.value)
        assertEquals(View.VISIBLE, gone.showEmptyView.value)
    }

    @Test
    fun typingAnAuthorsNameInTheSearchDialogListsTheirPosts() {
        val main = Start.launchFromSplash() as FragmentActivity
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        TestSupport.settle()
        val dialog = main.supportFragmentManager.findFragmentByTag(SearchPostDialogFragment.TAG)!!.requireView()
        val box = dialog.findViewById<ViewGroup>(R.id.search_view).getChildAt(0) as SearchView

        box.setQuery("陈琳", false)
        val rows = dialog.findViewById<RecyclerView>(R.id.search_rv)
        settleUntil { (rows.adapter?.itemCount ?: 0) > 0 }

        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.empty_view).visibility)
    }
}
