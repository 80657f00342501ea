/*
 * Holds a banner's content, image URL, list index, timestamp, translated title and raw type
 * string.
 */
package com.valvarix.android.model.post

import com.valvarix.android.model.TranslationModel

data class BannerModel(
    val content: String? = null,

    var imageUrl: String? = null,

    var index: Int = 0,

    var timestamp: Double? = null,

    var title: TranslationModel? = null,

    var type: String? = null
)
