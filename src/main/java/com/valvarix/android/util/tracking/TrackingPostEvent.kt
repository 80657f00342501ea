/*
 * Builds a post event whose params describe the post, with null ids and names sent as empty
 * strings. Post fields are read when the object is created, so later changes to the post are not
 * reflected.
 */
package com.valvarix.android.util.tracking

import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.cache.CacheManager2

class TrackingPostEvent(postEvent: TrackingEvents, post: PostModel): TrackingEvent() {

    override var eventName = postEvent
    override var eventParams: Map<String, String>? =
        mapOf(
            Pair("post_id", post.id ?: ""),
            Pair("post_user", post.user?.name ?: ""),
            Pair("post_viewCount", post.viewCount.toString()),
            Pair("post_timestamp", post.timestamp.toString()),
            Pair("post_category", CacheManager2.loadCache(CloudCategories::class.java)?.getCategoryByIndex(post.category ?: 0)?.name?.name ?: ""),
            Pair("post_short_info", post.info.toString()),
    )
}
