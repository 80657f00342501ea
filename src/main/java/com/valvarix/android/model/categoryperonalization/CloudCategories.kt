/*
 * getCategoryByIndex returns the first category with that index, or null if none matches or the
 * list is null.
 */
package com.valvarix.android.model.categoryperonalization

data class CloudCategories(var categories: List<Category>? = null) {
    public fun getCategoryByIndex(index: Int): Category? {
        return categories?.firstOrNull { it.index == index }

    }
}
