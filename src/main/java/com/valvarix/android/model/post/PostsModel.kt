/*
 * Wraps a list of posts, which stays null until one is set.
 */
package com.valvarix.android.model.post

data class PostsModel(
    var posts: List<PostModel>? = null
)
