/*
 * Tells whether a post image comes from the local picker or a Media.
 */
package com.valvarix.android.model.post

enum class CreatePostImageMediaTypes {
    TYPE_IMAGE_LOCAL, TYPE_IMAGE_LIVE
}
