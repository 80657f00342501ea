/*
 * Builds a merchant event with four merchant fields as string params, sending a null name or phone
 * as "". The class is open so product events can add their own params to it.
 */
package com.valvarix.android.util.tracking

import com.valvarix.android.model.merchant.MerchantModel

open class TrackingMerchantEvent(merchantEvent: TrackingEvents, merchant: MerchantModel): TrackingEvent() {

    override var eventName = merchantEvent
    override var eventParams: Map<String, String>? = mapOf(
        Pair("merchant_name", merchant.name ?: ""),
        Pair("merchant_phone", merchant.phoneNumber ?: ""),
        Pair("merchant_isActive", merchant.isActive.toString()),
        Pair("merchant_index", merchant.index.toString()),
    )
}
