package com.valvarix.android.model.user

//用户反馈
data class FeedbackModel (
    var feedback: String? = null,
    var timestamp: Double? = null,
    var user: UserModel? = null,
    var email: String? = null,
    var deviceInfo: String? = null,
)
