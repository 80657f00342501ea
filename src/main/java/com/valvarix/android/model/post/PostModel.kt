/*
 * Holds one post read from or written to Firestore, and lets the post be placed on a map as a
 * cluster item by its location. The document id is kept out of the stored fields, so withId sets
 * it after reading and returns the same instance for chaining.
 */
package com.valvarix.android.model.post

import com.esafirm.imagepicker.model.Image
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.maps.android.clustering.ClusterItem
import com.valvarix.android.model.user.UserModel
import java.util.ArrayList

@IgnoreExtraProperties
data class PostModel(
    @Exclude var id: String? = null,
    var user: UserModel? = null,
    var category: Int? = null,
    var comments: List<Comment>? = null,
    var totalComments: Int? = 0,
    var totalLikes: Int? = 0,
    var info: String? = null,
    var userId: String? = null,
    var timestamp: Double? = null,
    var lastEdit: Double? = null,
    var medias: List<Media>? = null,
    var location: Location? = null,
    var likedBy: MutableMap<String, Boolean> = mutableMapOf(),
    var firstImageUrl: String? = null,
    var viewCount: Int? = null,
    @JvmField var isExpired: Boolean? = false
) : ClusterItem {

    fun withId(id: String): PostModel {
        this.id = id
        return this
    }

    /**
     * A missing key and a stored false both count as not liked.
     */
    fun isLikedByUser(userId: String): Boolean {
        return likedBy[userId] == true
    }

    fun getCreatePostImageModels(): List<CreatePostImageModel> {
        return ArrayList<CreatePostImageModel>().apply {
            // Each media becomes a live-typed model at its own index, with a placeholder picker
            // image and the index as its id; null medias gives an empty list.
            medias?.forEachIndexed { index, media: Media ->
                add(
                    index,
                    CreatePostImageModel(Image(0, "", ""), media,
                        CreatePostImageMediaTypes.TYPE_IMAGE_LIVE, index.toLong())
                )
            }
        }
    }

    /**
     * Missing coordinates fall back to 0.0, which places such posts at latitude 0, longitude 0.
     */
    override fun getPosition(): LatLng {
        return LatLng(this.location?.locationLat ?: 0.0, this.location?.locationLon ?: 0.0)
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getSnippet(): String {
        return ""
    }

}
