/*
 * Runs the home feed after a full launch from the splash and checks what taps, menus and reloads
 * do to the store, the search index and the intents started. Each test resets the store and
 * sign-in, launches, then finds rows in the RecyclerView laid out on a tall screen. There, adapter
 * position 0 is the banner header and each post sits at its feed index plus one. Document reads go
 * through ref, which walks a slash path as collection and document pairs, then settle so the get
 * finishes. Menu items are picked from the last popup window, and confirmations press the latest
 * alert's positive button.
 */
package com.valvarix.android.view.home

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.TranslationModel
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchClient
import com.valvarix.android.model.repository.RepositorySettings
import com.valvarix.android.util.user.UserUtils
import com.valvarix.android.view.categorypersonalization.CategoryPickerDialogFragment
import com.valvarix.android.view.home.adapter.PostAdapter
import com.valvarix.android.view.login.LoginDialogFragment
import com.valvarix.android.view.map.PostLocationActivity
import com.valvarix.android.view.map.PostMapActivity
import com.valvarix.android.view.merchant.MerchantOrderActivity
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.home.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Jobs B2, B3, B4 and B6 from the home feed of the started program, and the feed's rules. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentActionsTest {
    /**
     * Every test assigns this before calling the helpers, which all read it.
     */
    private lateinit var main: FragmentActivity

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun pickedCategoryFiltersFeedBannersAndTitleAndAllGoesBack() {
        main = Start.launchFromSplash() as FragmentActivity
        val title = main.findViewById<TextView>(R.id.toolbar_title)
        // This name serves both as the row to tap in the picker and as the expected toolbar title.
        val hots = TranslationModel("热门", "Hots").name

        // The picker's list is laid out first so that its rows exist to be searched.
        pickerView().findViewById<RecyclerView>(R.id.category_rv).let { list ->
            layOut(list)
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.category_child_name)?.text == hots }
                .findViewById<View>(R.id.category_child_container).performClick()
        }
        TestSupport.settle()

        assertEquals(hots, title.text.toString())
        // Only the posts of the picked category remain, in feed order.
        assertEquals(listOf("post-04", "post-09", "post-15", "post-21"), feed())
        // The banners are narrowed to that category as well, leaving a single one.
        assertEquals(listOf("https://www.app.company.example/news/midsummer"), homeModel().postTops.value!!.map { it.content })

        pickerView().findViewById<View>(R.id.showall_btn).performClick()
        TestSupport.settle()

        assertEquals(main.getString(R.string.tab_all), title.text.toString())
        // Showing all brings back all twenty sample posts, post-01 to post-20.
        assertEquals((1..20).map { "post-%02d".format(it) }, feed())
    }

    @Test
    fun bannerOpensItsPageAShopOrAPostByItsType() {
        main = Start.launchFromSplash() as FragmentActivity

        // The banner type decides the target: banner 0 opens a web page, banner 1 a post and
        // banner 2 a shop.
        val page = clickBanner(0)
        assertEquals(Intent.ACTION_VIEW to "https://www.app.company.example/news/spring", page.action to page.dataString)
        val post = clickBanner(1)
        assertEquals(PostDetailActivity::class.java.name, post.component!!.className)
        assertEquals("post-03", post.getStringExtra(PostDetailActivity.PARAM_DOCUMENT_ID))
        val shop = clickBanner(2)
        assertEquals(MerchantProfileActivity::class.java.name, shop.component!!.className)
        assertEquals("m-lotus", shop.getStringExtra(MerchantProfileActivity.Param_Merchant_Id))

        // A new banner list redraws the header and leaves the post rows where they are.
        (list().adapter as PostAdapter).updateTopData(homeModel().postTops.value!!.take(1))
        assertEquals(1, header().findViewById<ViewPager>(R.id.post_header_container_rc).adapter!!.count)
        // The first post row still shows the first post's text after the header redraw.
        assertEquals(homeModel().postModels.value!![0].info, row("post-01").findViewById<TextView>(R.id.post_description).text.toString())
    }

    @Test
    fun likeAndReportWhileSignedOutOpenTheLogin() {
        main = Start.launchFromSplash() as FragmentActivity

        row("post-02").findViewById<View>(R.id.post_like_icon).performClick()
        TestSupport.settle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG))

        // The login dialog is removed so that the next lookup can only find a newly opened one.
        main.supportFragmentManager.beginTransaction().remove(main.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG)!!).commitNow()
        pickFromRowMenu("post-02", R.id.post_menu_opt_report)
        TestSupport.settle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG))
    }

    @Test
    fun likeSignedInIsStoredUnderTheUsersLikes() {
        // Signing in before the launch means the feed loads with a user present.
        val uid = TestSupport.signIn(TestSupport.ANNA)
        main = Start.launchFromSplash() as FragmentActivity

        row("post-02").findViewById<View>(R.id.post_like_icon).performClick()
        TestSupport.settle()

        // A like is stored as its own document under the user's likes, keyed by the post id.
        assertTrue(exists("users/$uid/likes/post-02"))
    }

    @Test
    fun rowCopiesTextOpensThePlaceAndSharesALink() {
        main = Start.launchFromSplash() as FragmentActivity
        // Index 1 of the feed is post-02, the row used below.
        val post = homeModel().postModels.value!![1]

        row("post-02").findViewById<View>(R.id.post_description).performLongClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(post.info, clipboard.primaryClip!!.getItemAt(0).text.toString())

        row("post-02").findViewById<View>(R.id.post_location).performClick()
        val place = shadowOf(main).nextStartedActivity
        assertEquals(PostLocationActivity::class.java.name, place.component!!.className)
        assertEquals(post.location!!.locationLat, place.getDoubleExtra(PostLocationActivity.PARAM_LAT, 0.0), 0.0)
        // The place intent carries the post's category, which is 1 for this post.
        assertEquals(1, place.getIntExtra(PostLocationActivity.PARAM_CATEGORY, -1))

        pickFromRowMenu("post-02", R.id.post_menu_opt_share)
        val chooser = shadowOf(main).nextStartedActivity
        // Share wraps a send intent in a chooser, and the link ends with the post id.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.app.sharehost.example/socialshare/post-02", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun ownerDeletesThePostItsUserCopyAndItsSearchEntry() {
        // The search index is reached over HTTP, so the servers start before anything reads
        // searchBaseUrl.
        TestSupport.startServers()
        val uid = TestSupport.signIn(TestSupport.ANNA)
        main = Start.launchFromSplash() as FragmentActivity
        val post = homeModel().postModels.value!![0]
        // The post must be indexed beforehand, or the final index check would prove nothing.
        assertTrue(searchIndexHolds("post-01"))
        try {
            pickFromRowMenu("post-01", R.id.post_menu_opt_delete)
            confirm()
            // The index entry goes away asynchronously, so the test settles up to 30 times while
            // the entry is still there.
            for (i in 1..30) if (searchIndexHolds("post-01")) TestSupport.settle() else break

            assertFalse(exists("posts/post-01"))
            assertFalse(exists("users/$uid/posts/post-01"))
            assertFalse(searchIndexHolds("post-01"))
            // The former second post is now the first row.
            assertEquals(homeModel().postModels.value!![1].info, Start.homeRows(main).first())
        } finally {
            // The entry is put back even when an assertion fails, so later tests still find
            // post-01 indexed.
            ElasticSearchClient.getInstance().putPost("post-01", post).execute() // the index outlives the test
        }
    }

    @Test
    fun ownerExpiresAndRevivesThePost() {
        TestSupport.signIn(TestSupport.ANNA)
        main = Start.launchFromSplash() as FragmentActivity

        pickFromRowMenu("post-01", R.id.post_menu_opt_expire)
        confirm()
        // The expired flag is read back from the stored document, not from the row.
        assertEquals(true, document("posts/post-01").toObject(PostModel::class.java)!!.isExpired)
        // The row shows the expired marker once the change is saved.
        assertEquals(View.VISIBLE, row("post-01").findViewById<View>(R.id.post_expired).visibility)

        pickFromRowMenu("post-01", R.id.post_menu_opt_unexpire)
        confirm()
        assertEquals(false, document("posts/post-01").toObject(PostModel::class.java)!!.isExpired)

        // A menu still open when the list reloads does nothing once its row has no place in the list.
        row("post-01").findViewById<View>(R.id.post_more).performClick()
        // The refresh happens while the row's menu is still open, before an item is picked.
        home().onRefresh()
        TestSupport.settle()
        TestSupport.pickFromPopup(R.id.post_menu_opt_expire)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun merchantPostShowsTheShopButtonThatOpensTheShop() {
        main = Start.launchFromSplash() as FragmentActivity

        // post-02 is not a shop post and hides the button; post-03 is a shop post and shows it.
        assertEquals(View.GONE, row("post-02").findViewById<View>(R.id.merchant_btn_layout).visibility)
        val shopButton = row("post-03").findViewById<View>(R.id.merchant_btn_layout)
        assertEquals(View.VISIBLE, shopButton.visibility)
        shopButton.performClick()

        val shop = shadowOf(main).nextStartedActivity
        assertEquals(MerchantOrderActivity::class.java.name, shop.component!!.className)
        assertEquals("m-lotus", shop.getStringExtra(MerchantOrderActivity.Param_Merchant_Id))
    }

    @Test
    fun mapEntryOpensTheMapOfTheSelectedCategory() {
        main = Start.launchFromSplash() as FragmentActivity
        // The category is set on the activity-wide view model directly, as a pick in the picker
        // would set it.
        ViewModelProviders.of(main).get(MainViewModel::class.java).currentHomeSelectedCategory.value = Category(index = 12)
        TestSupport.settle()

        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_map, 0)

        val map = shadowOf(main).nextStartedActivity
        assertEquals(PostMapActivity::class.java.name, map.component!!.className)
        // The default of -9 tells a missing extra apart from a real category 0.
        assertEquals(12, map.getIntExtra(PostMapActivity.PARAM_CATEGORY, -9))
    }

    @Test
    fun feedLeavesOutPostsOfUnknownCategoriesAndBlockedAuthors() {
        // Category 99 is none of the loaded categories, so post-01 should drop out.
        ref("posts/post-01").update(mapOf<String, Any>("category" to 99))
        // The block is stored before the launch, so the very first load already filters this
        // author.
        UserUtils.addUserToBlackList("380b02d05e5a59cb4b5a38e6ef5f") // Wei
        main = Start.launchFromSplash() as FragmentActivity

        // post-01 is gone by its category, and the blocked author's posts are gone as well.
        assertEquals(listOf("03", "04", "06", "08", "10", "11", "13", "15", "17", "19").map { "post-$it" }, feed())

        // With every author blocked, a refresh leaves no row shown.
        UserUtils.addUserToBlackList("e172ba721a3f8032fa889403dea0") // Anna
        UserUtils.addUserToBlackList("51a97b1d4e3a236e7ae413b9130d") // Lin
        // The refresh runs the load again with the filters now covering every author.
        home().onRefresh()
        TestSupport.settle()
        assertEquals(listOf<String>(), Start.homeRows(main))
    }

    @Test
    fun viewIsCountedOncePerDevice() {
        main = Start.launchFromSplash() as FragmentActivity
        val before = document("posts/post-01").getDouble("viewCount")!!

        repeat(2) {
            // Both calls report the same position; the second must not add another view.
            home().onStopMiddle(1) // the list stopped with the first post's row (after the header) in view
            TestSupport.settle()
        }

        // Two reports from one device raise the count by exactly one.
        assertEquals(before + 1, document("posts/post-01").getDouble("viewCount")!!, 0.0)
    }

    @Test
    fun newerPostShowsTheBubbleWhenTheFeedComesBack() {
        main = Start.launchFromSplash() as FragmentActivity
        // The new post is stamped now, in seconds, so it is newer than every sample post.
        ref("posts/post-new").set(mapOf("category" to 0, "info" to "new", "timestamp" to System.currentTimeMillis() / 1000.0))
        // The bubble is not shown just after the launch.
        assertTrue(homeModel().shouldShowNewPostBubble.value != true)

        // The user leaves the home screen and comes back.
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) {
            // Capping the fragment at STARTED pauses it, and lifting the cap to RESUMED resumes
            // it, as leaving the screen and coming back would.
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(home(), state).commitNow()
        }
        TestSupport.settle()

        assertEquals(true, homeModel().shouldShowNewPostBubble.value)
    }

    /**
     * single() throws unless exactly one HomeFragment is attached.
     */
    private fun home() = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()

    private fun homeModel() = ViewModelProviders.of(home()).get(HomeViewModel::class.java)

    /**
     * row() relies on this model order matching the adapter order.
     */
    private fun feed() = homeModel().postModels.value!!.map { it.id }

    private fun layOut(view: View) {
        // A spec of 0 is UNSPECIFIED with size 0; the 20000 px height then lets rows far down the
        // feed get views.
        view.measure(0, 0)
        view.layout(0, 0, 1080, 20000)
    }

    private fun list() = main.findViewById<View>(R.id.viewpager)
        .findViewById<RecyclerView>(R.id.base_content_recyclerview).also { layOut(it) }

    /**
     * The + 1 skips the header; an id missing from the feed gives -1 + 1 = 0, the header's
     * position.
     */
    private fun row(postId: String) = list().findViewHolderForAdapterPosition(feed().indexOf(postId) + 1)!!.itemView

    /** Taps the toolbar title and returns the view of the category picker it opens. */
    private fun pickerView(): View {
        main.findViewById<View>(R.id.toolbar_title).performClick()
        TestSupport.settle()
        // The picker fragment is found by a tag equal to its class name.
        return main.supportFragmentManager.findFragmentByTag(CategoryPickerDialogFragment::class.java.name)!!.requireView()
    }

    private fun header() = list().findViewHolderForAdapterPosition(0)!!.itemView

    private fun pickFromRowMenu(postId: String, itemId: Int) {
        row(postId).findViewById<View>(R.id.post_more).performClick()
        TestSupport.pickFromPopup(itemId)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
    }

    /** Turns the header's banner pager to banner [index], taps its page and returns the intent it starts. */
    private fun clickBanner(index: Int): Intent {
        val pager = header().findViewById<ViewPager>(R.id.post_header_container_rc)
        // Passing false skips the smooth scroll, so the page becomes current at once.
        pager.setCurrentItem(index, false)
        // ViewPager keeps neighbouring pages as children in no fixed order, so the page is matched
        // by its title, not by child index.
        val title = homeModel().postTops.value!![index].title?.name
        (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.post_header_title).text.toString() == title }.performClick()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * "users/u/likes/p" splits into (users, u) and (likes, p). The first pair starts from the
     * store, and each later pair nests under the document before it. A path with an odd number of
     * segments leaves a last chunk with no second item to destructure.
     */
    private fun ref(path: String) = path.split("/").chunked(2).fold(null as DocumentReference?) { doc, (c, id) ->
        (doc?.collection(c) ?: FirebaseFirestore.getInstance().collection(c)).document(id)
    }!!

    private fun document(path: String) = ref(path).get()
        .also { TestSupport.settle() }.result!!

    private fun exists(path: String) = document(path).exists()

    private fun searchIndexHolds(postId: String) =
        URL(RepositorySettings.searchBaseUrl + "posts/_search").readText().contains("\"_id\":\"$postId\"")
}
