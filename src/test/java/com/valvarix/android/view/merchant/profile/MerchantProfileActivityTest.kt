/*
 * Robolectric tests for the merchant profile screen, writing and listing reviews, and merchant
 * comments, all on merchant m-lotus. open signs in unless told not to, launches through the splash
 * so the merchant cache is filled, then builds the requested activity with the merchant id extra
 * and settles pending work. The helpers lay out a RecyclerView so view holders exist, gather every
 * TextView's text under a view so dialogs can be searched, and read the loaded reviews from the
 * screen's MerchantProfileViewModel. Each test then compares what the screens show with the
 * Firestore documents under merchants/m-lotus, read back through the result of completed tasks.
 */
package com.valvarix.android.view.merchant.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.view.comment.InputCommentActivity
import com.valvarix.android.view.merchant.MerchantOrderActivity
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.viewmodel.merchant.profile.MerchantProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs I1-I4: the merchant profile, writing a review, all reviews, merchant comments. */
@RunWith(RobolectricTestRunner::class)
class MerchantProfileActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * A getter, so each use calls FirebaseFirestore.getInstance again rather than keeping a
     * reference made before reset.
     */
    private val store get() = FirebaseFirestore.getInstance().collection("merchants").document("m-lotus")

    private fun open(activity: Class<out Activity>, signIn: Boolean = true): Activity {
        if (signIn) TestSupport.signIn(TestSupport.ANNA)
        Start.launchFromSplash() // fills the merchant cache, as the home screen does
        // The extra's key is written as a literal string here instead of using the activity's
        // constant.
        val intent = Intent(RuntimeEnvironment.getApplication(), activity).putExtra("Param_Merchant_Id", "m-lotus")
        return Robolectric.buildActivity(activity, intent).setup().get().also { TestSupport.settle() }
    }

    /**
     * measure(0, 0) passes an UNSPECIFIED spec, and the 20000 pixel tall layout then gives every
     * row room to be bound.
     */
    private fun laidOut(list: RecyclerView) = list.also { it.measure(0, 0); it.layout(0, 0, 1080, 20000) }

    /**
     * findViewHolderForAdapterPosition gives null for a position that has no laid-out holder; the
     * !! makes the test fail at that point.
     */
    private fun row(list: RecyclerView, position: Int) = laidOut(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Depth-first in child order; EditText and Button extend TextView, so field and button labels
     * are collected too.
     */
    private fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks the decor view of the most recent dialog, which reaches an AlertDialog's message and
     * its button labels.
     */
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Asking ViewModelProviders with the activity as owner gives back the same view model instance
     * the screen itself uses.
     */
    private fun reviews(profile: Activity) = ViewModelProviders.of(profile as androidx.fragment.app.FragmentActivity)
        .get(MerchantProfileViewModel::class.java).merchantReviews.value!!

    @Test
    fun profileShowsTheMerchantItsReviewsAndCommentsAndCountsTheView() {
        val profile = open(MerchantProfileActivity::class.java, signIn = false)
        val list = profile.findViewById<RecyclerView>(R.id.merchant_profile_rv)
        // Row 0 is the header, row 1 holds the review strip, and rows 2 and up are comments.
        val header = row(list, 0)
        assertEquals("Lotus Asian Market", header.findViewById<TextView>(R.id.merchant_username).text.toString())
        assertEquals("4.5", header.findViewById<TextView>(R.id.merchant_avg_rate).text.toString())
        assertEquals(3, laidOut(row(list, 1).findViewById(R.id.merchant_userreview_rv)).adapter!!.itemCount)
        assertEquals(listOf("周日休息 Closed on Sundays.", "周日开门吗？ Open on Sundays?"),
            (2..3).map { row(list, it).findViewById<TextView>(R.id.comment_line).text.toString() })
        TestSupport.settle()
        // Opening the profile has bumped viewCount; the settle lets that Firestore write finish
        // before the read.
        assertEquals(129.0, store.get().result!!.getDouble("viewCount")!!, 0.0)

        header.findViewById<View>(R.id.merchant_order_btn_layout).performClick()
        val order = shadowOf(profile).nextStartedActivity
        assertEquals(MerchantOrderActivity::class.java.name, order.component!!.className)
        assertEquals("m-lotus", order.getStringExtra(MerchantOrderActivity.Param_Merchant_Id))

        shadowOf(profile).clickMenuItem(R.id.action_share)
        // Sharing goes through a chooser, so the actual share intent is nested under EXTRA_INTENT.
        val share = shadowOf(profile).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/m-lotus"))
        profile.findViewById<View>(R.id.action_contact).performClick()
        // The contact dialog must show the merchant's phone number among its texts.
        assertTrue(dialogTexts().contains("+46701234567"))
    }

    @Test
    fun reviewNeedsARatingIsAddedFirstAndOnlyOncePerDevice() {
        val profile = open(MerchantProfileActivity::class.java)
        profile.findViewById<View>(R.id.review_create_btn).performClick()
        TestSupport.settle()
        val dialog = (profile as androidx.fragment.app.FragmentActivity).supportFragmentManager
            .findFragmentByTag(MerchantReviewDialogFragment.TAG)!!.requireView()
        dialog.findViewById<TextView>(R.id.review_input).text = "Good dumplings"
        dialog.findViewById<View>(R.id.send_btn).performClick() // no rating yet
        TestSupport.settle()
        // Sending without a rating shows the rating alert, and the review count stays at the three
        // seeded reviews.
        assertTrue(dialogTexts().contains(profile.getString(R.string.alert_set_rating_merchant)))
        assertEquals(3, store.collection("reviews").get().result!!.size())

        dialog.findViewById<AppCompatRatingBar>(R.id.rate).rating = 4f
        dialog.findViewById<View>(R.id.send_btn).performClick()
        TestSupport.settle()
        // single() fails if there are zero or several matching reviews, so this also proves there
        // was exactly one write.
        val stored = store.collection("reviews").whereEqualTo("reviewText", "Good dumplings").get().result!!.documents.single()
        assertEquals(4.0, stored.getDouble("rating")!!, 0.0)
        // The new review sits at index 0 of the view model's list, ahead of the older ones.
        assertEquals("Good dumplings", reviews(profile)[0].reviewText)

        profile.findViewById<View>(R.id.review_create_btn).performClick() // a second review is refused
        TestSupport.settle()
        assertTrue(dialogTexts().contains(profile.getString(R.string.too_many_reviews_msg)))
        // The count of four proves the refused second attempt wrote nothing.
        assertEquals(4, store.collection("reviews").get().result!!.size())
    }

    @Test
    fun allReviewsComeTwentyAPageWithOneThumbUpAndOwnReviewDeletable() {
        // A time 40 days ago in epoch seconds; each added review is one more minute older, so they
        // sort after the three seeded ones.
        val old = System.currentTimeMillis() / 1000 - 40 * 86400
        (1..22).forEach { store.collection("reviews").add(mapOf("reviewText" to "old $it", "rating" to 3.0,
            "timestamp" to (old - it * 60).toDouble(), "user" to mapOf("id" to "x$it", "name" to "U$it"))) }
        // Marks r3 as written by this device, so only its row should offer delete.
        MerchantHelper.addUserReview("m-lotus", "r3") // this device wrote r3
        val screen = open(MerchantReviewsActivity::class.java) as androidx.fragment.app.FragmentActivity
        val fragment = screen.supportFragmentManager.findFragmentByTag("MerchantReviewListFragment") as MerchantReviewListFragment
        val list = fragment.contentRecyclerView
        assertEquals(20, laidOut(list).adapter!!.itemCount)
        fragment.onLoadMore()
        TestSupport.settle()
        assertEquals(25, laidOut(list).adapter!!.itemCount)

        // Two taps on r1's thumb-up; the stored count must rise by only one, so the second tap
        // adds nothing.
        repeat(2) { row(list, 0).findViewById<View>(R.id.thumbup).performClick(); TestSupport.settle() }
        assertEquals(3.0, store.collection("reviews").document("r1").get().result!!.getDouble("thumbUpCount")!!, 0.0)

        // Rows 0 to 2 are r1 to r3, and only r3, this device's review, shows delete.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { row(list, it).findViewById<View>(R.id.delete).visibility })
        row(list, 2).findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertEquals(false, store.collection("reviews").document("r3").get().result!!.exists())
        // the review that moved up into r3's place takes its thumb-up in its own row
        row(list, 2).findViewById<View>(R.id.thumbup).performClick()
        TestSupport.settle()
        // The label reads 1 after one tap, so the thumb-up was counted on the moved-up review
        // itself and not on the deleted r3.
        assertEquals("1", row(list, 2).findViewById<TextView>(R.id.thumbup).text.toString())
    }

    @Test
    fun commentIsAddedAndShownThenRepliedDeletedAndReported() {
        val profile = open(MerchantProfileActivity::class.java)
        profile.findViewById<View>(R.id.comment_create_btn).performClick()
        // The comment button starts InputCommentActivity for a result; the recorded intent carries
        // the collection path.
        val input = shadowOf(profile).nextStartedActivityForResult.intent
        assertEquals("merchants", input.getStringExtra(InputCommentActivity.PARAM_COLLECTION_PATH_ID))
        val writer = Robolectric.buildActivity(InputCommentActivity::class.java, input).setup().get()
        TestSupport.settle()
        // With an empty description the send button stays disabled, so this click does nothing.
        writer.findViewById<View>(R.id.comment_create_btn).performClick() // no text yet: stays off
        assertFalse(writer.findViewById<View>(R.id.comment_create_btn).isEnabled)
        writer.findViewById<TextView>(R.id.comment_description).text = "Do you sell dumpling wrappers?"
        writer.findViewById<View>(R.id.comment_create_btn).performClick()
        TestSupport.settle()
        // A successful send finishes the writer and stores exactly one comment with this message.
        assertTrue(writer.isFinishing)
        assertEquals(1, store.collection("comments").whereEqualTo("message", "Do you sell dumpling wrappers?").get().result!!.size())

        // Returning RESULT_OK makes the profile reload its comments, and the newest one appears at
        // row 2, the first comment row.
        shadowOf(profile).receiveResult(input, Activity.RESULT_OK, null)
        TestSupport.settle()
        val list = profile.findViewById<RecyclerView>(R.id.merchant_profile_rv)
        val newest = row(list, 2)
        assertEquals("Do you sell dumpling wrappers?", newest.findViewById<TextView>(R.id.comment_line).text.toString())

        // Opens a comment row's overflow popup, finds its ListView (the content view itself or its
        // first child), picks the entry by menu item id rather than position, and clicks it.
        fun menu(position: Int, item: Int) {
            row(list, position).findViewById<View>(R.id.comment_menu).performClick()
            TestSupport.idle()
            val items = shadowOf(profile.application).latestPopupWindow.contentView.let { content ->
                content as? android.widget.ListView ?: (content as ViewGroup).getChildAt(0) as android.widget.ListView }
            val at = (0 until items.adapter.count).single { (items.adapter.getItem(it) as android.view.MenuItem).itemId == item }
            items.performItemClick(null, at, 0)
            TestSupport.idle()
        }
        // Row 3 now holds the seeded answer; the reply request must carry that writer's name.
        menu(3, R.id.comment_menu_opt1) // reply to Lin's answer
        assertEquals("陈琳", shadowOf(profile).nextStartedActivityForResult.intent.getStringExtra(InputCommentActivity.PARAM_TOUSERNAME))
        menu(3, R.id.comment_menu_report)
        val report = shadowOf(profile).nextStartedActivityForResult.intent
        assertEquals("m-lotus", report.getStringExtra(ReportActivity.PARAM_REPORT_DOC_ID))
        assertEquals("周日休息 Closed on Sundays.", report.getStringExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE))
        // Row 2 is the comment just written, so it offers delete.
        menu(2, R.id.comment_menu_opt3) // delete own
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        // Two seeded comments plus the new one make three, and deleting one leaves two.
        assertEquals(2, store.collection("comments").get().result!!.size())
        // Header, review strip and the two remaining comments make four rows.
        assertEquals(4, laidOut(list).adapter!!.itemCount)
    }
}
