/*
 * Describes one category by its color, group, order, icon URL and translated name; index is the
 * key that CategoryPsModel and CloudCategories match categories on.
 */
package com.valvarix.android.model.categoryperonalization

import com.valvarix.android.model.TranslationModel

data class Category(var colorRGB: ColorRGB? = null,
                     var index: Int = 0,
                     var group: Int = 0,
                     @JvmField val isVIP: Boolean = false,
                     var name: TranslationModel? = null,
                     var iconUrl: String? = null,
                     var order: Int = 0) {

}
