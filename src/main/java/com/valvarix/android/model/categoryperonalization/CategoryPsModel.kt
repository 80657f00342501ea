/*
 * At construction, builds a selected list and a pool from the cached cloud categories, splitting
 * them by a fixed set of default indexes; addItem and removeItem then edit whichever list the
 * caller passes.
 */
package com.valvarix.android.model.categoryperonalization

import com.valvarix.android.util.cache.CacheManager2

class CategoryPsModel {
    var selectedCategoryPModels: MutableList<CategoryPModel> = mutableListOf()
    var poolCategoryPModels: MutableList<CategoryPModel> = mutableListOf()
    private val defaultSelectedCategoryIndexs = intArrayOf(12,16,5,15,7)

    init {
        // If the cache returns null, both lists stay empty.
        val cloudCategories = CacheManager2.loadCache(
            CloudCategories::class.java
        )

        // The selected list follows this array's order, not the cache's; indexes with no match are
        // skipped.
        defaultSelectedCategoryIndexs.forEach { index ->
            cloudCategories?.categories?.firstOrNull { it.index ==  index }?.let { selectedCategoryPModels.add(CategoryPModel(it)) }
        }
        cloudCategories?.categories?.let {
            for (i in it.indices){
                if(!defaultSelectedCategoryIndexs.contains(it[i].index))
                    poolCategoryPModels.add(CategoryPModel(it[i]))
            }

        }


    }



    fun addItem(categoryPModels: MutableList<CategoryPModel>, item: CategoryPModel) {
        categoryPModels.add(item)
    }

    fun removeItem(categoryPModels: MutableList<CategoryPModel>, position: Int) {
        categoryPModels.removeAt(position)
    }

}
