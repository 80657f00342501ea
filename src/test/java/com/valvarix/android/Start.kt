package com.valvarix.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.tabs.TabLayout
import com.valvarix.android.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import java.time.Duration

/**
 * The program's start, with Robolectric as its host (the README's start command): launches the
 * manifest's launcher activity as Android does, over the sample data of stubs/, lets the splash's
 * timers run, follows the activity that the splash starts and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        StubServers.start()
        try {
            val main = launchFromSplash()
            println("Screen: " + main.javaClass.simpleName)
            println("Toolbar title: " + main.findViewById<TextView>(R.id.toolbar_title).text)
            val tabs = main.findViewById<TabLayout>(R.id.tabs)
            println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { i ->
                tabs.getTabAt(i)?.customView?.findViewById<TextView>(R.id.bottom_tab_title)?.text ?: ""
            })
            println("Home feed:")
            homeRows(main).take(5).forEach { println("  - $it") }
        } finally {
            StubServers.stop()
        }
    }

    companion object {
        /** Launches the launcher activity, runs the splash's timers and starts what it starts. */
        fun launchFromSplash(): Activity {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val splashClass = Class.forName(launch.component!!.className) as Class<Activity>
            val splash = Robolectric.buildActivity(splashClass, launch).setup().get()
            settle(Duration.ofSeconds(6))
            val next: Intent = shadowOf(splash).nextStartedActivity
                ?: error("the splash started nothing")
            @Suppress("UNCHECKED_CAST")
            val nextClass = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(nextClass, next).setup().get()
            settle(Duration.ofSeconds(2))
            return activity
        }

        /** Lets the main looper run its due and delayed work, and background work post back. */
        fun settle(time: Duration) {
            val looper = shadowOf(Looper.getMainLooper())
            val step = Duration.ofMillis(100)
            var passed = Duration.ZERO
            while (passed < time) {
                Thread.sleep(10)
                looper.idleFor(step)
                passed += step
            }
            looper.idle()
        }

        /** The text of each post row the home feed shows. */
        fun homeRows(main: Activity): List<String> {
            main as MainActivity
            val list = main.findViewById<android.view.View>(R.id.viewpager)
                .findViewById<RecyclerView>(R.id.base_content_recyclerview)
            list.measure(0, 0)
            list.layout(0, 0, 1080, 20000)
            return (0 until list.childCount).mapNotNull { i ->
                list.getChildAt(i).findViewById<TextView>(R.id.post_description)?.text?.toString()
            }
        }
    }
}
