/*
 * Builds a product event that carries both product fields and the merchant fields set by its
 * parent class. Together these form one combined parameter map.
 */
package com.valvarix.android.util.tracking

import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantProduct

class TrackingProductEvent(productEvent: TrackingEvents, product: MerchantProduct, val merchant: MerchantModel): TrackingMerchantEvent(productEvent, merchant) {

    override var eventName = productEvent

    /**
     * The parent initializer runs first, so super.eventParams already holds the four merchant
     * entries. Those are added after the product entries, and their keys do not overlap because
     * the prefixes differ. For example, an available value of null is sent as "0".
     */
    init {
        eventParams = hashMapOf(
            Pair("product_name", product.name ?: ""),
            Pair("product_id", product.id ?: ""),
            Pair("product_price", product.price.toString()),
            Pair("product_currency", product.currency ?: ""),
            Pair("product_available", (product.available ?: 0).toString()),
            Pair("product_isActive", product.isActive.toString()),
            Pair("product_index", product.index.toString()),
        ).apply { putAll(super.eventParams?.toMap() ?: mapOf()) }
    }
}
