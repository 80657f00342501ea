/*
 * Describes one pickup option: info text, a location, and either repeating TimeDuration slots or
 * non-repeating dates, flagged by isRepeat and isActive.
 */
package com.valvarix.android.model.merchant

import com.valvarix.android.model.post.Location

data class MerchantPickup(
    var info: String? = null,

    var location: Location? = null,

    // Repeat
    var repeat: Map<String, List<TimeDuration>>? = null
) {
    @JvmField
    var isActive: Boolean = false
    @JvmField
    var isRepeat: Boolean = false

    // Non Repeat
    var nonRepeatDates: List<NoRepeatDate>? = null
}
