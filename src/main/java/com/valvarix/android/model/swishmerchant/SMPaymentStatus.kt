/*
 * Mutable payment status record whose status is a nullable String rather than an SMPaymentStatuses
 * value.
 */
package com.valvarix.android.model.swishmerchant

data class SMPaymentStatus(var id: String? = null,
                           var callbackUrl: String? = null,
                           var status: String? = null,
                           var errorCode: String? = null) {
}
