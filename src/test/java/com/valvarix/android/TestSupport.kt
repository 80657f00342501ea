package com.valvarix.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the tests: a fresh store with the sample data, sign-in, letting the looper run. */
object TestSupport {
    /** The sample users of stubs/data/sample.json, by the phone number they sign in with. */
    const val ANNA = "+46700000001"
    const val WEI = "+46700000002"
    const val LIN = "+46700000003"

    /** Drops the store's state and signs out, so the next use loads the file [data] names. */
    fun reset(data: String = "stubs/data/sample.json") {
        System.setProperty("stub.firestore.data", data)
        FirebaseFirestore.getInstance().terminate()
        FirebaseAuth.getInstance().signOut()
    }

    /** Signs in as the sample user with this phone number; returns the uid. */
    fun signIn(phone: String): String {
        val task = FirebaseAuth.getInstance().signInWithCustomToken("phone:$phone")
        return task.result!!.user!!.uid
    }

    /** Lets the main looper run due and delayed work, and background work post back. */
    fun settle(time: Duration = Duration.ofSeconds(1)) = Start.settle(time)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity that [intent] names, as the system does for a started intent, and lets it load. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /** Lays out [list] on a tall screen and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
