/*
 * Robolectric tests for creating a post from the create tab and editing one from the post detail
 * menu. openCreateTab launches through the splash, sends an ACTION_UP touch to the third tab, and
 * builds CreatePostActivity from the intent the main screen recorded for a result. The creation
 * test picks a category, feeds image picker and location picker results back with receiveResult,
 * posts, then checks the posts collection, the user's own posts subcollection and, by polling, the
 * search index. The edit test starts from PostDetailActivity's edit menu item, changes only the
 * text, and checks the merged document and the refreshed detail list.
 */
package com.valvarix.android.view.post

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.location.Geocoder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.model.Image
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchClient
import com.valvarix.android.view.map.LocationPickerActivity
import com.valvarix.android.view.postdetail.PostDetailActivityTest.Companion.doc
import com.valvarix.android.view.postdetail.PostDetailActivityTest.Companion.open
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

/** Jobs E1 and E2: creating a post from the create tab, editing one from the detail menu. */
@RunWith(RobolectricTestRunner::class)
class CreatePostActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun createTabPostsTheTextAndPlaceToPostsTheUserAndTheSearchIndex() {
        // Started before sign-in because this test reads the search index at the end.
        TestSupport.startServers()
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val create = openCreateTab()
        assertFalse("non-VIP users see no VIP category", categoryNames(create).contains("商家推广"))
        pickCategory(create, "美食")

