/*
 * Runs the other-user profile screen end to end under Robolectric. It opens the profile from an
 * avatar in the home feed and checks the header and the post count. It then toggles a like,
 * reading the stored like document back after each tap, and uses the overflow menu once to report
 * and once to block. The same user's own profile is then checked on its saved tab. Each step
 * settles pending work before it reads any result, so the order of calls matters.
 */
package com.valvarix.android.view.menu

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.WEI_UID
import com.valvarix.android.view.menu.MenuFragmentTest.Companion.text
import com.valvarix.android.view.report.ReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job J12: another user's profile, opened from their avatar in the feed: like, unlike, report, block. */
@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun likeUnlikeReportAndBlockAnotherUser() {
        val me = TestSupport.signIn(TestSupport.ANNA)
        val main = Start.launchFromSplash()
        // Finds the post by its description prefix, so the test does not depend on where the post
        // sits in the feed.
        val weiPost = { row: View -> row.findViewById<TextView>(R.id.post_description)?.text?.startsWith("出租：Kista") == true }
        val feed = main.findViewById<View>(R.id.viewpager).findViewById<RecyclerView>(R.id.base_content_recyclerview)
        TestSupport.rows(feed).first(weiPost).findViewById<View>(R.id.post_userprofilephoto).performClick()
        val profile = TestSupport.open(shadowOf(main).nextStartedActivity)
        val view = profile.window.decorView
        assertEquals(listOf("张伟", "斯德哥尔摩的程序员"), listOf(view.text(R.id.profile_username), view.text(R.id.profile_userdes)))
        assertEquals(11, TestSupport.rows(view.findViewById(R.id.profile_posts)).size)

        // The like is stored as a document keyed by the signed-in uid under the liked user's
        // likedByUsers collection, so whether that document exists is the stored state.
        val liked = FirebaseFirestore.getInstance().collection("users").document(WEI_UID).collection("likedByUsers").document(me)
        val like = view.findViewById<View>(R.id.profile_liked_me)
        // Two taps in a row, each settled once for the write and once for the read: the first tap
        // must create the document and the second must remove it.
        val stored = (0..1).map {
            like.performClick()
            TestSupport.settle()
            liked.get().also { TestSupport.settle() }.result!!.exists()
        }
        assertEquals(listOf(true, false), stored)

        shadowOf(profile).clickMenuItem(R.id.action_blacklist_report)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        val report = shadowOf(profile).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals(WEI_UID, report.getStringExtra(ReportActivity.PARAM_REPORT_DOC_ID))

        // Before blocking, the feed that is already open still lists the post. After blocking,
        // only a fresh launch from the splash is checked, and it must leave the post out.
        assertTrue(Start.homeRows(main).any { it.startsWith("出租：Kista") })
        shadowOf(profile).clickMenuItem(R.id.action_blacklist_report)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertFalse(Start.homeRows(Start.launchFromSplash()).any { it.startsWith("出租：Kista") })

        // Her own profile on the saved tab keeps its two posts when one of her own posts changes.
        val own = TestSupport.open(Intent(profile, UserProfileActivity::class.java).putExtra(UserProfileActivity.Param_UserId, me))
        // Tab index 1 is the saved tab. Editing the first of her posts must leave its two rows in
        // place.
        own.findViewById<TabLayout>(R.id.profile_useroptions).getTabAt(1)!!.select()
        TestSupport.settle()
        val myPosts = FirebaseFirestore.getInstance().collection("users").document(me).collection("posts")
        val first = myPosts.get().also { TestSupport.settle() }.result!!.documents[0].id
        myPosts.document(first).update(mapOf<String, Any>("info" to "Edited"))
        TestSupport.settle()
        assertEquals(2, TestSupport.rows(own.findViewById(R.id.profile_posts)).size)
    }
}
