/*
 * Loads order lists from Firestore and requests emailed receipts, publishing every result to the
 * UI through LiveData. readOrders decides whether to reload. The private readers query the
 * merchant's orders when merchantId is non-blank, and the signed-in user's orders otherwise. A
 * successful load publishes the converted orders, the first and last raw snapshots and the
 * empty-view flag. Every finished query sets isRefreshingDone.
 */
package com.valvarix.android.viewmodel.menu.myorders

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.repository.SwishMerchantClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.valvarix.android.util.fragment.BaseRefreshContentFragment

class MyOrdersViewModel : ViewModel() {

    var orderModels = MutableLiveData<MutableList<OrderModel>>()
    var lastOrderDocSnap = MutableLiveData<DocumentSnapshot>()
    var firstOrderDocSnap = MutableLiveData<DocumentSnapshot>()
    var isRefreshingDone = MutableLiveData<Boolean>()
    var showEmptyView = MutableLiveData<Boolean>()
    var orderModel = MutableLiveData<OrderModel>()
    var merchantId = MutableLiveData<String>()
    var showReceiptRequestSuccess = MutableLiveData<Boolean>()

    /**
     * A null or empty list always triggers a load. A non-empty list reloads only for
     * REFRESH_TYPE_INITIAL; any other refresh type does nothing.
     */
    fun readOrders(refreshType: Int) {
        orderModels.value?.let {
            if (it.isNotEmpty()) {
                if (refreshType == BaseRefreshContentFragment.REFRESH_TYPE_INITIAL) {
                    // Clears the list in place without notifying observers before the new query
                    // runs.
                    orderModels.value?.clear()
                    readOrdersWithEmpty()
                }
            } else {
                readOrdersWithEmpty()
            }
        } ?: run {
            readOrdersWithEmpty()
        }
    }

    // Orders of the merchant when a merchant id is set, otherwise orders of the signed-in user
    private fun readOrdersWithEmpty() {
        // A blank id, such as only spaces, counts as unset and falls back to the user's orders.
        merchantId.value?.takeIf { it.isNotBlank() }?.let {
            readMerchantOrdersWithEmpty()
        } ?: run {
            readUserOrdersWithEmpty()
        }
    }

    private fun readUserOrdersWithEmpty() {
        // With no signed-in user no query runs and isRefreshingDone is never set.
        FirebaseAuth.getInstance().currentUser?.uid?.let {
            FireStoreMerchantApiImpl.getMyOrders(it)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    val list = mutableListOf<OrderModel>()
                    // Documents whose toObject throws a RuntimeException are skipped, so the list
                    // can be shorter than the query result.
                    documentSnapshots.forEach {
                        try {
                            val order = it.toObject(OrderModel::class.java)
                            val id = it.id
                            list.add(order.withId(id))
                        } catch (e: RuntimeException) {
                        }
                    }

                    if (list.isNotEmpty()) {
                        // Taken from the raw documents, not the parsed list, so a snapshot can
                        // point at a document that failed to convert.
                        firstOrderDocSnap.value = documentSnapshots.documents[0]
                        lastOrderDocSnap.value =
                            documentSnapshots.documents[documentSnapshots.size() - 1]
                        orderModels.postValue(list)
                    }

                    // postValue delivers later, while isRefreshingDone is set at once, so
                    // observers may see refreshing done before the new list and empty flag arrive.
                    showEmptyView.postValue(list.isEmpty())
                    isRefreshingDone.value = true

                }.addOnFailureListener {
                    it.printStackTrace()
                    isRefreshingDone.value = true
                }
        }
    }

    private fun readMerchantOrdersWithEmpty() {
        merchantId.value?.let {
            FireStoreMerchantApiImpl.getMerchantOrders(it)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    val list = mutableListOf<OrderModel>()
                    // Same conversion and publishing as the user path, applied to the merchant's
                    // orders.
                    documentSnapshots.forEach {
                        try {
                            val order = it.toObject(OrderModel::class.java)
                            val id = it.id
                            list.add(order.withId(id))
                        } catch (e: RuntimeException) {
                        }
                    }
                    if (list.isNotEmpty()) {
                        firstOrderDocSnap.value = documentSnapshots.documents[0]
                        lastOrderDocSnap.value =
                            documentSnapshots.documents[documentSnapshots.size() - 1]
                        orderModels.postValue(list)
                    }

                    showEmptyView.postValue(list.isEmpty())
                    isRefreshingDone.value = true

                }.addOnFailureListener {
                    it.printStackTrace()
                    isRefreshingDone.value = true
                }
        }
    }

    fun requestForReceipt(email: String) {
        orderModel.value?.let {
            // The order id and its user id must both be non-empty, or no request is sent and the
            // flag stays unchanged.
            it.id?.takeIf { id -> id.isNotEmpty() }?.let { id ->
                it.user?.id?.takeIf { uid -> uid.isNotEmpty() }?.let { uid ->
                    SwishMerchantClient.getInstance().getReceipt(id, uid, email)
                        .enqueue(object : Callback<Any> {
                            override fun onResponse(
                                call: Call<Any>,
                                response: Response<Any>
                            ) {
                                // A non-2xx response leaves the flag unchanged; only onFailure
                                // sets it to false.
                                if (response.isSuccessful) showReceiptRequestSuccess.value = true
                            }

                            override fun onFailure(call: Call<Any>, t: Throwable) {
                                showReceiptRequestSuccess.value = false
                            }

                        })
                }
            }
        }
    }
}
