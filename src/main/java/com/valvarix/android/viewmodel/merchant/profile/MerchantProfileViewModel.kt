/*
 * Holds the state behind a merchant profile screen as LiveData. getMerchantInfo looks the merchant
 * up in the local cache, derives its icon list, then starts two Firestore queries whose results
 * are later posted into merchantReviews and comments. Thumb-up, review deletion and view-count
 * updates key off the merchant already stored in merchant, so they do nothing until
 * getMerchantInfo has found a match. Comment deletion keys off merchantId instead, which is set
 * even when the cache lookup fails.
 */
package com.valvarix.android.viewmodel.merchant.profile

import androidx.lifecycle.MutableLiveData

import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.viewmodel.BaseViewModel

class MerchantProfileViewModel : BaseViewModel() {

    /**
     * Set by getMerchantInfo before the cache lookup and read by deleteComment to rebuild the
     * comment list.
     */
    val merchantId = MutableLiveData<String>()

    val merchant = MutableLiveData<MerchantModel>()

    val merchantIcons = MutableLiveData<List<Media>>()

    val merchantReviews = MutableLiveData<MutableList<MerchantReview>>()
    val merchantReview = MutableLiveData<MerchantReview>()

    var comments = MutableLiveData<List<Comment>>()

    val shouldScrollToReview = MutableLiveData<Boolean>()


    fun getMerchantInfo(id: String) {
        this.merchantId.value = id
        val merchants = CacheManager2.loadCache(Merchants::class.java)
        // Becomes null when nothing is cached or no cached merchant has this id; the icon list is
        // then left as it was.
        merchant.value = merchants?.merchants?.firstOrNull { id == it.id }

        merchant.value?.let {
            merchantIcons.value = if (!it.medias.isNullOrEmpty()) {
                it.medias
            } else {
                // With no media, the cover image URL is wrapped as a single Media, so a cached
                // merchant always gets a one-or-more item icon list.
                arrayListOf(Media(0, it.coverImageUrl))
            }

        }

        // Both queries run whether or not the cache lookup found the merchant.
        getMerchantReviews(id)

        getMerchantComments(id)
    }


    fun updateThumbupCounts(reviewId: String) {
        merchant.value?.id?.let {
            FireStoreMerchantApiImpl.updateReviewThumbupCount(it, reviewId)
        }
    }

    fun deleteReview(reviewId: String) {
        merchant.value?.id?.let {
            // The review is removed from the list already held by merchantReviews without setting
            // a new value, so observers are not notified; the Firestore delete below runs even if
            // the id is not in the list.
            merchantReviews.value?.let { reviews ->
                val review = reviews.firstOrNull { it.id == reviewId }
                // the cached list is removed from in place
                @Suppress("UNCHECKED_CAST")
                (merchantReviews.value as MutableCollection<MerchantReview?>?)?.remove(review)
            }
            FireStoreMerchantApiImpl.deleteReview(it, reviewId)
        }
    }


    fun getMerchantReviews(id: String) {
        FireStoreMerchantApiImpl.getMerchantReviews(id).get()
                .addOnSuccessListener {
                    // Documents whose conversion throws a RuntimeException are skipped, so the
                    // posted list can be shorter than the query result.
                    val reviews = ArrayList<MerchantReview>()
                    it.forEach {
                        try {
                            val review = it.toObject(MerchantReview::class.java).withId(it.id)
                            review.user?.id.let {
                                // A review with no user, or a user whose id is null or empty, is
                                // marked anonymous; any other review keeps the isAnonymous value
                                // its conversion produced.
                                if (review.user == null || review.user?.id.isNullOrEmpty()) {
                                    review.isAnonymous = true
                                }
                            }
                            reviews.add(review)

                        } catch (e: java.lang.RuntimeException) {
                        }
                    }

                    // Replaces the previous list, even with an empty one; on failure nothing is
                    // posted and the old list stays.
                    merchantReviews.postValue(reviews)
                }
                .addOnFailureListener {
                    it.printStackTrace()
                }

    }

    fun getMerchantComments(id: String) {
        FireStoreMerchantApiImpl.getMerchantComments(id).get()
                .addOnSuccessListener {
                    val merchantComments = ArrayList<Comment>()
                    it.forEach {
                        try {
                            val comment = it.toObject(Comment::class.java).withId(it.id)
                            merchantComments.add(comment)
                        } catch (e: java.lang.RuntimeException) {
                        }
                    }

                    // Replaces the previous comment list; a failed query leaves it unchanged.
                    comments.postValue(merchantComments)
                }
                .addOnFailureListener {
                    it.printStackTrace()
                }


    }


    fun deleteComment(commentDocId: String) {
        merchantId.value?.let { id ->
            FireStoreMerchantApiImpl.deleteMerchantComment(id, commentDocId).addOnSuccessListener {
                // On success the list is reloaded from Firestore rather than edited locally.
                getMerchantComments(id)
            }
        }
    }

    fun updateMerchantViewCount() {
        merchant.value?.id?.let {
            FireStoreMerchantApiImpl.updateMerchantViewCount(it)
        }
    }

}
