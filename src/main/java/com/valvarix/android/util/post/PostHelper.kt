/*
 * Answers post-related questions from data held in CacheManager2. It records and checks the ids of
 * viewed posts, and tells whether a post's author is linked to an active merchant that has a
 * shopping button.
 */
package com.valvarix.android.util.post

import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.post.ViewedPostIds
import com.valvarix.android.util.cache.CacheManager2

object PostHelper {
    fun addViewedPostIds(postId: String) {
        var viewedIds = CacheManager2.loadCache(ViewedPostIds::class.java)
        // When no record is cached yet, a new one holding only this id is created.
        viewedIds = viewedIds?.apply { ids.add(postId) } ?: ViewedPostIds(mutableSetOf(postId))
        CacheManager2.saveCache(viewedIds)
    }

    fun hasViewedPostIds(postId: String): Boolean = CacheManager2.loadCache(ViewedPostIds::class.java)?.ids?.any { it == postId }
        ?: false

    fun isMerchantPost(postModel: PostModel): Boolean {
        val hasMerchant = !postModel.user?.relatedMerchant.isNullOrEmpty()
        val merchants = CacheManager2.loadCache(Merchants::class.java)
        val merchant = merchants?.merchants?.find { postModel.user?.relatedMerchant == it.id }
        // An unknown merchant or a null flag counts as false.
        return hasMerchant && merchant?.isActive ?: false && merchant?.hasShoppingButton ?: false
    }
}
