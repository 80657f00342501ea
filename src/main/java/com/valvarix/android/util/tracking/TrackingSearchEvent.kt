/*
 * Builds a user_search event whose only param is the search keyword.
 */
package com.valvarix.android.util.tracking

class TrackingSearchEvent(keyword: String): TrackingEvent() {

    override var eventName = TrackingEvents.user_search
    override var eventParams: Map<String, String>? =
        mapOf(
            Pair("keyword", keyword),
        )
}
