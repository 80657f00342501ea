/*
 * Links each lowercase day name to the matching com.google.type.DayOfWeek and java.util.Calendar
 * day constant.
 */
package com.valvarix.android.model.merchant

import com.google.type.DayOfWeek

enum class PickUpDays(
    var day: String,
    var dayOfWeek: DayOfWeek,
    var calendarDay: Int
) {
    /**
     * Fallback entry; its calendar value of -1 matches no Calendar day constant.
     */
    DAY_OF_WEEK_UNSPECIFIED("DAY_OF_WEEK_UNSPECIFIED", DayOfWeek.DAY_OF_WEEK_UNSPECIFIED, -1),
    Monday("monday", DayOfWeek.MONDAY, java.util.Calendar.MONDAY),
    Tuesday("tuesday", DayOfWeek.TUESDAY, java.util.Calendar.TUESDAY),
    Wednesday("wednesday", DayOfWeek.WEDNESDAY, java.util.Calendar.WEDNESDAY),
    Thursday("thursday", DayOfWeek.THURSDAY, java.util.Calendar.THURSDAY),
    Friday("friday", DayOfWeek.FRIDAY, java.util.Calendar.FRIDAY),
    Saturday("saturday", DayOfWeek.SATURDAY, java.util.Calendar.SATURDAY),
    Sunday("sunday", DayOfWeek.SUNDAY, java.util.Calendar.SUNDAY);

    companion object {
        /**
         * Case-sensitive: "monday" returns Monday, but "Monday" or an unknown string returns
         * DAY_OF_WEEK_UNSPECIFIED.
         */
        fun fromDay(day: String): PickUpDays {
            return values().firstOrNull { it.day.equals(day, ignoreCase = false) } ?: DAY_OF_WEEK_UNSPECIFIED
        }
    }
}
