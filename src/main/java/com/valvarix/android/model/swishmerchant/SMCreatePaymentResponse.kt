/*
 * Pairs a created payment's id with its optional headers, both defaulting to null.
 */
package com.valvarix.android.model.swishmerchant

data class SMCreatePaymentResponse(val id : String? = null, val headers: SMCreatePaymentHeaders? = null)
