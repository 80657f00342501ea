/*
 * Carries three optional header strings for a created payment, each defaulting to null.
 */
package com.valvarix.android.model.swishmerchant

data class SMCreatePaymentHeaders(
    val location: String? = null,
    val paymentrequesttoken: String? = null,
    val date: String? = null
)
