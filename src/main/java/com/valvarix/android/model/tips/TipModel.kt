/*
 * Holds a tip's optional id, cover image URL, translated name and zero-default index.
 */
package com.valvarix.android.model.tips

import com.valvarix.android.model.TranslationModel

data class TipModel(
    val coverImageUrl: String? = null,
    val id: String? = null,
    val index: Int = 0,
    var name: TranslationModel? = null
)
