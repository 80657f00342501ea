/*
 * Holds one notification: its id, the triggering comment, post, merchant and user, the message
 * text and a timestamp; every field is nullable.
 */
package com.valvarix.android.model.user

data class NotificationModel(
    var id: String? = null,
    var commentId: String? = null,    // 触发通知的评论 ID
    var message: String? = null,      // 通知内容
    var postId: String? = null,      // 分享帖子号码
    var timestamp: Double? = null,     // 添加通知时间
    var user: UserModel? = null,  // 触发通知的用户
    var merchantId: String? = null
) {

    /**
     * Sets the id on this same instance and returns it, so the call can be chained.
     */
    fun withId(id: String): NotificationModel {
        this.id = id
        return this
    }
}
