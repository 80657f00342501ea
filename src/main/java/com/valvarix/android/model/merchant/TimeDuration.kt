/*
 * Optional start and end times as Doubles; nothing checks their order.
 */
package com.valvarix.android.model.merchant

data class TimeDuration(
    var startTime:Double? = null,
    var endTime:Double? = null
)
