/*
 * Outcome of a call: either a value, or an optional HTTP code and error body.
 */
package com.valvarix.android.util.repository

import okhttp3.ResponseBody

sealed class ResultWrapper<out T>{
	data class Success<out T>(val value: T): ResultWrapper<T>()
	data class Error(val code: Int?=null, val error: ResponseBody?= null): ResultWrapper<Nothing>()
}
