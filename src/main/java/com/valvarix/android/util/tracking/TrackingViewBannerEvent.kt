/*
 * Builds a view_banner event carrying the banner's title and type as params.
 */
package com.valvarix.android.util.tracking

class TrackingViewBannerEvent(bannerTitle: String, bannerType: String): TrackingEvent() {

    override var eventName = TrackingEvents.view_banner
    override var eventParams: Map<String, String>? =
        mapOf(
            Pair("banner_title", bannerTitle),
            Pair("banner_type", bannerType)
        )
}
