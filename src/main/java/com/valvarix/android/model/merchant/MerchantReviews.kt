/*
 * Wraps a nullable list of merchant reviews in one object.
 */
package com.valvarix.android.model.merchant

data class MerchantReviews(var reviews: List<MerchantReview>? = null)
