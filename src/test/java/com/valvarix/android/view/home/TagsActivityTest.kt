/*
 * Opens TagsActivity as a user does: it taps a tag shortcut in the first row of the home list and
 * then builds the activity from the intent the main activity recorded. The tests then check the
 * tips list and the post grid held by TagsFilterPostsFragment's view model. openFromHomeHeader
 * builds the screen and posts reads the grid's ids from the view model. sortBy drives the sort
 * popup. layOut forces a RecyclerView to create and bind its rows so they can be clicked or
 * inspected.
 */
package com.valvarix.android.view.home

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.TranslationModel
import com.valvarix.android.model.tips.TipModel
import com.valvarix.android.util.user.UserUtils
import com.valvarix.android.view.home.adapter.TagsAdapter
import com.valvarix.android.view.home.adapter.TagsViewHolder
import com.valvarix.android.viewmodel.home.TagsFilterPostsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs C1' and C2': the tag shortcuts under the home banners open the tips grid and the post grids. */
@RunWith(RobolectricTestRunner::class)
class TagsActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun experiencesListTheTipsAndATipShowsItsPostsMostViewedFirst() {
        val tags = openFromHomeHeader(R.id.tags_experiences)
        // A RecyclerView makes no child views until it is measured and laid out; without layOut,
        // childCount would be 0.
        val tips = tags.findViewById<RecyclerView>(R.id.tips_recyclerview).also { layOut(it) }
        assertEquals(3, tips.childCount)

        tips.getChildAt(0).performClick() // the first tip by index: tip-food
        TestSupport.settle()

        // The expected ids put the most viewed post first for this tip.
        assertEquals(listOf("post-14", "post-08", "post-01"), posts(tags))

        // A tip without a cover, bound to the row that showed another tip's cover, shows none.
        val row = tips.findViewHolderForAdapterPosition(0) as TagsViewHolder
        assertNotNull(row.image.drawable)
        (tips.adapter as TagsAdapter).setData(listOf(TipModel(name = TranslationModel("无", "None"))))
        layOut(tips)
        assertNull(row.image.drawable)
    }

    @Test
    fun hotsGridIsReSortedByTheSortMenu() {
        val tags = openFromHomeHeader(R.id.tags_hots)
        // This is the default order of the hots grid; the timestamp sort below reverses these
        // four.
        assertEquals(listOf("post-21", "post-15", "post-04", "post-09"), posts(tags))

        sortBy(tags, R.id.filter_orderby_ts)
        assertEquals(listOf("post-04", "post-09", "post-15", "post-21"), posts(tags))
        // The filter bar's label switches to the string of the chosen sort.
        assertEquals(tags.getString(R.string.orderby_ts), tags.findViewById<TextView>(R.id.filterbar_orderby).text.toString())

        sortBy(tags, R.id.filter_orderby_comment)
        // Only the leading id is checked after the comment sort.
        assertEquals("post-04", posts(tags).first())
    }

    @Test
    fun aPageOfBlockedAuthorsDoesNotStopThePaging() {
        // 39 hot posts of a blocked author: 19 lead the first page with post-21, 20 fill the second.
        UserUtils.addUserToBlackList("spammer")
        val store = FirebaseFirestore.getInstance().collection("posts")
        // For it 0 to 18, viewCount is 100 to 118, which puts those 19 ahead of post-21. For it 19
        // to 38, it is 16+19 = 35 up to 16+38 = 54.
        repeat(39) { store.document("spam-$it").set(mapOf("category" to 12, "viewCount" to if (it < 19) 100 + it else 16 + it, "user" to mapOf("id" to "spammer"))) }
        val tags = openFromHomeHeader(R.id.tags_hots)
        // Every blocked post is left out, so the first page yields post-21 alone.
        assertEquals(listOf("post-21"), posts(tags))

        val fragment = tags.supportFragmentManager.findFragmentByTag("TagsFilterPostsFragment") as TagsFilterPostsFragment
        // Two loads are made because the second page holds only blocked posts and must not end the
        // paging before the remaining hot posts.
        repeat(2) { fragment.onLoadMore(); TestSupport.settle() }
        assertEquals(listOf("post-21", "post-15", "post-04", "post-09"), posts(tags))
    }

    /** Starts the program, taps a tag shortcut in the home header and starts the activity it asks for. */
    private fun openFromHomeHeader(tagId: Int): FragmentActivity {
        val main = Start.launchFromSplash()
        val list = main.findViewById<View>(R.id.viewpager).findViewById<RecyclerView>(R.id.base_content_recyclerview)
        layOut(list)
        // The tag shortcuts sit in the list's row at adapter position 0. The click only records an
        // intent on the shadow; Robolectric does not launch it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(tagId).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // setup() takes the activity through create, start, resume and visible before settle lets
        // its loads finish.
        val tags = Robolectric.buildActivity(TagsActivity::class.java, intent).setup().get()
        TestSupport.settle()
        return tags
    }

    private fun sortBy(tags: FragmentActivity, itemId: Int) {
        tags.findViewById<View>(R.id.filterbar_orderby).performClick()
        TestSupport.pickFromPopup(itemId)
        TestSupport.settle()
    }

    private fun posts(tags: FragmentActivity): List<String?> {
        // The !! fails the test if no fragment is added under this tag.
        val fragment = tags.supportFragmentManager.findFragmentByTag("TagsFilterPostsFragment")!!
        return ViewModelProviders.of(fragment).get(TagsFilterPostsViewModel::class.java).postModels.value!!.map { it.id }
    }

    private fun layOut(view: View) {
        // measure(0, 0) passes zero measure specs. The fixed 1080 by 20000 bounds are tall enough
        // that the rows these tests touch get bound.
        view.measure(0, 0)
        view.layout(0, 0, 1080, 20000)
    }
}
