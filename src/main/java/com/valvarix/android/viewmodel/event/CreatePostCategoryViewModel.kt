/*
 * Publishes the category groups a post can be created under, read from the cache. VIP users get
 * every cached group as it is. Other users get copies of each group that keep only the non-VIP
 * categories.
 */
package com.valvarix.android.viewmodel.event

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valvarix.android.model.categoryperonalization.CloudCategoryGroups
import com.valvarix.android.model.categoryperonalization.GroupCategory
import com.valvarix.android.util.cache.CacheManager2

class CreatePostCategoryViewModel : ViewModel() {

    var category = MutableLiveData<Int>()
    var groupCategories = MutableLiveData<List<GroupCategory>>()

    fun readCategories(isVip: Boolean) {
        val repo = CacheManager2.loadCache(CloudCategoryGroups::class.java)
        if (isVip) {
            groupCategories.postValue(repo?.categoryGroups)
        } else {
            val nonVipGroupCategories = mutableListOf<GroupCategory>()
            val iterator = repo?.categoryGroups?.iterator()
            while (iterator != null && iterator.hasNext()) {
                val cachedGroup = iterator.next()
                // The group is copied so only the copy gets the filtered list. For example, a
                // group holding A (VIP) and B yields a copy holding just B, and the cached group
                // keeps both.
                val group = cachedGroup.copy()
                val categories = cachedGroup.categories.filter {
                    !(it.isVIP)
                }
                if (categories.isNotEmpty()) {
                    group.categories = categories
                    nonVipGroupCategories.add(group)
                } else {
                    // 没有非 VIP 分类的分组从缓存列表中移除
                    iterator.remove()
                }
            }

            // When the cache is empty, this path posts an empty list, while the VIP path posts
            // null.
            groupCategories.postValue(nonVipGroupCategories)
        }
    }

}
