/*
 * Builds a view_user event carrying the viewed user's name and id as params.
 */
package com.valvarix.android.util.tracking

class TrackingViewUserEvent(userName: String, userId: String): TrackingEvent() {

    override var eventName = TrackingEvents.view_user
    override var eventParams: Map<String, String>? =
        mapOf(
            Pair("user_name", userName),
            Pair("user_id", userId)
        )
}
