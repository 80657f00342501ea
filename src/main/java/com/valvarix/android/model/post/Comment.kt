/*
 * Holds a comment's message, author, timestamp, recipient uid and media; id is excluded from
 * Firestore field mapping.
 */
package com.valvarix.android.model.post

import com.google.firebase.firestore.Exclude
import com.valvarix.android.model.user.UserModel

data class Comment(
    @field:Exclude
    var id: String? = null,

    var message: String? = null,

    var user: UserModel? = null,

    var timestamp: Double? = null,

    var toUid: String? = null,

    var medias: List<Media>? = null
) {
    /**
     * Sets the id on this same instance and returns it, so calls can be chained.
     */
    fun withId(id: String): Comment {
        this.id = id
        return this
    }
}
