/*
 * Declares the payment backend's endpoints and serves them through one client, built when the
 * companion is first loaded, from RepositorySettings.swishBaseUrl. Each method returns a Call that
 * the caller must execute or enqueue; callbacks of enqueued calls run on the main thread, as
 * RepositorySettings.retrofit sets up.
 */
package com.valvarix.android.model.repository

import com.valvarix.android.model.swishmerchant.SMCreatePaymentRequest
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.model.swishmerchant.SMPaymentStatus
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The merchant payment backend: it creates payment requests, reports their status and emails
 * receipts.
 */
interface SwishMerchantApi {
    @POST("paymentrequests")
    fun createPaymentRequest(@Body request: SMCreatePaymentRequest): Call<SMCreatePaymentResponse>

    @GET("paymentrequests/{id}")
    fun getAWSPaymentStatus(@Path("id") id: String): Call<SMPaymentStatus>

    /**
     * The response body is typed Any, so Gson parses it into generic maps, lists or primitives
     * rather than into a model class.
     */
    @GET("receipt")
    fun getReceipt(@Query("orderId") orderId: String,
                   @Query("uid") uid: String,
                   @Query("email") email: String): Call<Any>
}

class SwishMerchantClient private constructor(api: SwishMerchantApi) : SwishMerchantApi by api {
    companion object {
        private val instance = SwishMerchantClient(
            RepositorySettings.retrofit(RepositorySettings.swishBaseUrl).create(SwishMerchantApi::class.java))

        fun getInstance() = instance
    }
}
