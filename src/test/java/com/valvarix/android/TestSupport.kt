package com.valvarix.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.server.StubServers
import java.net.ServerSocket
import java.time.Duration

/** Shared steps of the tests: a fresh store with the sample data, sign-in, letting the looper run. */
object TestSupport {
    /** The sample users of stubs/data/sample.json, by the phone number they sign in with. */
    const val ANNA = "+46700000001"
    const val WEI = "+46700000002"
    const val LIN = "+46700000003"

    /** Drops the store (the stand-in's one instance) and signs out, so the next use loads the file [data] names. */
    fun reset(data: String = "stubs/data/sample.json") {
        System.setProperty("stub.firestore.data", data)
        ReflectionHelpers.setStaticField(FirebaseFirestore::class.java, "instance", null)
        FirebaseAuth.getInstance().signOut()
    }

    /** Signs in as the sample user with this phone number; returns the uid. */
    fun signIn(phone: String): String {
        FirebaseAuth.getInstance().signInWithCustomToken("phone:$phone")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Starts the stand-in servers, on free ports of this test run's own (other runs may share the machine). */
    fun startServers() {
        for (key in listOf("search.base.url", "places.base.url", "swish.base.url")) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
            }
        }
        StubServers.start()
    }

    /** Lets the main looper run due and delayed work, and background work post back. */
    fun settle(time: Duration = Duration.ofSeconds(1)) = Start.settle(time)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks the item with this id from the popup menu shown last, as a tap on its row does. */
    fun pickFromPopup(itemId: Int) {
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(null, position, 0)
    }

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

/** Lets the looper run until [done] holds (an HTTP answer has come back), for at most thirty seconds (the first call in a sandbox loads OkHttp and Gson slowly). */
fun settleUntil(done: () -> Boolean) {
    repeat(150) { if (done()) return; TestSupport.settle(Duration.ofMillis(200)) }
    check(done()) { "no answer within thirty seconds" }
}
