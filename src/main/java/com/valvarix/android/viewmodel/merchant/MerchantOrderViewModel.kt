/*
 * Tracks one order flow for one merchant as LiveData observed by the UI. getMerchantInfo sets
 * merchantId, merchant and a fresh orderModel, and the other methods read these, so it has to run
 * first. checkMerchantShippingInfo publishes the shipping fee. createOrder either only signals
 * completion (Swish merchants) or writes a user order and then a merchant order to Firestore.
 * requestSwishPaymentStatus attaches two snapshot listeners, one for a failure record and one for
 * the merchant order, and reports whichever one delivers a readable snapshot.
 */
package com.valvarix.android.viewmodel.merchant

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.ListenerRegistration
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.model.merchant.OrderFailure
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.merchant.OrderStatuses
import com.valvarix.android.model.merchant.Shipping
import com.valvarix.android.model.merchant.SwishInComingModel
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.viewmodel.BaseViewModel

class MerchantOrderViewModel : BaseViewModel() {

    /**
     * These are kept so they can be removed when a new status request starts or when a Swish order
     * finishes.
     */
    var orderFailureRequestRegister: ListenerRegistration? = null
    var orderSuccessRequestRegister: ListenerRegistration? = null

    val merchantId = MutableLiveData<String>()
    val merchant = MutableLiveData<MerchantModel>()
    val selectedOrderPreview = MutableLiveData<Boolean>()
    val openPickLocationTime = MutableLiveData<Boolean>()
    val openShipping = MutableLiveData<Boolean>()
    val openConfirmation = MutableLiveData<Boolean>()
    val orderModel = MutableLiveData<OrderModel>()
    val swishInComingModel = MutableLiveData<SwishInComingModel>()
    val swishCallBack = MutableLiveData<Boolean>()


    //api response
    val smCreatePaymentResponse = MutableLiveData<SMCreatePaymentResponse>()

    var shouldShowProgressbar = MutableLiveData<Boolean>()
    var onOrderCreatedFinish = MutableLiveData<Boolean>()
    val merchantShippingFee = MutableLiveData<Double>()

    //order status
    val shouldShowPaidSuccessAlert = MutableLiveData<Boolean>()
    val shouldShowDeclinedAlert = MutableLiveData<Boolean>()
    var orderSuccessModel = MutableLiveData<OrderModel>()
    var orderFailureModel = MutableLiveData<OrderFailure>()

    /**
     * If the cache is missing or has no merchant with this id, merchant becomes null, and
     * orderModel is still created with that null merchant.
     */
    fun getMerchantInfo(id: String) {

        merchantId.value = id

        merchant.value = CacheManager2.loadCache(Merchants::class.java)?.merchants?.filter {
            id == it.id
        }?.firstOrNull()

        // Each call replaces the order with a new OrderModel, so any fields set on a previous
        // order are lost.
        orderModel.value = OrderModel().apply {
            merchant = this@MerchantOrderViewModel.merchant.value
        }
    }

    /**
     * MerchantHelper derives the fee from the order's total price. Only the fee of the Shipping
     * copy built here is published, and the currency set on it is not passed on.
     */
    fun checkMerchantShippingInfo(orderProducts: List<MerchantProduct>, shipping: Shipping) {
        val orderTotalPrice = MerchantHelper.getOrderTotalPrice(orderProducts)
        val actualShippingFee = MerchantHelper.getActualShippingFee(orderTotalPrice, shipping)

        merchantShippingFee.value = Shipping().apply {
            currency = shipping.currency
            fee = actualShippingFee
        }.fee
    }

    fun createOrder() {
        val merchant = merchant.value
        // A null merchant compares unequal to true, so it takes the Firestore branch below.
        if (merchant?.shouldUseSwishMerchant == true) {
            onOrderCreatedFinish.value = true
            orderSuccessRequestRegister?.remove()
            orderFailureRequestRegister?.remove()

        } else {
            // If orderModel is null, nothing is written and the progress bar is not shown.
            orderModel.value?.run {
                user = CacheManager2.loadCache(UserModel::class.java)
                // Milliseconds are divided as Longs before the conversion, so fractions are
                // dropped: 12345 ms gives 12.0.
                createdTime = (System.currentTimeMillis() / 1000).toDouble()
                confirmedTime = createdTime
                status = OrderStatuses.STATUS_CONFIRMED.status
                shouldShowProgressbar.value = true

                // The merchant order is written only after the user order succeeds, and the
                // Firestore id generated for the user order is passed to createMerchantOrder.
                FireStoreMerchantApiImpl.createUserOrder(this).addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        val documentId = task.result?.id!!
                        FireStoreMerchantApiImpl.createMerchantOrder(this, documentId)
                            .addOnCompleteListener {
                                // The progress bar is hidden whether or not the merchant write
                                // succeeded. Completion is signalled only on success.
                                shouldShowProgressbar.value = false
                                if (it.isSuccessful) onOrderCreatedFinish.value = true
                            }.addOnFailureListener {
                                Log.e("sdf", "createMerchantOrder failed")
                            }
                    } else {
                        // The user write failed or returned no result, so the progress bar is
                        // hidden and no completion is signalled.
                        shouldShowProgressbar.value = false
                    }
                }.addOnFailureListener {
                    Log.e("sdf", "createUserOrder failed")
                }
            }
        }
    }

    fun requestSwishPaymentStatus(orderId: String) {

        shouldShowProgressbar.value = true
        // Removing the old registration before replacing it keeps repeated calls from stacking
        // listeners.
        orderFailureRequestRegister?.remove()
        orderFailureRequestRegister = FireStoreMerchantApiImpl.getOrderStatus(orderId)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    return@addSnapshotListener
                } else if (value != null) {
                    try {
                        // If toObject returns null, the !! throws, the catch swallows it, and this
                        // listener stays attached waiting for a later snapshot. The other listener
                        // keeps running after this one removes itself.
                        val order = value.toObject(OrderFailure::class.java)!!
                        shouldShowProgressbar.value = false
                        orderFailureRequestRegister?.remove()
                        // postValue delivers later on the main thread while the alert flag is set
                        // immediately, so observers of the alert run before orderFailureModel is
                        // updated.
                        orderFailureModel.postValue(order)
                        shouldShowDeclinedAlert.value = true
                        CacheManager2.removeCache(SMCreatePaymentResponse::class.java.name)
                    } catch (e: RuntimeException) {
                    }

                }
            }

        orderSuccessRequestRegister?.remove()
        // The success listener is attached only when getMerchantInfo has set merchantId. Otherwise
        // only the failure listener watches the order.
        merchantId.value?.let { id ->
            orderSuccessRequestRegister = FireStoreMerchantApiImpl.getMerchantOrderById(id, orderId)
                .addSnapshotListener { value, error ->
                    if (error != null) {
                        return@addSnapshotListener
                    } else if (value != null) {
                        try {
                            val order = value.toObject(OrderModel::class.java)!!
                            shouldShowProgressbar.value = false
                            orderSuccessRequestRegister?.remove()
                            orderSuccessModel.postValue(order)
                            shouldShowPaidSuccessAlert.value = true
                            CacheManager2.removeCache(SMCreatePaymentResponse::class.java.name)
                        } catch (e: RuntimeException) {
                        }

                    }
                }
        }
    }
}
