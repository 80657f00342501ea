package com.valvarix.android.util.customtabs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens web pages in a custom tab. When no installed browser supports custom tabs, the page is
 * opened with a plain ACTION_VIEW intent instead.
 */
object CustomTabActivityHelper {

    fun openCustomTab(activity: Activity, url: String) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
        // null when no browser offers the custom tabs service
        val packageName = CustomTabsClient.getPackageName(activity, null)
        if (packageName == null) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(activity, uri)
        }
    }
}
