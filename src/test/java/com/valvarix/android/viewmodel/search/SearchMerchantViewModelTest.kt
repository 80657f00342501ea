/*
 * Robolectric tests of SearchMerchantViewModel. After reset, setUp starts TestSupport's servers
 * before any search. search builds a fresh view model for each keyword, calls getMerchantByKeyword
 * and waits until isLoading reads View.GONE before its results are checked. The tests expect one
 * sample merchant to be found by a word of its name or its description, and an unknown word to
 * give an empty list with the empty view shown.
 */
package com.valvarix.android.viewmodel.search

import android.view.View
import com.valvarix.android.TestSupport
import com.valvarix.android.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job G3: the merchant search finds the sample merchants by name or description. */
@RunWith(RobolectricTestRunner::class)
class SearchMerchantViewModelTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.startServers()
    }

    private fun search(keyword: String): SearchMerchantViewModel {
        val search = SearchMerchantViewModel()
        search.getMerchantByKeyword(keyword)
        // The results and showEmptyView are read only once isLoading has turned to View.GONE.
        settleUntil { search.isLoading.value == View.GONE }
        return search
    }

    @Test
    fun aWordOfTheNameOrInfoFindsTheMerchant() {
        val byName = search("dragon")
        assertEquals(listOf("m-dragon"), byName.merchantmodels.value!!.map { it.id })
        assertEquals("Golden Dragon Kitchen", byName.merchantmodels.value!![0].name)
        assertEquals(View.GONE, byName.showEmptyView.value)
        // "cantonese" is not in the name "Golden Dragon Kitchen", so this match must come from the
        // description.
        assertEquals(listOf("m-dragon"), search("cantonese").merchantmodels.value!!.map { it.id })
    }

    @Test
    fun anUnknownWordGivesTheEmptyView() {
        val none = search("zzqx")
        // No match gives an empty list, not null, together with showEmptyView set to VISIBLE.
        assertEquals(emptyList<Any>(), none.merchantmodels.value)
        assertEquals(View.VISIBLE, none.showEmptyView.value)
    }
}