        val content = create.supportFragmentManager.findFragmentByTag("CreatePostContentFragment")!!
        content.requireView().findViewById<View>(R.id.post_add_photo_btn).performClick()
        val images = shadowOf(create).nextStartedActivityForResult
        // A new post allows up to 8 images in the picker.
        assertEquals(8, images.intent.getIntExtra("imagepicker.limit", 0))
        // The result uses the picker's own extra keys and returns one image from the stubs folder.
        shadowOf(create).receiveResult(images.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("imagepicker.selectedImages",
            arrayListOf(Image(1, "photo_1.png", File("stubs/data/images/photo_1.png").absolutePath))))
        TestSupport.settle()
        // Without a description the post button stays disabled, so this click does nothing.
        content.requireView().findViewById<View>(R.id.post_create_btn).performClick() // no text yet: stays off
        assertFalse(content.requireView().findViewById<View>(R.id.post_create_btn).isEnabled)
        content.requireView().findViewById<EditText>(R.id.post_description).setText("Spring market at Hötorget")
        content.requireView().findViewById<View>(R.id.post_location_btn).performClick()
        // The fragment's private geocoder field is read by reflection and its shadow primed before
        // the location result arrives.
        shadowOf(ReflectionHelpers.getField<Geocoder>(content, "geocoder")).setFromLocation(listOf(Address(Locale.UK).apply { locality = "Stockholm" }))
        val picker = shadowOf(create).nextStartedActivityForResult
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putExtra(LocationPickerActivity.PARAM_LOCATION_LAT, 59.335)
            .putExtra(LocationPickerActivity.PARAM_LOCATION_LON, 18.063)
            .putExtra(LocationPickerActivity.PARAM_LOCATION_NAME, "Hötorget"))
        // the place's name comes from the geocoder, here an address with a city and no address line
        assertEquals(", Stockholm", content.requireView().findViewById<TextView>(R.id.post_location_btn).text.toString())
        content.requireView().findViewById<View>(R.id.post_create_btn).performClick()
        TestSupport.settle()

        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val stored = FirebaseFirestore.getInstance().collection("posts")
            .whereEqualTo("info", "Spring market at Hötorget").get().result!!.documents.single()
        val post = stored.toObject(PostModel::class.java)!!
        // Category 0, the picker's place name as the address, the signed-in user's id, and the one
        // chosen image.
        assertEquals(listOf<Any?>(0, "Hötorget", uid, 1), listOf(post.category, post.location?.address, post.user?.id, post.medias?.size))
        // The post is also written under the user's own posts subcollection with the same document
        // id.
        assertNotNull(doc("users/$uid/posts/${stored.id}"))
        var indexed = emptyList<String>()
        // Indexing happens after the Firestore write, so this polls up to 50 settle rounds and
        // stops at the first hit.
        for (i in 1..50) {
            TestSupport.settle()
            // The query matches the word in lower case with wildcards on both sides.
            indexed = runBlocking { ElasticSearchClient.getInstance().searchPostByKeyword("info:\"*hötorget*\"") }.hits.hits.map { it._id }
            if (indexed.isNotEmpty()) break
        }
        // Exactly one hit, and it is the post just created.
        assertEquals(listOf(stored.id), indexed)
    }

    @Test
    fun vipUsersAlsoSeeVipCategories() {
        TestSupport.signIn(TestSupport.WEI)
        val create = openCreateTab()
        assertTrue(categoryNames(create).contains("商家推广"))
        // each row is tinted with its own category's colour, not the last one bound
        assertTrue(categoryRows(create).map { (it.findViewById<View>(R.id.category_child_bg).background as GradientDrawable).color!!.defaultColor }.toSet().size > 1)
    }

    @Test
    fun editFromTheDetailMenuFillsTheContentAndMergesTheChange() {
        TestSupport.startServers()
        TestSupport.signIn(TestSupport.ANNA)
        val detail = open("post-01")
        // Fires the edit item through the toolbar menu, which starts CreatePostActivity for a
        // result.
        detail.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.post_menu_opt_edit, 0)
        val request = shadowOf(detail).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(CreatePostActivity::class.java, request.intent).setup().get()
        TestSupport.settle()

        val content = edit.supportFragmentManager.findFragmentByTag("CreatePostContentFragment")!!
        val text = content.requireView().findViewById<EditText>(R.id.post_description)
        assertEquals("周末在南岛发现一家很棒的兰州拉面，推荐！ Great hand-pulled noodles on Södermalm.", text.text.toString())
        content.requireView().findViewById<View>(R.id.post_add_photo_btn).performClick()
        assertEquals("8 less the post's 2 images", 6,
            shadowOf(edit).nextStartedActivityForResult.intent.getIntExtra("imagepicker.limit", 0))
        // Only the text changes here; images and comment counts are left alone.
        text.setText("Noodles: closed on Mondays.")
        content.requireView().findViewById<View>(R.id.post_create_btn).performClick()
        TestSupport.settle()

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val post = doc("posts/post-01")!!.toObject(PostModel::class.java)!!
        assertEquals("Noodles: closed on Mondays.", post.info)
        assertNotNull(post.lastEdit)
        assertEquals(listOf(2, 3), listOf(post.medias?.size, post.totalComments)) // untouched fields stay
        // Returning RESULT_OK makes the detail screen reload the post.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, null)
        TestSupport.settle()
        val list = detail.findViewById<RecyclerView>(R.id.post_detail_rv)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        // Row 0 of the detail list shows the post's description, which must now be the edited
        // text.
        assertEquals("Noodles: closed on Mondays.", list.getChildAt(0).findViewById<TextView>(R.id.post_description).text.toString())
    }

    /** Starts the program, taps the create tab and opens the screen it starts. */
    private fun openCreateTab(): CreatePostActivity {
        val main = Start.launchFromSplash()
        val tabStrip = main.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
        // The tab is triggered by an ACTION_UP touch event at (0, 0) rather than performClick, and
        // the result is a started activity, not a fragment.
        tabStrip.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val request = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreatePostActivity::class.java, request.intent).setup().get()
        TestSupport.settle()
        return create
    }

    private fun categoryRows(create: CreatePostActivity): List<View> {
        val list = create.findViewById<RecyclerView>(R.id.category_rv)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        // Only laid-out children that contain category_child_name are kept, so the list holds
        // category items alone.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.category_child_name) != null }
    }

    private fun categoryNames(create: CreatePostActivity) =
        categoryRows(create).map { it.findViewById<TextView>(R.id.category_child_name).text.toString() }

    /**
     * Clicks the container of the first row whose name matches exactly; first() fails the test if
     * no row has that name.
     */
    private fun pickCategory(create: CreatePostActivity, name: String) {
        categoryRows(create).first { it.findViewById<TextView>(R.id.category_child_name).text.toString() == name }
            .findViewById<View>(R.id.category_child_container).performClick()
        TestSupport.settle()
    }
}
