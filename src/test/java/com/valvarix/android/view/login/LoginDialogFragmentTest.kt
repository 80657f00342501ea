/*
 * Checks the sign-in flow that a gated bottom tab starts when no one is signed in. Tapping tab 2
 * shows LoginDialogFragment, and a provider button there starts a sign-in activity for result. The
 * test plays that screen as StubSignInActivity and hands its result back to main. nameAfterSignIn
 * then reads users/{uid} for the current Firebase user and returns its name, showing how each
 * provider names a new user and that an existing name is kept. The main field is assigned in
 * nameAfterSignIn and used by tapCreatePostTab, so nameAfterSignIn must run first.
 */
package com.valvarix.android.view.login

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.firebase.ui.auth.StubSignInActivity
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.view.post.CreatePostActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job M1: signed out, a gated tab opens the login dialog; a phone sign-in creates users/{uid} once and counts at once. */
@RunWith(RobolectricTestRunner::class)
class LoginDialogFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun phoneSignInCreatesANewUserNamedByTheNumberWhoseNextGatedTapGoesThrough() {
        assertEquals("+46701234567", nameAfterSignIn("+46701234567"))

        tapCreatePostTab()
        // Once signed in, the same tab starts CreatePostActivity for result instead of showing the
        // dialog.
        assertEquals(CreatePostActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun signInKeepsAnExistingUsersName() {
        assertEquals("Anna Berg", nameAfterSignIn(TestSupport.ANNA))
    }

    @Test
    fun googleSignInNamesANewUserByTheEmailAndFacebookByTheProvidersName() {
        assertEquals("lee@example.com", nameAfterSignIn("lee@example.com", R.id.login_google_btn, "google.com"))
        // reset runs between the two sign-ins so the Facebook one also meets no stored user.
        TestSupport.reset()
        assertEquals("Lee Chan", nameAfterSignIn("Lee Chan", R.id.login_facebook_btn, "facebook.com"))
    }

    /** Taps the create-post tab, signs in through the dialog's [button] and returns the stored user's name. */
    private fun nameAfterSignIn(phone: String, button: Int = R.id.login_phone_btn, provider: String = "phone"): String? {
        main = Start.launchFromSplash() as FragmentActivity
        tapCreatePostTab()
        val dialog = main.supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) as LoginDialogFragment
        // The button only makes main start the sign-in activity; the request is read back from
        // main's shadow next.
        dialog.requireView().findViewById<android.view.View>(button).performClick()

        val request = shadowOf(main).nextStartedActivityForResult
        // The sign-in screen is built by hand from a copy of the requested intent, because
        // Robolectric records the start but does not open it.
        val screen = Robolectric.buildActivity(StubSignInActivity::class.java, Intent(request.intent)).setup().get()
        // Views are found by tag: "identity" takes the number, email or name, and the provider tag
        // picks which button completes the sign-in.
        screen.window.decorView.findViewWithTag<EditText>("identity").setText(phone)
        screen.window.decorView.findViewWithTag<android.view.View>(provider).performClick()
        // The screen's result intent is delivered to main with the original request intent, so it
        // reaches the handler that made the request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        TestSupport.settle()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        // get() is asynchronous, so result is read only after settle.
        TestSupport.settle()
        // toObject gives null for a document that does not exist, so a user that was never created
        // returns null here.
        return user.result!!.toObject(UserModel::class.java)?.name
    }

    private lateinit var main: FragmentActivity

    private fun tapCreatePostTab() {
        val tabStrip = main.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
        // Tab views are children of the TabLayout's first child, the strip. Index 2 is hit with a
        // single ACTION_UP touch event at 0,0.
        tabStrip.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        TestSupport.settle()
    }
}
