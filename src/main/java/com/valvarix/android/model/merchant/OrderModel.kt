/*
 * Holds one order as a Firestore-mapped object, and document fields with no matching property are
 * ignored on read. The id is excluded from serialization, so it is attached afterwards through
 * withId, which changes this instance and returns it for chaining.
 */
package com.valvarix.android.model.merchant

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.valvarix.android.model.user.UserModel

val SWISH_MERCHANT_PAYMENT_ORDER_ID_LENGTH = 30
@IgnoreExtraProperties
data class OrderModel(
    @field:Exclude var id: String? = null,
    var confirmedTime: Double? = null,
    var createdTime: Double? = null,
    var deliveredTime: Double? = null,
    var merchant: MerchantModel? = null,
    var user: UserModel? = null,
    var products: List<MerchantProduct>? = null,
    var pickup: OrderPickUpModel? = null,
    var totalPrice: Double? = null,
    var contactNumber: String? = null,
    var orderId: String? = null,
    var note: String? = null,
    var delivery: Delivery? = null,
    var shippingFee: Double? = 0.0
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString; it defaults
     * to "pending".
     */
    var status: String = OrderStatuses.STATUS_PENDING.status
    fun withId(id: String): OrderModel {
        this.id = id
        return this
    }

    /**
     * An id longer than 30 characters counts as a Swish merchant payment; a null id counts as
     * length 0 and gives false.
     */
    fun isSwishMerchantPayment(): Boolean {
        return (id?.length ?: 0) > SWISH_MERCHANT_PAYMENT_ORDER_ID_LENGTH
    }
}
