/*
 * Builds a view_category event whose only param is the category string.
 */
package com.valvarix.android.util.tracking

class TrackingViewCategoryEvent(category: String): TrackingEvent() {

    override var eventName = TrackingEvents.view_category
    override var eventParams: Map<String, String>? =
        mapOf(
            Pair("category", category),
        )
}
