/*
 * Runs once at process start: initialises CacheManager2 with the application context, gets the
 * Firebase Analytics instance, and registers Crashlytics crash reporting with Fabric, with its
 * core explicitly enabled.
 */
package com.valvarix.android

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.analytics.FirebaseAnalytics
import com.valvarix.android.util.cache.CacheManager2

import io.fabric.sdk.android.Fabric

class CircleApplication : Application() {

    /**
     * Declared lateinit, so reading it before onCreate assigns it throws.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        CacheManager2.init(this)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        Fabric.with(this, Crashlytics())
        Fabric.with(this,
                Crashlytics.Builder()
                        .core(CrashlyticsCore.Builder().disabled(false).build())
                .build())
    }
}
