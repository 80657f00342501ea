/*
 * Stateless helpers that turn app data into Android intents and read device or package facts. The
 * share functions build a link from a post or merchant id, open the system chooser and then log a
 * tracking event. The external-app functions try a VIEW intent and fall back to the store page
 * through startGooglePlay. The rest are single-purpose lookups and checks: API level, URL and
 * email patterns, installed packages, version info, device text and a clipboard copy.
 */
package com.valvarix.android.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Patterns
import android.widget.Toast

import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.TranslationModel
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.ColorRGB
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.util.tracking.TrackingPostEvent

object GeneralUtils {

    /**
     * View elevation needs API 21 (LOLLIPOP) or newer.
     */
    fun supportsViewElevation(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }


    /**
     * Appends the post id to a fixed share path, and the chooser lets the user pick the target
     * app; the tracking event is logged only after startActivity returns.
     */
    fun sharePost(postModel: PostModel, context: Context) {
        val url = "https://www.app.sharehost.example/socialshare/" + postModel.id
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
        GATrackerHelper.LogEvent(context, TrackingPostEvent(TrackingEvents.share_post, postModel))

    }

    fun shareMerchant(merchantModel: MerchantModel, context: Context) {
        // Constants.URL_MERCHANT_SHARE is used as a format string whose placeholder takes the
        // merchant id.
        val url = String.format(Constants.URL_MERCHANT_SHARE, merchantModel.id)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
        GATrackerHelper.LogEvent(context, TrackingMerchantEvent(TrackingEvents.share_merchant, merchantModel))

    }

    /**
     * Builds a new placeholder Category on each call, with a fixed blue color and " N/A " as both
     * TranslationModel arguments.
     */
    fun getDefaultCategory(): Category =
            Category(ColorRGB(24, 144, 255), 100, 100, false, TranslationModel(" N/A ", " N/A "), null, 0)


    fun isWebUrl(url: String): Boolean {
        val rx = Regex("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&//=]*)")
        return rx.matches(url)
    }

    fun hasExternalAppInstalled(_context: Context, packageName: String): Boolean {

        // getApplicationInfo throws NameNotFoundException when the package is not installed, which
        // maps to false; flags 0 asks for no extra data.
        return try {
            _context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (ignore: PackageManager.NameNotFoundException) {
            false
        }

    }

    /**
     * If no installed app handles the uri, ActivityNotFoundException sends the user to the store
     * page for packageName instead.
     */
    fun openExternalApp(activity: Activity, uri: Uri, packageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ignore: ActivityNotFoundException) {
            startGooglePlay(activity, packageName)
        }

    }

    /**
     * resultCode is used as the request code, so only a successful launch can report a result; the
     * store fallback is started without one.
     */
    fun openExternalAppForResult(activity: Activity, uri: Uri, packageName: String, resultCode: Int) {
        try {
            activity.startActivityForResult(Intent(Intent.ACTION_VIEW, uri), resultCode)
        } catch (ignore: ActivityNotFoundException) {
            startGooglePlay(activity, packageName)
        }

    }


    fun startGooglePlay(context: Activity, targetPackagename: String) {
        // The market: scheme is handled by an installed store app.
        val url = "market://details?id=" + targetPackagename
        val uri = Uri.parse(url)

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store out of the back stack, and MULTIPLE_TASK opens it as its own
        // task. NEW_DOCUMENT is used on API 21+ and CLEAR_WHEN_TASK_RESET below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (ignore: ActivityNotFoundException) {
            // With no app for market: links, the same details page opens over the web instead.
            context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + targetPackagename)))
        }

    }

    fun startPhoneCall(number: String, context: Activity) {
        // ACTION_DIAL only fills in the number in the dialer and the user still places the call,
        // so no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$number") }
        context.startActivity(intent)
    }

    fun startSms(number: String, context: Activity) {
        // The sms: uri opens a messaging app addressed to number.
        val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("sms:$number") }
        context.startActivity(intent)
    }

    /**
     * Reads versionName of this app's own package, or returns a fixed text if the lookup throws.
     */
    fun getVersion(context: Context): String {
        var version: String
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            version = "Unknown Version"
        }

        return version
    }

    /**
     * 0 is returned when the package lookup fails.
     */
    fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionCode = pInfo.versionCode
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        return versionCode
    }

    fun getDeviceInfo(): String {
        // There is no separator between manufacturer and model: manufacturer Acme and model X1 on
        // release 10 give Android-10-AcmeX1.
        val device = Build.MANUFACTURER + Build.MODEL
        val version = Build.VERSION.RELEASE
        return ("Android-$version-$device")
    }

   fun isValidEmail(target: CharSequence): Boolean {

        // The empty check runs first, and the email pattern has to match the entire text.
        return !(TextUtils.isEmpty(target)) && Patterns.EMAIL_ADDRESS.matcher(target).matches();

    }
    /**
     * With a null context no clipboard service is found and nothing is copied; the clip label is
     * the app name.
     */
    fun copyTextToClipboard(context: Context?, content:String){
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(context?.getString(R.string.app_name), content)
        clipboard?.setPrimaryClip(clip)
        // The toast text is a fixed literal rather than a string resource, and it shows even when
        // nothing was copied.
        Toast.makeText(context,"复制成功!",Toast.LENGTH_SHORT).show()
    }


}
