/*
 * Pairs an order with a Swish payment status; both may be null.
 */
package com.valvarix.android.model.merchant

import com.valvarix.android.model.swishmerchant.SMPaymentStatus

data class OrderFailure(
    var order: OrderModel? = null,
    var swishResponse:SMPaymentStatus? = null
) {
}
