/*
 * Groups categories under a translated name and an index; the category list defaults to empty.
 */
package com.valvarix.android.model.categoryperonalization

import com.valvarix.android.model.TranslationModel

data class GroupCategory(
    var categories: List<Category> = ArrayList(),
    val index: Int = 0,
    var name: TranslationModel? = null
)
