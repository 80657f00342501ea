/*
 * Runs post search through one shared instance on a background dispatcher and turns failures into
 * ResultWrapper values.
 */
package com.valvarix.android.model.repository

import com.valvarix.android.model.elasticsearch.ElasticSearchResult
import com.valvarix.android.util.repository.ResponseHandler
import com.valvarix.android.util.repository.ResultWrapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Post search as a suspend call; failures come back as ResultWrapper.Error instead of exceptions.
 */
class ElasticSearchRepositoryFactory private constructor(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    suspend fun searchPostByKeyword(q: String): ResultWrapper<ElasticSearchResult> {
        // The dispatcher is handed to safeApiCall together with the request block. It is always
        // Dispatchers.IO, since the only instance uses the constructor default.
        return ResponseHandler.safeApiCall(dispatcher) {
            ElasticSearchClient.instance.searchPostByKeyword(q)
        }
    }

    companion object {
        private val instance = ElasticSearchRepositoryFactory()

        fun getInstance() = instance
    }
}
