/*
 * Robolectric tests of PostDetailActivity over the sample posts. Each test opens a post through
 * open, which launches the program from the splash screen and settles, then drives the screen as a
 * user would: clicks on rows, the toolbar menu, popup menus and dialogs. Row 0 of post_detail_rv
 * is the post header and the rows after it are comments. Effects are checked in the stored
 * documents through doc, or in PostDetailViewModel's comments list. ReportActivityTest imports doc
 * from the companion object.
 */
package com.valvarix.android.view.postdetail

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.view.login.LoginDialogFragment
import com.valvarix.android.view.post.CreatePostActivity
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.viewmodel.postdetail.PostDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Jobs C1-C5 and the image viewer: the post detail as a user reaches it, over the sample data. */
@RunWith(RobolectricTestRunner::class)
class PostDetailActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun detailShowsThePostAndItsCommentsNewestFirst() {
        val detail = open("post-01")
        val list = rows(detail)
        // Child 0 is the header, because rows() has just laid the list out from its top.
        val header = list.getChildAt(0)
        assertEquals("周末在南岛发现一家很棒的兰州拉面，推荐！ Great hand-pulled noodles on Södermalm.", text(header, R.id.post_description))
        assertEquals("美食", text(header, R.id.post_category)) // the app's default language is Chinese
        assertEquals("Drottninggatan 53, Stockholm", text(header, R.id.post_location))
        // The timestamp text ends with the view count (116 for post-01), formatted through the
        // post_viewed string.
        assertTrue(text(header, R.id.post_ts).endsWith(detail.getString(R.string.post_viewed, 116)))
        // The like and comment counts are the texts of the icons themselves. Here that is 1 like
        // and 3 comments, matching the three comment rows checked next.
        assertEquals(listOf("1", "3"), listOf(text(header, R.id.post_like_icon), text(header, R.id.post_message_icon)))
        // Every child after the header is a comment row, so (1 until childCount) yields the three
        // comment lines in display order.
        assertEquals(listOf("周末一起去吧 Let's go this weekend.", "地址在哪里？ Where exactly is it?", "太好了，谢谢分享！ Thanks for sharing!"),
            (1 until list.childCount).map { text(list.getChildAt(it), R.id.comment_line) })
        // The header pager holds two images, the same two the image viewer pages through in
        // tappingAHeaderImageOpensTheViewerPagedAtIt.
        assertEquals(2, detail.findViewById<ViewPager>(R.id.detail_image_vp).adapter!!.count)
    }

    @Test
    fun removedPostShowsTheRemovedDialogAndCloses() {
        val detail = open("post-gone")
        // For post-gone, open returns with an AlertDialog showing post_has_been_removed. Its
        // positive button must finish the activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(detail.getString(R.string.post_has_been_removed), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun likeAndBookmarkAskForSignInFirstThenAreStoredUnderTheUser() {
        var detail = open("post-02")
        // Both icons are tried while signed out, and each click must show a LoginDialogFragment
        // under its TAG. Dismissing it before the next icon makes sure the second lookup finds the
        // bookmark's dialog, not the like's.
        for (icon in listOf(R.id.post_like_icon, R.id.post_bookmark_icon)) {
            rows(detail).getChildAt(0).findViewById<View>(icon).performClick()
            TestSupport.settle()
            val login = detail.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) as LoginDialogFragment?
            assertNotNull(login)
            login!!.dismiss()
            TestSupport.settle()
        }

        // signIn returns the user id that the likes and bookmarks paths below are keyed by.
        val uid = TestSupport.signIn(TestSupport.ANNA)
        // A new activity is built after sign-in, so the screen reads the signed-in user from
        // launchFromSplash.
        detail = open("post-02")
        rows(detail).getChildAt(0).findViewById<View>(R.id.post_like_icon).performClick()
        rows(detail).getChildAt(0).findViewById<View>(R.id.post_bookmark_icon).performClick()
        TestSupport.settle()
        // After the like, the like icon reads 1. The like and the bookmark are each stored as a
        // document named after the post under users/<uid>/likes and users/<uid>/bookmarks.
        assertEquals("1", text(rows(detail).getChildAt(0), R.id.post_like_icon))
        assertNotNull(doc("users/$uid/likes/post-02"))
        assertNotNull(doc("users/$uid/bookmarks/post-02"))
    }

    @Test
    fun commentMenuRepliesDeletesOwnCommentAndReports() {
        TestSupport.signIn(TestSupport.ANNA)
        val detail = open("post-02") // row 1: Lin's comment (newest), row 2: Anna's own
        rows(detail).getChildAt(1).findViewById<View>(R.id.comment_menu).performClick()
        // On another user's comment the popup offers only comment and report, with no delete.
        assertEquals(listOf(detail.getString(R.string.comment), detail.getString(R.string.report)), popupItems())
        pickFromPopup(detail.getString(R.string.comment))
        // Picking comment fills the input box with "@", the commenter's name and a trailing space,
        // ready for a reply.
        assertEquals("@陈琳 ", detail.findViewById<EditText>(R.id.inputbox_edittext_msg).text.toString())

        rows(detail).getChildAt(1).findViewById<View>(R.id.comment_menu).performClick()
        pickFromPopup(detail.getString(R.string.report))
        // The report carries the post id and the comment's message text, not a comment id.
        val report = shadowOf(detail).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals("post-02", report.getStringExtra(ReportActivity.PARAM_REPORT_DOC_ID))
        assertEquals("周末一起去吧 Let's go this weekend.", report.getStringExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE))

        // Row 2 is the signed-in user's own comment, so its popup offers delete. The delete waits
        // for the confirmation dialog before removing posts/post-02/comments/c1.
        rows(detail).getChildAt(2).findViewById<View>(R.id.comment_menu).performClick()
        pickFromPopup(detail.getString(R.string.delete))
        confirm()
        TestSupport.settle()
        assertNull(doc("posts/post-02/comments/c1"))
        // The view model's list drops c1 as well, leaving c2 as its only comment.
        assertEquals(listOf("c2"), ViewModelProviders.of(detail).get(PostDetailViewModel::class.java).comments.value!!.map { it.id })
    }

    @Test
    fun ownerMenuEditsExpiresAndDeletes() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val detail = open("post-04")
        val menu = detail.findViewById<Toolbar>(R.id.toolbar).menu
        // For the owner the menu also holds hidden items, such as unexpire used below, so only the
        // visible ones are compared.
        assertEquals(listOf(R.id.post_menu_opt_edit, R.id.post_menu_opt_share, R.id.post_menu_opt_expire, R.id.post_menu_opt_delete),
            (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })

        // performIdentifierAction with flags 0 runs the item as if it were tapped.
        menu.performIdentifierAction(R.id.post_menu_opt_edit, 0)
        val edit = shadowOf(detail).nextStartedActivity
        assertEquals(CreatePostActivity::class.java.name, edit.component!!.className)
        assertEquals("post-04", edit.getStringExtra(CreatePostActivity.Param_Edit_Post_Id))

        // Expire and unexpire each ask for confirmation. The stored PostModel.isExpired goes from
        // true back to false.
        menu.performIdentifierAction(R.id.post_menu_opt_expire, 0)
        confirm()
        TestSupport.settle()
        assertEquals(true, doc("posts/post-04")!!.toObject(PostModel::class.java)!!.isExpired)
        // The menu is read from the toolbar again after the expiry, and unexpire must now be
        // visible in it.
        val menu2 = detail.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu2.findItem(R.id.post_menu_opt_unexpire).isVisible)
        menu2.performIdentifierAction(R.id.post_menu_opt_unexpire, 0)
        confirm()
        TestSupport.settle()
        assertEquals(false, doc("posts/post-04")!!.toObject(PostModel::class.java)!!.isExpired)

        menu2.performIdentifierAction(R.id.post_menu_opt_delete, 0)
        confirm()
        TestSupport.settle()
        // Deleting sets RESULT_DELETE, finishes the screen, and removes both posts/post-04 and the
        // owner's copy under users/<uid>/posts.
        assertEquals(PostDetailActivity.RESULT_DELETE, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
        assertNull(doc("posts/post-04"))
        assertNull(doc("users/$uid/posts/post-04"))
    }

    @Test
    fun othersMenuOnlySharesAndReports() {
        TestSupport.signIn(TestSupport.ANNA)
        val detail = open("post-02")
        val menu = detail.findViewById<Toolbar>(R.id.toolbar).menu
        // Here every item is compared, hidden or not, so the owner's items must be absent from the
        // menu, not merely hidden.
        assertEquals(listOf(R.id.post_menu_opt_share, R.id.post_menu_opt_report), (0 until menu.size()).map { menu.getItem(it).itemId })
        menu.performIdentifierAction(R.id.post_menu_opt_share, 0)
        // Share starts a chooser. Intent.createChooser puts the share intent under EXTRA_INTENT,
        // and its text ends with the post id.
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/post-02"))
        menu.performIdentifierAction(R.id.post_menu_opt_report, 0)
        assertEquals("post-02", shadowOf(detail).nextStartedActivity.getStringExtra(ReportActivity.PARAM_REPORT_DOC_ID))
    }

    @Test
    fun tappingAHeaderImageOpensTheViewerPagedAtIt() {
        val detail = open("post-01")
        val pager = detail.findViewById<ViewPager>(R.id.detail_image_vp)
        // Both measure specs are 0, which means UNSPECIFIED. The layout to 1080×800 makes the
        // pager create its page views.
        pager.measure(0, 0)
        pager.layout(0, 0, 1080, 800)
        // Child 0 is the first image page, so the viewer must open at page 0 of the same two
        // images.
        pager.getChildAt(0).performClick()
        TestSupport.settle()
        val viewer = detail.supportFragmentManager.findFragmentByTag(ImageDialogFragment.TAG) as ImageDialogFragment
        val pages = viewer.requireView().findViewById<ViewPager>(R.id.dialog_image_vp)
        assertEquals(2, pages.adapter!!.count)
        assertEquals(0, pages.currentItem)
    }

    @Test
    fun sentCommentIsStoredAndListedNewestFirst() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val detail = open("post-01")

        detail.findViewById<EditText>(R.id.inputbox_edittext_msg).setText("Which line goes there?")
        detail.findViewById<View>(R.id.inputbox_btn_send).performClick()
        TestSupport.settle()

        // The sent comment must come first, ahead of the newest sample comment, and the total
        // grows from 3 to 4.
        val comments = ViewModelProviders.of(detail).get(PostDetailViewModel::class.java).comments.value!!
        assertEquals(listOf("Which line goes there?", "周末一起去吧 Let's go this weekend."),
            comments.take(2).map { it.message })
        assertEquals(4, comments.size)
        val stored = FirebaseFirestore.getInstance().collection("posts").document("post-01")
            .collection("comments").whereEqualTo("message", "Which line goes there?").get()
        TestSupport.settle()
        // Exactly one stored comment has that message, and its user reference id is the signed-in
        // uid.
        assertEquals(listOf(uid), stored.result!!.documents.map { it.toObject(Comment::class.java)!!.user?.id })
    }

    companion object {
        /** Starts the program (it caches the categories and the signed-in user), then the detail of [postId]. */
        fun open(postId: String): PostDetailActivity {
            Start.launchFromSplash()
            val intent = Intent(RuntimeEnvironment.getApplication(), PostDetailActivity::class.java)
                .putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postId)
            // setup() takes the activity through create, start and resume so its views and menu
            // exist.
            val detail = Robolectric.buildActivity(PostDetailActivity::class.java, intent).setup().get()
            TestSupport.settle()
            return detail
        }

        fun rows(detail: Activity): RecyclerView {
            val list = detail.findViewById<RecyclerView>(R.id.post_detail_rv)
            // A 20000 px tall layout lets RecyclerView bind every row of the detail, since it only
            // creates children inside its bounds.
            list.measure(0, 0)
            list.layout(0, 0, 1080, 20000)
            return list
        }

        /** Taps the positive button of the dialog shown last. */
        fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

        /** The document at [path], or null when it is absent. */
        fun doc(path: String): DocumentSnapshot? {
            // The segments alternate collection and document. For example,
            // "users/u1/likes/post-02" gives collection users, document u1, collection likes,
            // document post-02. An odd segment count makes parts[i + 1] throw.
            val parts = path.split("/")
            var ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
            for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
            // The result is read at once, without settle, so this expects get() to return a
            // completed task. A missing document becomes null.
            return ref.get().result!!.takeIf { it.exists() }
        }

        /** The list of the popup menu shown last. */
        private fun popupList(): ListView {
            // Popup menus live in their own windows, outside the activity's view tree.
            // WindowManagerGlobal's private mViews list holds the root view of each window, newest
            // last, so the reversed search finds the latest popup's ListView first.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = ReflectionHelpers.getField<List<View>>(global, "mViews")
            return views.reversed().firstNotNullOf { findList(it) }
        }

        /**
         * Depth-first search that returns the first ListView found, or null if the tree has none.
         */
        private fun findList(v: View): ListView? = when (v) {
            is ListView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findList(v.getChildAt(it)) }
            else -> null
        }

        fun popupItems(): List<String> {
            val list = popupList()
            return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        }

        fun pickFromPopup(title: String) {
            val list = popupList()
            // first throws NoSuchElementException when no item's title equals title. The click
            // then goes to that position with a null view.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
            list.performItemClick(null, position, list.adapter.getItemId(position))
            TestSupport.settle()
        }
    }
}
