/*
 * Describes where and when an order is picked up; every field defaults to null.
 */
package com.valvarix.android.model.merchant

import com.valvarix.android.model.post.Location

data class OrderPickUpModel(
    var info: String? = null,
    var location: Location? = null,
    var date: Double? = null,
    var duration: TimeDuration? = null
)
