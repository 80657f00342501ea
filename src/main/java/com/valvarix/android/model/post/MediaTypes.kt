/*
 * Two media kinds, image and video, with no values attached.
 */
package com.valvarix.android.model.post

enum class MediaTypes {
    TYPE_IMAGE, TYPE_VIDEO
}
