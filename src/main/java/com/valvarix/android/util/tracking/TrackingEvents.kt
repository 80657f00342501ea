/*
 * Lists the event names sent to analytics. Because LogEvent uses each constant's name as the
 * logged string, renaming a constant changes the event name that reaches the backend.
 */
package com.valvarix.android.util.tracking

enum class TrackingEvents() {
    view_post,

    like_post,

    share_post,

    bookmark_post,

    comment_post,

    create_post,

    // shop
    view_merchant_page,

    // shop
    add_product_to_cart,

    // shop
    remove_product_from_cart,

    // shop
    view_shopping_cart,

    discard_shopping_cart,

    choose_pickup,

    discard_pickup,

    choose_shipping,

    discard_shipping,

    confirm_order,

    discard_order,

    /**
     * These four constants follow a single payment attempt: its start, its success or failure, and
     * a manual return.
     */
    start_pay_by_swish,

    success_pay_by_swish,

    failure_pay_by_swish,

    manual_return_from_swish,

    comment_merchant,

    share_merchant,

    view_category,

    view_user,

    view_banner,

    user_search,

    unknown
}
