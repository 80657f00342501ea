/*
 * Pairs one date, stored as a Double, with its time durations.
 */
package com.valvarix.android.model.merchant

data class NoRepeatDate(
        var date: Double? = null,
        var durations: List<TimeDuration>? = null)
