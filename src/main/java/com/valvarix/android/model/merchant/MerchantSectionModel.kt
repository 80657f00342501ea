/*
 * Describes a merchant section by id, index and translated name, and holds its merchants in a body
 * property.
 */
package com.valvarix.android.model.merchant

import com.google.firebase.firestore.Exclude
import com.valvarix.android.model.TranslationModel

data class MerchantSectionModel(@field:Exclude
                                var id: String? = null,
                                val index: Int? = null,
                                val name: TranslationModel? = null) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var merchants: List<MerchantModel>? = null

    fun withId(id: String): MerchantSectionModel {
        this.id = id
        return this
    }
}
