/*
 * Mutable request for creating a payment. Every field is nullable and defaults to null, except
 * amount, which starts at 0.0.
 */
package com.valvarix.android.model.swishmerchant

import com.valvarix.android.model.merchant.OrderModel

data class SMCreatePaymentRequest(var payeeAlias: String? = null,
                                  var amount: Double? = 0.0,
                                  var currency: String? = null,
                                  var message:String? =null,
                                  var order: OrderModel? = null) {
}
