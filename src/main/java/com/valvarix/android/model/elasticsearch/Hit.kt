/*
 * One post search hit, whose _source holds the stored PostModel document.
 */
package com.valvarix.android.model.elasticsearch

import com.valvarix.android.model.post.PostModel

data class Hit(
    val _index: String,
    val _id: String,
    val _source: PostModel
)
