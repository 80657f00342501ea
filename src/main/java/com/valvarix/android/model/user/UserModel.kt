/*
 * Describes a user stored through Firestore, with profile fields, a VIP flag, a like total and a
 * map of which user ids liked them; id and providerId are excluded from Firestore mapping.
 */
package com.valvarix.android.model.user

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Unknown document fields are ignored instead of failing the mapping.
 */
@IgnoreExtraProperties
data class UserModel (
    @Exclude
    var id: String? = null,
    var name: String? = null,
    var profileUrl: String? = null,
    var fcmToken: String? = null,
    var bio: String? = null,
    @JvmField
    var isVip: Boolean = false,
    var likedBy: MutableMap<String, Boolean> = mutableMapOf(),
    var totalLikes: Int? = 0,
    var relatedMerchant: String? = null,

    @Exclude
    var providerId: String? = null,
    ){
    /**
     * Because id is excluded from mapping, it is set here on this same instance, which is then
     * returned.
     */
    fun withId(id: String): UserModel {
        this.id = id
        return this
    }

    // 实现一个辅助方法来检查用户是否点赞
    fun isLikedByUser(userId: String): Boolean {
        // A user id missing from the map counts as not liked.
        return likedBy[userId] ?: false
    }
}
