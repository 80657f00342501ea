/*
 * Media entry with an integer type code and a url, both nullable.
 */
package com.valvarix.android.model.post

data class Media(
    var type: Int? = null,

    var url: String? = null
)
