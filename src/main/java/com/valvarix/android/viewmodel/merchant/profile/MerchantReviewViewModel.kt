/*
 * Builds a new merchant review from user input and writes it to Firestore. It exposes progress,
 * success and rating-validation results as LiveData flags for the screen. getReview validates the
 * input and assembles the review into merchantReview, and addMerchantReviews then reads it back
 * from there. Calling addMerchantReviews alone does nothing until a review has been set.
 */
package com.valvarix.android.viewmodel.merchant.profile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.merchant.MerchantHelper

class MerchantReviewViewModel : ViewModel() {

    val merchantReview = MutableLiveData<MerchantReview>()

    var shouldShowProgressbar = MutableLiveData<Boolean>()
    var createReviewSuccess = MutableLiveData<Boolean>()
    var shouldShowRatingError = MutableLiveData<Boolean>()


    fun getReview(merchantId: String, rating: Double, isAnonymous: Boolean = false, reviewText: String) {
        // A rating of exactly 0.0 counts as unset. Only the error flag is raised and nothing is
        // written.
        if (rating == 0.0) {
            shouldShowRatingError.value = true
        } else {
            merchantReview.value = MerchantReview().apply {
                this.rating = rating
                this.isAnonymous = isAnonymous
                this.reviewText = reviewText
                // The author is the cached user model, which may be null if none is cached.
                user = CacheManager2.loadCache(UserModel::class.java)
                // Whole seconds since the epoch: integer division drops the milliseconds first, so
                // 12345678 ms becomes 12345.0.
                timestamp = (System.currentTimeMillis() / 1000).toDouble()
            }

            addMerchantReviews(merchantId)
        }
    }


    fun addMerchantReviews(id: String) {

        merchantReview.value?.let { review ->
            // show progressbar
            shouldShowProgressbar.value = true

            FireStoreMerchantApiImpl.createMerchantReview(review, id).addOnSuccessListener {
                // The generated document id is copied onto the in-memory review and recorded for
                // the user before the success flag is set. The progress bar is hidden on both the
                // success and failure paths.
                review.id = it.id
                MerchantHelper.addUserReview(id, it.id)
                createReviewSuccess.value = true
                shouldShowProgressbar.value = false

            }.addOnFailureListener {
                it.printStackTrace()
                createReviewSuccess.value = false
                shouldShowProgressbar.value = false

            }
        }
    }


}
