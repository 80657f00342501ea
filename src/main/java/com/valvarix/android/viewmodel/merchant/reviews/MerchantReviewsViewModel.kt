/*
 * Loads a merchant's reviews from Firestore page by page and exposes them, together with the
 * cached merchant record, as LiveData. getMerchantInfo must run first, because both fetch paths
 * read merchantId. readReviews chooses between a fresh first page and the next older page. Each
 * path maps the query snapshot to MerchantReview objects, moves the paging cursor, publishes the
 * list and sets isRefreshingDone to true on success or failure.
 */
package com.valvarix.android.viewmodel.merchant.reviews

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.firestore.DocumentSnapshot
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.fragment.BaseRefreshContentFragment

class MerchantReviewsViewModel : ViewModel() {
    val merchantId = MutableLiveData<String>()
    val merchant = MutableLiveData<MerchantModel?>()
    val merchantReviews = MutableLiveData<MutableList<MerchantReview>?>()
    /**
     * Paging cursor holding the last document of the most recent non-empty page, which
     * getMerchantReviewsWithMoreOld uses to fetch the next older page.
     */
    var lastReviewDocSnap = MutableLiveData<DocumentSnapshot?>()
    var firstReviewDocSnap = MutableLiveData<DocumentSnapshot?>()
    var isRefreshingDone = MutableLiveData<Boolean>()

    /**
     * Looks the merchant up in the cached Merchants list by exact id; merchant becomes null when
     * the cache can't be loaded or has no such id, while merchantId is still set.
     */
    fun getMerchantInfo(id: String) {
        merchantId.value = id

        val models = CacheManager2.loadCache(Merchants::class.java)?.merchants
        merchant.value = models?.firstOrNull { mr ->
            id == mr.id
        }
    }

    /**
     * Uses the cached merchant's id rather than merchantId, so this call and deleteReview do
     * nothing when getMerchantInfo found no cached merchant.
     */
    fun updateThumbupCounts(reviewId: String) {
        merchant.value?.id?.let {
            FireStoreMerchantApiImpl.updateReviewThumbupCount(it, reviewId)
        }
    }

    fun deleteReview(reviewId: String) {
        merchant.value?.id?.let {
            FireStoreMerchantApiImpl.deleteReview(it, reviewId)
        }
    }

    /**
     * Appends the page after the given cursor to the existing list in place; readReviews only
     * calls this when that list is non-empty.
     */
    private fun readReviewsWithMoreOld(lastReviewDocSnap: DocumentSnapshot?) {
        merchantId.value?.let {
            FireStoreMerchantApiImpl.getMerchantReviewsWithMoreOld(lastReviewDocSnap, it).get()
                .addOnSuccessListener { documentSnapshots ->
                    val merchantReviews = mutableListOf<MerchantReview>()

                    documentSnapshots.forEach {
                        try {
                            val merchantReview = it.toObject(MerchantReview::class.java).withId(it.id)
                            merchantReview.apply {
                                // A review counts as anonymous when it has no user or the user's
                                // id is null or empty; otherwise isAnonymous keeps its
                                // deserialized value.
                                if (user == null) {
                                    isAnonymous = true
                                } else {
                                    if (user?.id.isNullOrEmpty()) {
                                        isAnonymous = true
                                    }
                                }
                            }

                            merchantReviews.add(merchantReview)

                        } catch (ex: RuntimeException) {
                            // skip documents that can't be deserialized
                        }
                    }
                    if (merchantReviews.isNotEmpty()) {
                        // The cursor comes from the query's last document, not from the last
                        // parsed review, so a skipped document at the end still moves paging
                        // forward.
                        val lastDocSnap = documentSnapshots.documents[documentSnapshots.size() -1]
                        this@MerchantReviewsViewModel.lastReviewDocSnap.value = lastDocSnap
                    }
                    val currentMerchantReviews = this@MerchantReviewsViewModel.merchantReviews.value

                    currentMerchantReviews?.apply {
                        // For example, a current list [a, b, x] where x has an empty id, plus a
                        // new page [c], becomes [a, b, c].
                        if (!isNullOrEmpty() && last().id.isNullOrEmpty()) {
                            removeAt(lastIndex)
                        }
                        addAll(merchantReviews)
                    }

                    // The same list instance is posted again so observers see the in-place change,
                    // even when the page added nothing.
                    this@MerchantReviewsViewModel.merchantReviews.postValue(this@MerchantReviewsViewModel.merchantReviews.value)
                    isRefreshingDone.value = true
            }
                .addOnFailureListener { isRefreshingDone.value = true }
        }
    }

    private fun readReviewsWithEmpty() {
        merchantId.value?.let {
            FireStoreMerchantApiImpl.getMerchantReviewsWithEmpty(it).get()
                .addOnSuccessListener { documentSnapshots ->

                    val merchantReviews = mutableListOf<MerchantReview>()

                    documentSnapshots.forEach {
                        try {
                            val merchantReview = it.toObject(MerchantReview::class.java).withId(it.id)
                            merchantReview.apply {
                                if (user == null) {
                                    isAnonymous = true
                                } else {
                                    if (user?.id.isNullOrEmpty()) {
                                        isAnonymous = true
                                    }
                                }
                            }
                            merchantReviews.add(merchantReview)

                        } catch (ex: RuntimeException) {
                            // skip documents that can't be deserialized
                        }
                    }
                    // A page that is empty or that no document in it could be parsed leaves the
                    // cursors and the published list as they were.
                    if (merchantReviews.isNotEmpty()) {
                        val firstDocSnap = documentSnapshots.documents[0]
                        val lastDocSnap = documentSnapshots.documents[documentSnapshots.size() - 1]
                        this@MerchantReviewsViewModel.firstReviewDocSnap.value = firstDocSnap
                        this@MerchantReviewsViewModel.lastReviewDocSnap.value = lastDocSnap

                        this@MerchantReviewsViewModel.merchantReviews.postValue(merchantReviews)
                    }
                    // Set after every fetch, even an empty one; the failure listener sets it too.
                    isRefreshingDone.value = true
            }
                .addOnFailureListener { isRefreshingDone.value = true }
        }
    }

    // refreshType 0 reloads from the start, 1 appends older reviews
    fun readReviews(refreshType: Int) {
        // When the list is null or empty, a first-page load runs whatever refreshType says. With
        // no merchantId set, or with a type other than the two below, nothing is fetched and
        // isRefreshingDone is left unchanged.
        if (merchantReviews.value.isNullOrEmpty()) {
            readReviewsWithEmpty()
        } else {
            when (refreshType) {
                BaseRefreshContentFragment.REFRESH_TYPE_INITIAL -> {
                    merchantReviews.value?.clear()
                    readReviewsWithEmpty()
                }
                BaseRefreshContentFragment.REFRESH_TYPE_OLDER -> {
                    readReviewsWithMoreOld(lastReviewDocSnap.value)
                }
            }
        }
    }
}
