package com.valvarix.android.model.repository

import com.valvarix.android.model.elastersearch.ElasterModifyPostResult
import com.valvarix.android.model.elastersearch.ElasterSearchMerchantResult
import com.valvarix.android.model.elastersearch.ElasterSearchResult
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
interface ElasterSearchApi {
    @PUT("posts/_doc/{id}")
    fun putPost(@Path("id") postId: String, @Body post: PostModel): Call<ElasterModifyPostResult>

    @DELETE("posts/_doc/{id}")
    fun deletePost(@Path("id") postId: String): Call<ElasterModifyPostResult>

    @GET("merchants/_search")
    fun searchMerchantsByKeyword(@Query("q") q: String): Call<ElasterSearchMerchantResult>

    @GET("posts/_search")
    suspend fun searchPostByKeyword(@Query("q") q: String): ElasterSearchResult
}

class ElasterSearchClient private constructor(api: ElasterSearchApi) : ElasterSearchApi by api {
    companion object {
        @JvmField
        val instance = ElasterSearchClient(
            RepositorySettings.retrofit(RepositorySettings.searchBaseUrl).create(ElasterSearchApi::class.java))

        fun getInstance() = instance
    }
}
