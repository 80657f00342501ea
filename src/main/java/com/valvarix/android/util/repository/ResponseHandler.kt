/*
 * Runs a suspending network call on the given dispatcher and folds its outcome into a
 * ResultWrapper, so callers branch on Success or Error instead of catching exceptions.
 */
package com.valvarix.android.util.repository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object ResponseHandler {

    suspend fun <T> safeApiCall(
        dispatcher: CoroutineDispatcher,
        apiCall: suspend () -> T
    ): ResultWrapper<T> {

        return withContext(dispatcher) {
            try {
                ResultWrapper.Success(apiCall.invoke())
            } catch (throwable: Throwable) {
                when (throwable) {
                    is HttpException -> {
                        // Connected to the server but request was not successful
                        val code = throwable.code()
                        // The raw error body is handed over unread so a caller can parse the
                        // server's error payload; it is null when the exception carries no
                        // response.
                        val errorResponse = throwable.response()?.errorBody()
                        ResultWrapper.Error(code, errorResponse)
                    }
                    else -> {
                        // Any other failure carries neither code nor error body
                        ResultWrapper.Error()
                    }
                }
            }
        }
    }
}
