/*
 * Declares the search server's endpoints for Retrofit and serves them through one client, built
 * when the companion is first loaded, from RepositorySettings.searchBaseUrl. The client implements
 * the interface by delegation, so each call goes straight to the Retrofit proxy. Post writes, post
 * deletes and merchant search return Call objects that the caller must execute or enqueue.
 */
package com.valvarix.android.model.repository

import com.valvarix.android.model.elasticsearch.ElasticModifyPostResult
import com.valvarix.android.model.elasticsearch.ElasticSearchMerchantResult
import com.valvarix.android.model.elasticsearch.ElasticSearchResult
import com.valvarix.android.model.post.PostModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The search server's posts and merchants indexes. q is a query string such as
 * info:"*cafe*"+name:"*cafe*".
 */
interface ElasticSearchApi {
    @PUT("posts/_doc/{id}")
    fun putPost(@Path("id") postId: String, @Body post: PostModel): Call<ElasticModifyPostResult>

    @DELETE("posts/_doc/{id}")
    fun deletePost(@Path("id") postId: String): Call<ElasticModifyPostResult>

    @GET("merchants/_search")
    fun searchMerchantsByKeyword(@Query("q") q: String): Call<ElasticSearchMerchantResult>

    /**
     * Unlike the other methods, this one suspends until the body is parsed and throws on failure
     * instead of handing back a Call.
     */
    @GET("posts/_search")
    suspend fun searchPostByKeyword(@Query("q") q: String): ElasticSearchResult
}

class ElasticSearchClient private constructor(api: ElasticSearchApi) : ElasticSearchApi by api {
    companion object {
        @JvmField
        val instance = ElasticSearchClient(
            RepositorySettings.retrofit(RepositorySettings.searchBaseUrl).create(ElasticSearchApi::class.java))

        fun getInstance() = instance
    }
}
