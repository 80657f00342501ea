/*
 * Wraps a mutable string-to-string map of reviews, empty by default.
 */
package com.valvarix.android.model.merchant

data class UserMerchantReviews(var reviews:MutableMap<String, String> = mutableMapOf())
