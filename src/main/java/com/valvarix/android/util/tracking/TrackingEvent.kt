package com.valvarix.android.util.tracking

/**
 * An analytics event: GATrackerHelper logs it under eventName's constant name, with eventParams
 * as string params.
 */
abstract class TrackingEvent {
    abstract var eventName: TrackingEvents
    abstract var eventParams: Map<String, String>?
}
