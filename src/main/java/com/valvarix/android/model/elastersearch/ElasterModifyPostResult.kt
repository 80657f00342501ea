package com.valvarix.android.model.elastersearch

/**
 * Carries only the _id of the modified post document.
 */
data class ElasterModifyPostResult(
    val _id: String
)
