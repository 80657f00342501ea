/*
 * Robolectric tests of ReportActivity. launch opens the program from the splash screen, then
 * builds the activity named by the intent. fill types an email and a description and, unless click
 * is false, taps send, then settles. The first test checks that an invalid email is refused and
 * that a valid report is stored under reports/posts/reports/<post id> with a device prefix. The
 * second test checks the 1000-character counter and what happens past it.
 */
package com.valvarix.android.view.report

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.post.ReportModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.postdetail.PostDetailActivityTest.Companion.doc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Job L1: the report form's checks, message format and limit. */
@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun reportRefusesAnInvalidEmailThenStoresTheMessageAndCloses() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val report = launch(Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java)
            .putExtra(ReportActivity.PARAM_REPORT_DOC_ID, "post-02")
            .putExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE, "地址在哪里？"))
        // "anna@" has no domain, so an error dialog appears and no report document is written.
        fill(report, "anna@", "Spam link")
        assertEquals("请输入正确的Email", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(doc("reports/posts/reports/post-02"))

        fill(report, "anna@example.se", "Spam link")
        assertEquals(Activity.RESULT_OK, shadowOf(report).resultCode)
        assertTrue(report.isFinishing)
        val stored = doc("reports/posts/reports/post-02")!!.toObject(ReportModel::class.java)!!
        // The stored message is "[<version> (<code>)-Android-<release>-<manufacturer><model>]
        // <email>: <description>: <comment message> ". Manufacturer and model are joined with no
        // separator, and the message ends with a space.
        assertEquals("[${version(report)}-Android-${Build.VERSION.RELEASE}-${Build.MANUFACTURER}${Build.MODEL}] anna@example.se: Spam link: 地址在哪里？ ", stored.message)
        assertEquals(uid, stored.user?.id)
    }

    @Test
    fun reportCountsUpToItsLimitOfAThousand() {
        TestSupport.signIn(TestSupport.ANNA)
        // No comment message is passed here, only the post id.
        val report = launch(Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra(ReportActivity.PARAM_REPORT_DOC_ID, "post-02"))
        fill(report, "anna@example.se", "x".repeat(1000), click = false)
        // The counter shows length/1000, so exactly 1000 characters still reads "1000/1000".
        assertEquals("1000/1000", report.findViewById<TextView>(R.id.comment_desc_hint).text.toString())
        // One character more disables the send button and replaces the counter with
        // description_hint_error.
        fill(report, "anna@example.se", "x".repeat(1001), click = false)
        assertFalse(report.findViewById<View>(R.id.comment_create_btn).isEnabled)
        assertEquals(report.getString(R.string.description_hint_error), report.findViewById<TextView>(R.id.comment_desc_hint).text.toString())
        // a click on the over-long report leaves the button off, so no second click can send it
        report.findViewById<View>(R.id.comment_create_btn).performClick()
        assertFalse(report.findViewById<View>(R.id.comment_create_btn).isEnabled)
    }

    private fun launch(intent: Intent): Activity {
        Start.launchFromSplash() // caches the signed-in user
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        TestSupport.settle()
        return activity
    }

    private fun fill(form: Activity, email: String, text: String, click: Boolean = true) {
        form.findViewById<EditText>(R.id.comment_email).setText(email)
        form.findViewById<EditText>(R.id.comment_description).setText(text)
        // With click false, the test can read the live counter and button state without sending.
        if (click) form.findViewById<View>(R.id.comment_create_btn).performClick()
        TestSupport.settle()
    }

    /**
     * Builds "<version> (<code>)", the same text the stored report's prefix starts with.
     */
    private fun version(context: Activity) = GeneralUtils.getVersion(context) + " (" + GeneralUtils.getVersionCode(context) + ")"
}
