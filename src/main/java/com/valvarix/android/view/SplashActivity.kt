/*
 * Splash screen that forwards straight to MainActivity when the launch intent was brought to
 * front. Otherwise it asks the view model to read category groups and observes the outcome. A
 * failed load shows an error dialog with a retry button. An ads model without a URL moves on after
 * one second. One with a URL starts loading the image two seconds after it arrives and moves on
 * three seconds after loading starts, or at once if loading fails or the skip text is tapped.
 * Moving on reuses the launch intent, retargeted at MainActivity with a deep-link URI built from a
 * postId or merchantId extra, and finishes the splash.
 */
package com.valvarix.android.view

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.valvarix.android.R
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.viewmodel.SplashViewModel

@Suppress("DEPRECATION")
class SplashActivity : BaseActivity() {

    /**
     * Replaced in onCreate by the ViewModelProviders instance; only that instance is observed and
     * retried.
     */
    private var splashViewModel: SplashViewModel = SplashViewModel()
    /**
     * Timers posted on this handler are cleared when skip is tapped and in onDestroy.
     */
    internal var handler = Handler()
    /**
     * Wrapped in a new Runnable at each post, so removeCallbacks with this lambda would not match;
     * clearing uses removeCallbacksAndMessages(null) instead.
     */
    internal val runnable: () -> Unit = { startMainActivity() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the flag is set, the splash only forwards the intent and finishes, skipping layout
        // and view model setup.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {

            getPushIntent()
            finish()
            return
        }

        // Replaces the login layout set by BaseActivity.onCreate.
        setContentView(R.layout.activity_splash)

        splashViewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        splashViewModel.readCategoryGroup()
        subscribeMainUI(splashViewModel)

        findViewById<AppCompatTextView>(R.id.dialog_ads_stepover).setOnClickListener {
            // Cancels the pending ad load and main-activity timers on handler, so the skip does
            // not start MainActivity a second time from them.
            handler.removeCallbacksAndMessages(null)
            startMainActivity()
        }
    }

    private fun passNotificationData(postId: String): Uri {
        return Uri.parse(getString(R.string.dp_scheme) + "://" +
                getString(R.string.dp_host) + "/post?postId=" + postId)
    }
    private fun passMerchantNotificationData(merchantId: String): Uri {
        return Uri.parse(getString(R.string.dp_scheme) + "://" +
                getString(R.string.dp_host) + "/merchant?merchantId=" + merchantId)
    }

    private fun subscribeMainUI(viewModel: SplashViewModel) {
        viewModel.shouldShowLoadCategoryFailed.observe(this, Observer {
            showTechnicalError()
        })

        viewModel.adsModel.observe(this, Observer { model ->

            if (model == null || model.url == null || model.url.isNullOrBlank()) {
                Handler().postDelayed({
                    startMainActivity()
                }, 1000)
                return@Observer
            }

            val runnableCode = object : Runnable {
                override fun run() {
                    Glide.with(this@SplashActivity)
                        .asBitmap()
                        .load(model.url)
                        .apply(RequestOptions().error(R.drawable.bg_transparent))
                        .listener(object : RequestListener<Bitmap> {

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide go on with its own failure handling,
                                // which here sets the transparent error drawable.
                                startMainActivity()
                                return false
                            }

                            override fun onResourceReady(
                                resource: Bitmap?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // The screen goes full screen only once the ad bitmap is ready,
                                // and only then are the image and skip text made visible.
                                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                findViewById<AppCompatImageView>(R.id.dialog_ads_img).setImageBitmap(resource)
                                findViewById<AppCompatImageView>(R.id.dialog_ads_img).visibility = View.VISIBLE
                                findViewById<AppCompatTextView>(R.id.dialog_ads_stepover).visibility = View.VISIBLE
                                return false
                            }
                        })
                        .into(findViewById<AppCompatImageView>(R.id.dialog_ads_img))
                    // Posted right after the load is started, not when it finishes, so the three
                    // seconds count from the start of loading.
                    handler.postDelayed(Runnable(runnable), 3000)
                }
            }

            // The ad load itself waits two seconds after the model arrives.
            handler.postDelayed(runnableCode, 2000)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops timers still queued on handler so they cannot start MainActivity after the splash
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    internal fun startMainActivity() {
        getPushIntent()
        finish()
    }

    private fun getPushIntent() {
        // Reuses the incoming intent, with its flags and extras, as the intent that starts
        // MainActivity.
        intent.setClass(this@SplashActivity, MainActivity::class.java)
        var extras = intent.getExtras()
        // An empty bundle is handled like no extras, so putExtras below runs only for a non-empty
        // one.
        if (extras != null && extras.isEmpty) {
            extras = null
        }

        val bundle = intent.extras
        // postId takes priority over merchantId, and a merchantId is used only when no orderId
        // extra is present; a missing string value becomes an empty id.
        if (intent.hasExtra("postId")) {
            val postId = bundle?.getString("postId") ?: ""
            intent.data = passNotificationData(postId)

        } else if (!intent.hasExtra("orderId") && intent.hasExtra("merchantId")) {
            val merchantId = bundle?.getString("merchantId") ?: ""
            intent.data = passMerchantNotificationData(merchantId)
        }
        extras?.let { intent.putExtras(it) }
        startActivity(intent)
    }


    private fun showTechnicalError() {

        // The single button reruns the category read on the same view model whose failure LiveData
        // is observed.
        AlertDialogBuilderHelper(this)
            .setTitle(R.string.error)
            .setMessage(getString(R.string.error_technical))
            .setOption1Btn(getString(R.string.retry)) { _, _ ->
                splashViewModel.readCategoryGroup()
            }
            .createDialog()
    }
}
