/*
 * Holds one merchant product mapped from Firestore. Unknown fields are ignored, and id is excluded
 * from mapping, so withId sets it in place and returns the same instance.
 */
package com.valvarix.android.model.merchant

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.valvarix.android.model.post.Media

@IgnoreExtraProperties
data class MerchantProduct(
    @field:Exclude var id: String? = null,
    var available: Int? = null,
    var currency: String? = null,
    var info: String? = null,
    var medias: List<Media>? = null,
    var name: String? = null,
    var unit: String? = null,
    var discount: ProductDiscount? = null
) {
    var index: Int = 0
    var orderNum: Int = 0
    var price: Double = 0.0
    /**
     * A nullable Boolean kept as a public field, so a stored null stays null rather than becoming
     * false.
     */
    @JvmField
    var isActive: Boolean? = false

    fun withId(id: String): MerchantProduct {
        this.id = id
        return this
    }
}
