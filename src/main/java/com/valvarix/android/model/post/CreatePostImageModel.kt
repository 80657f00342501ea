/*
 * Pairs a picker Image and a Media with a sort order, and mediaType chooses which one supplies the
 * image.
 */
package com.valvarix.android.model.post

import com.esafirm.imagepicker.model.Image

class CreatePostImageModel(
    var localImage: Image,
    var liveImage: Media,
    var mediaType: CreatePostImageMediaTypes,
    var order: Long
) {
    /**
     * LOCAL reads the picker path and LIVE reads the Media url, so both objects must be given even
     * though only one is read.
     */
    val imageUrlOrPath: String?
        get() = when (mediaType) {
            CreatePostImageMediaTypes.TYPE_IMAGE_LOCAL -> localImage.path
            CreatePostImageMediaTypes.TYPE_IMAGE_LIVE -> liveImage.url
        }
}
