/*
 * Exercises the menu tab as a signed-in user. openMenu signs in by phone, starts from the splash,
 * taps tab 4 and returns the main activity with MenuFragment's view. Each test clicks a menu entry
 * and takes the intent main started from its Robolectric shadow. It builds that screen with
 * TestSupport.open, drives it, and where the menu reacts, feeds the result back with
 * receiveResult. The companion holds the helpers shared by these tests, including the text
 * extension that reads a TextView by id.
 */
package com.valvarix.android.view.menu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.user.FeedbackModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.MainActivity
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.menu.feedback.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs J0-J3 and J6-J11: the menu tab as a signed-in user reaches it from the start. */
@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun headerShowsTheUserAndTheMerchantBlockOnlyForMerchants() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        assertEquals("Anna Berg", menu.text(R.id.profile_username))
        assertEquals("Loves dumplings and long walks by the water.", menu.text(R.id.profile_userdes))
        // like_user_num_me is formatted with 1, the same single liker the liked-me test lists for
        // ANNA.
        assertEquals(main.getString(R.string.like_user_num_me, 1), menu.text(R.id.settings_mylikedmes_num))
        // ANNA's menu hides the merchant block; LIN's, opened below, shows it.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.settings_merchant_layout).visibility)
        menu.findViewById<View>(R.id.profile_userprofilephoto).performClick()
        TestSupport.settle()
        // Tapping the profile photo shows ImageDialogFragment under its TAG.
        assertNotNull(main.supportFragmentManager.findFragmentByTag(ImageDialogFragment.TAG))

        // reset runs between the two sign-ins, so the second openMenu starts the same way as the
        // first.
        TestSupport.reset()
        val (_, linMenu) = openMenu(TestSupport.LIN)
        assertEquals(View.VISIBLE, linMenu.findViewById<View>(R.id.settings_merchant_layout).visibility)
    }

    @Test
    fun editProfileSavesNameAndBio() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        menu.findViewById<View>(R.id.settings_edit_profile).performClick()
        // Edit profile is started for result, and the request is kept so its intent can be
        // answered below.
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = TestSupport.open(request.intent)
        settings.findViewById<EditText>(R.id.profile_username_edittext).setText("Anna B")
        settings.findViewById<EditText>(R.id.profile_description_edittext).setText("New bio")
        shadowOf(settings).clickMenuItem(R.id.action_save)
        TestSupport.settle()

        val user = storedUser(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(listOf("Anna B", "New bio"), listOf(user.name, user.bio))
        // Saving writes name and bio to users/{uid} and finishes the settings screen.
        assertTrue(settings.isFinishing)
        // The result passed back is RESULT_CANCELED with no data, yet the header is expected to
        // show the new name.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        TestSupport.settle()
        assertEquals("Anna B", menu.text(R.id.profile_username))
    }

    @Test
    fun myPostsSavedAndLikedListTheirPostsAndASavedOneOpensBookmarked() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        // The three entries are clicked in the order my posts, saved, liked, so lists[0], lists[1]
        // and lists[2] follow that order.
        val screens = listOf(R.id.settings_mypost, R.id.settings_mycollects, R.id.settings_mylikes).map { item ->
            menu.findViewById<View>(item).performClick()
            TestSupport.open(shadowOf(main).nextStartedActivity)
        }
        val lists = screens.map { screen ->
            TestSupport.rows(screen.findViewById(R.id.profile_posts)).map { it.text(R.id.preview_description).takeLast(12) }
        }
        assertEquals(12, lists[0].size)
        assertEquals("n Södermalm.", lists[0][0])
        assertEquals(listOf("s this week.", "in Göteborg."), lists[1])
        assertEquals(listOf("ta from May.", "rs are open."), lists[2])

        TestSupport.rows(screens[1].findViewById(R.id.profile_posts))[0].performClick()
        val detail = shadowOf(screens[1]).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, detail.component!!.className)
        // A post opened from the saved list carries PARAM_IS_BOOKMARKED as true.
        assertEquals(true, detail.getSerializableExtra(PostDetailActivity.PARAM_IS_BOOKMARKED))
    }

    @Test
    fun likedMeListsTheLikersAndATapOpensTheirProfile() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        menu.findViewById<View>(R.id.settings_mylikedmes).performClick()
        val likedMe = TestSupport.open(shadowOf(main).nextStartedActivity)
        val rows = TestSupport.rows(likedMe.findViewById(R.id.likedme_rv))
        assertEquals(listOf("张伟"), rows.map { it.text(R.id.likedme_username) })
        rows[0].performClick()
        val profile = shadowOf(likedMe).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The profile intent carries the liker's uid under Param_UserId.
        assertEquals(WEI_UID, profile.getStringExtra(UserProfileActivity.Param_UserId))

        // A new liker arrives; a tap on a row before the list is laid out again opens nothing.
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("likedByUsers").document("new-liker").set(mapOf("id" to "new-liker", "name" to "Lin"))
        val list = likedMe.findViewById<RecyclerView>(R.id.likedme_rv)
        // The new liker arrives asynchronously. The main looper is stepped one task at a time only
        // until the adapter counts 2, instead of settling everything.
        while (list.adapter!!.itemCount < 2) shadowOf(Looper.getMainLooper()).runOneTask()
        rows[0].performClick()
        // rows still holds the row view taken before the change, and a click on it now is expected
        // to start nothing.
        assertNull(shadowOf(likedMe).nextStartedActivity)
    }

    @Test
    fun merchantAdminAndStaticPagesOpenAsViewIntents() {
        val (main, menu) = openMenu(TestSupport.LIN)
        // LIN is a merchant, so the merchant entry is shown. Each click's intent is reduced to its
        // action and data string.
        val opened = listOf(R.id.settings_merchant, R.id.settings_about, R.id.settings_support, R.id.settings_tc).map {
            menu.findViewById<View>(it).performClick()
            shadowOf(main).nextStartedActivity.let { intent -> intent.action + " " + intent.dataString }
        }
        // Each expected entry is ACTION_VIEW followed by a page address, in the order the ids were
        // clicked.
        assertEquals(listOf(
            "https://merchants.company.example/?signInSuccessUrl=/merchant/m-lotus/info?mobileView",
            "https://www.company.example",
            "https://www.company.example/privacy-policy.html",
            "https://www.company.example/terms-and-conditions.html").map { Intent.ACTION_VIEW + " " + it }, opened)
    }

    @Test
    fun appInfoShowsVersionAndSignInMethod() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        menu.findViewById<View>(R.id.settings_appinfo).performClick()
        val info = TestSupport.open(shadowOf(main).nextStartedActivity)
        // The info screen is read through its window's decor view.
        assertEquals("1.0 (1)", info.window.decorView.text(R.id.appinfo_version))
        // The sign-in method reads "Phone" because openMenu signs in by phone.
        assertEquals("Phone", info.window.decorView.text(R.id.appinfo_login))
    }

    @Test
    fun englishChosenAndSavedRestartsMainInEnglishAndStaysSo() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        // The first tab's title starts in the default language, not "Home".
        assertEquals("首页", tabTitle(main, 0))
        menu.findViewById<View>(R.id.settings_language).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val language = TestSupport.open(request.intent)
        language.findViewById<View>(R.id.app_language_en).performClick()
        shadowOf(language).clickMenuItem(R.id.action_save)
        assertTrue(language.isFinishing)
        // The language screen's own result code is passed back; main is then expected to finish
        // and start again.
        shadowOf(main).receiveResult(request.intent, shadowOf(language).resultCode, null)

        assertTrue(main.isFinishing)
        // Both the restarted MainActivity and a fresh launch from the splash show "Home", so the
        // choice is kept beyond the running screen.
        assertEquals("Home", tabTitle(TestSupport.open(shadowOf(main).nextStartedActivity) as MainActivity, 0))
        assertEquals("Home", tabTitle(Start.launchFromSplash() as MainActivity, 0))
    }

    @Test
    fun feedbackIsStoredAndTheMenuThanks() {
        val (main, menu) = openMenu(TestSupport.ANNA)
        menu.findViewById<View>(R.id.settings_feedback).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val feedback = TestSupport.open(request.intent)
        feedback.findViewById<EditText>(R.id.comment_email).setText("anna@example.com")
        feedback.findViewById<EditText>(R.id.comment_description).setText("Great app")
        feedback.findViewById<View>(R.id.comment_create_btn).performClick()
        TestSupport.settle()

        assertTrue(feedback.isFinishing)
        val stored = FirebaseFirestore.getInstance().collection("users")
            .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("feedbacks").get()
        TestSupport.settle()
        // The stored text is "[version-device] email: text", built from the same version string
        // the info screen shows and GeneralUtils.getDeviceInfo().
        assertEquals(listOf("[1.0 (1)-${GeneralUtils.getDeviceInfo()}] anna@example.com: Great app"),
            stored.result!!.documents.map { it.toObject(FeedbackModel::class.java)!!.feedback })
        shadowOf(main).receiveResult(request.intent, shadowOf(feedback).resultCode, null)
        // Once the result returns, main shows a dialog with feedback_confirm_msg.
        assertEquals(main.getString(R.string.feedback_confirm_msg), dialogMessage())
    }

    @Test
    fun feedbackNeedsTextWithinItsLimitAndAValidEmail() {
        TestSupport.signIn(TestSupport.ANNA)
        val feedback = TestSupport.open(Intent(RuntimeEnvironment.getApplication(), FeedbackActivity::class.java))
        val page = feedback.window.decorView
        val send = page.findViewById<View>(R.id.comment_create_btn)
        page.findViewById<EditText>(R.id.comment_description).setText("x".repeat(501))
        // 501 characters is one past the 500 limit, so the hint turns into the error text and send
        // is off. Each side joins a string with a Boolean, so a single assert checks both.
        assertEquals(feedback.getString(R.string.feedback_hint_error) + false, page.text(R.id.comment_desc_hint) + send.isEnabled)
        page.findViewById<EditText>(R.id.comment_description).setText("Fine")
        page.findViewById<EditText>(R.id.comment_email).setText("anna@")
        // With "Fine" the hint counts 4/500 and send is on even though "anna@" is not a valid
        // email; the email is checked only on click.
        assertEquals("4/500" + true, page.text(R.id.comment_desc_hint) + send.isEnabled)
        send.performClick()
        TestSupport.settle()

        assertEquals("请输入正确的Email", dialogMessage())
        // The invalid email only brings up a dialog; the screen stays open.
        assertFalse(feedback.isFinishing)

        // with a valid email, a click on an over-long text leaves the button off
        page.findViewById<EditText>(R.id.comment_email).setText("anna@example.com")
        page.findViewById<EditText>(R.id.comment_description).setText("x".repeat(501))
        send.performClick()
        // Even with a valid email, over-long text keeps send disabled after the click.
        assertFalse(send.isEnabled)
    }

    @Test
    fun logoutSignsOutClearsTheCacheAndBadgesAndShowsHome() {
        // Two unread new orders are cached before launch, so the badge on tab 4 shows "2".
        CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 2)
        val (main, menu) = openMenu(TestSupport.ANNA)
        val badge = main.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.customView!!.findViewById<TextView>(R.id.tab_mush_num)
        assertEquals("2", badge.text.toString())
        menu.findViewById<View>(R.id.settings_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.settle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(CacheManager2.loadCache(UserModel::class.java))
        // After logout, readInteger finds no stored count and falls back to its default of 0.
        assertEquals(0, CacheManager2.readInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0))
        assertEquals(View.GONE, badge.visibility)
        // Logout returns the view pager to the home tab at index 0.
        assertEquals(0, main.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    companion object {
        /**
         * The liker's uid expected in the liked-me test, compared as it stands.
         */
        const val WEI_UID = "380b02d05e5a59cb4b5a38e6ef5f"

        /** Signs in, starts from the splash, taps tab 4; returns the main screen and the menu's view. */
        fun openMenu(phone: String): Pair<MainActivity, View> {
            TestSupport.signIn(phone)
            val main = Start.launchFromSplash() as MainActivity
            tapTab(main, 4)
            // Takes the first MenuFragment among main's fragments; requireView fails if its view
            // is not created.
            val menu = main.supportFragmentManager.fragments.first { it is MenuFragment }
            return main to menu.requireView()
        }

        fun tapTab(main: MainActivity, index: Int) {
            val strip = main.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
            // Tab views are children of the strip, the TabLayout's first child, and each is hit
            // with a single ACTION_UP touch event.
            strip.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            TestSupport.settle()
        }

        fun tabTitle(main: MainActivity, index: Int) =
            main.findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.customView!!.text(R.id.bottom_tab_title)

        fun dialogMessage() =
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

        fun storedUser(uid: String): UserModel {
            val task = FirebaseFirestore.getInstance().collection("users").document(uid).get()
            TestSupport.settle()
            // The two !! fail the test if the read gave no snapshot or the document does not
            // exist.
            return task.result!!.toObject(UserModel::class.java)!!
        }

        /**
         * This extension works on any View and returns the TextView's text with that id as a
         * String.
         */
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    }
}
