/*
 * Sends app events to Firebase Analytics, adding device and app fields to each event's own
 * parameters. LogEvent builds a new Bundle on every call: it writes the shared fields first and
 * then copies the event's params, so an event key such as "timestamp" would replace the shared
 * value. The private helpers read the app's package info and fall back to "Unknown Version" or 0
 * if the lookup fails. A null context logs nothing.
 */
package com.valvarix.android.util.tracking

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object GATrackerHelper {

    const val PLATFORM = "Android"

    fun LogEvent(context: Context?, event: TrackingEvent) {
        context?.let {
            val bundle = Bundle()
            bundle.putString("platform", PLATFORM)
            bundle.putString("system_version", Build.VERSION.RELEASE)
            bundle.putString("app_version", getVersion(context))
            bundle.putString("app_build_number", getVersionCode(context).toString())
            bundle.putString("app_bundle_id", getPackageName(context))
            // The timestamp is in whole seconds, truncated by integer division; for example,
            // 12345678 ms becomes "12345".
            val currentSeconds = System.currentTimeMillis() / 1000
            bundle.putString("timestamp", currentSeconds.toString())
            event.eventParams?.let { eventParams ->
                for (entry in eventParams.entries) {
                    bundle.putString(entry.key, entry.value)
                }
            }
            // The Firebase event name is the enum constant's name, so TrackingEvents.view_post is
            // logged as "view_post".
            FirebaseAnalytics.getInstance(context)
                .logEvent(event.eventName.name, bundle)
        }
    }

    private fun getVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown Version"
        }
    }

    private fun getVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    private fun getPackageName(context: Context): String {
        return context.packageName
    }
}
