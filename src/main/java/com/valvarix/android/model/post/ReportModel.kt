/*
 * Holds a report message with the user and timestamp attached to it.
 */
package com.valvarix.android.model.post

import com.valvarix.android.model.user.UserModel

data class ReportModel(
    var message: String? = null,
    var user: UserModel? = null,
    var timestamp: Double? = null
)
