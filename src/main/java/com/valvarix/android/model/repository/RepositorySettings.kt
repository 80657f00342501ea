package com.valvarix.android.model.repository

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base URLs of the search, place search and payment services, read from system properties; the
 * defaults point at this machine.
 */
object RepositorySettings {
    @JvmStatic
    val searchBaseUrl: String
        get() = System.getProperty("search.base.url", "http://127.0.0.1:9200/")

    @JvmStatic
    val placesBaseUrl: String
        get() = System.getProperty("places.base.url", "http://127.0.0.1:9201/")

    @JvmStatic
    val swishBaseUrl: String
        get() = System.getProperty("swish.base.url", "http://127.0.0.1:9202/")

    /**
     * Callbacks of enqueued calls run on the main thread, as Retrofit does on a device, so they may
     * set LiveData values.
     */
    fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
