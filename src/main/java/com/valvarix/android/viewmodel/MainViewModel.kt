/*
 * Holds the tab resources and LiveData flags that the main screen observes, and runs the
 * background calls that feed them. Each method starts an asynchronous request (a Retrofit enqueue
 * or a Firestore task) and reports back only through postValue, which may be called from any
 * thread. checkPendingOrder polls the status of a payment cached by CacheManager2 and, once it is
 * paid, bumps the unread-order counter and signals refreshTabMenuMushroom. deletePost chains its
 * steps: the user record and the search index are touched only after the Firestore post delete
 * succeeds.
 */
package com.valvarix.android.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.elasticsearch.ElasticModifyPostResult
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchClient
import com.valvarix.android.model.repository.SwishMerchantClient
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.model.swishmerchant.SMPaymentStatus
import com.valvarix.android.model.swishmerchant.SMPaymentStatuses
import com.valvarix.android.util.cache.CacheManager2

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainViewModel: BaseViewModel() {


    /**
     * Parallel to tabTitles: the same position in both arrays describes the same tab, so the two
     * must keep the same length and order.
     */
    val tabIcons = intArrayOf(
        R.drawable.ic_nav_news,
        R.drawable.ic_nav_store,
        R.drawable.ic_nav_create_post_default,
        R.drawable.ic_nav_notification,
        R.drawable.ic_nav_user
    )

    val tabTitles = intArrayOf(
        R.string.tab_home,
        R.string.tab_store,
        R.string.tab_create_event,
        R.string.tab_create_notification,
        R.string.tab_menu
    )

    val isTopFilterTabsVisible = MutableLiveData<Boolean>()
    val isToolbarTitleVisible = MutableLiveData<Boolean>()
    var createPostSuccess = MutableLiveData<Boolean>()
    var isFilterUpdated = MutableLiveData<Boolean>()

    var currentSelectedFilter = MutableLiveData(0)
    var currentHomeSelectedCategory = MutableLiveData(Category().apply { index = -1 })

    var categories = MutableLiveData<CloudCategories>()

    var isChangeTab = MutableLiveData<Boolean>()

    var isChangePostExpiredFailed =  MutableLiveData<Boolean>()

    var isPostAdded = MutableLiveData<Boolean>()

    var refreshTabMenuMushroom = MutableLiveData<Boolean>()

    var refreshHomeView = MutableLiveData<Boolean>()


    /**
     * Does nothing when no SMCreatePaymentResponse is cached or its id is null, so it can be
     * called repeatedly, for example on each start.
     */
    fun checkPendingOrder() {
        val paymentResponse = CacheManager2.loadCache(SMCreatePaymentResponse::class.java)
        paymentResponse?.id?.let {
            SwishMerchantClient.getInstance().getAWSPaymentStatus(it).enqueue(object: Callback<SMPaymentStatus> {
                override fun onResponse(
                    call: Call<SMPaymentStatus>,
                    response: Response<SMPaymentStatus>
                ) {
                    // An unsuccessful HTTP response changes nothing, so the cached payment is
                    // checked again on a later call.
                    if (response.isSuccessful) {
                        if (response.body()?.status == SMPaymentStatuses.PAID.value) {
                            // Removing the cached payment first means a later call will not count
                            // the same paid order twice.
                            CacheManager2.removeCache(SMCreatePaymentResponse::class.java.name)

                            // Example: a stored count of 2 becomes 3; with no stored value the
                            // default 0 becomes 1.
                            val numOfNewOrder = CacheManager2.readInteger(
                                SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0)

                            CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, (numOfNewOrder ?: 0) + 1)

                            refreshTabMenuMushroom.postValue(true)
                        } else if (response.body()?.status == SMPaymentStatuses.ERROR.value ||
                            response.body()?.status == SMPaymentStatuses.DECLINED.value) {
                            // Error and declined payments end the polling without touching the
                            // unread-order counter.
                            CacheManager2.removeCache(SMCreatePaymentResponse::class.java.name)
                        } else {
                            // Any other status keeps the cached payment, so the next call polls it
                            // again.
                            Log.e("sdf", "check Pending Order failed: " + response.body()?.status)
                        }
                    }
                }

                override fun onFailure(call: Call<SMPaymentStatus>, t: Throwable) {

                }

            })
        }
    }

    fun readCategories() {
        val categories = CacheManager2.loadCache(CloudCategories::class.java)
        this.categories.postValue(categories)
    }

    fun updateLikePostFB(postModel: PostModel, isLike: Boolean) {
        val firebaseAuth = FirebaseAuth.getInstance()
        // Runs only with a signed-in Firebase user and a loaded userModel; otherwise the like
        // change is silently dropped.
        if (firebaseAuth.currentUser != null &&  userModel.value != null) {


            FireStoreApiImplementation.updateLikePostFB(
                userModel.value!!,
                postModel,
                isLike
            ).addOnSuccessListener {

            }.addOnFailureListener {

            }

        }

    }

    /**
     * Only failure is reported, through isChangePostExpiredFailed; success emits nothing.
     */
    fun expirePost(docId: String, isExpired: Boolean) {
        FireStorePostApiImpl.expirePost(docId, isExpired).addOnSuccessListener {

        }.addOnFailureListener {
            isChangePostExpiredFailed.postValue(true)
        }
    }

    fun deletePost(userId: String, docId: String) {
        //delete firestore
        FireStorePostApiImpl.deletePost(docId).addOnSuccessListener {
            // The user record and the search index are updated only after the Firestore delete
            // succeeds, so a failed delete leaves all three untouched.
            FireStoreApiImplementation.deletePostFromUser(
                userId,
                docId)

            // delete Elastic search
            deletePostToElasticSearch(docId)

        }.addOnFailureListener {

        }
    }

    /**
     * The delete result is not passed back to any LiveData.
     */
    private fun deletePostToElasticSearch(postId: String) {
        ElasticSearchClient.getInstance().deletePost(postId).enqueue(object: Callback<ElasticModifyPostResult> {
            override fun onResponse(
                call: Call<ElasticModifyPostResult>,
                response: Response<ElasticModifyPostResult>
            ) {

            }

            override fun onFailure(call: Call<ElasticModifyPostResult>, t: Throwable) {
            }
        })
    }
}
