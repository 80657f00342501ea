/*
 * Holds app-wide values shared between screens: activity request codes, a permission request code,
 * page fragment tags, web addresses and a broadcast action name.
 */
package com.valvarix.android.constant

object Constants {
    /**
     * Request codes run from 1000 upward and must stay distinct, so a returning result can be
     * matched to the screen that was started.
     */
    val REQUEST_CODE_LOGIN = 1000
    val REQUEST_CODE_CREATE_EVENT_VIEW = 1001
    val REQUEST_CODE_LOCATION_PICKER_VIEW = 1002
    val REQUEST_CODE_CREATE_COMMENT_VIEW = 1003
    val REQUEST_CODE_CREATE_REPORT_VIEW = 1004
    val REQUEST_CODE_SETTINGS_VIEW = 1005
    val REQUEST_CODE_CREATE_FEEDBACK_VIEW = 1006
    val REQUEST_CODE_EDIT_EVENT_VIEW = 1007
    val REQUEST_CODE_POST_DETAIL_VIEW = 1008
    val REQUEST_CODE_MERCHANT_ORDER_VIEW = 1009
    val REQUEST_CODE_SWISH_VIEW = 1010
    val REQUEST_CODE_MERCHANT_PROFILE_VIEW = 1011
    val REQUEST_CODE_MERCHANT_REVIEWS_LIST_VIEW = 1012
    val REQUEST_CODE_SETTINGS_APP_LANGUAGE_VIEW = 1013

    /**
     * Uses the 2000 range, apart from the activity request codes.
     */
    val REQUEST_PERMISSION_LOCATION = 2001

    /**
     * Each tag already includes its leading '#'.
     */
    val URL_TAG_DATA_PRIVACY = "#dataPolicy"
    val URL_TAG_COOKIE = "#cookie"
    val URL_TAG_PRIVACY_POLICY = "#privacyPolicy"
    val URL_TAG_TERMS = "#terms"
    val URL_PRIVACY_POLICY: String = "https://www.company.example/privacy-policy.html"
    val URL_TC: String = "https://www.company.example/terms-and-conditions.html"
    val URL_ABOUT: String = "https://www.company.example"
    /**
     * Contains a %s placeholder, so it must be passed through String.format with one argument
     * before use.
     */
    val URL_MERCHANT: String = "https://merchants.company.example/?signInSuccessUrl=/merchant/%s/info?mobileView"
    val URL_MERCHANT_APPLY: String = "https://www.app.company.example/activities/merchant/register"
    /**
     * Its %s is filled by String.format; the variant below is the same address cut off at the
     * final slash.
     */
    val URL_MERCHANT_SHARE: String = "https://www.app.company.example/merchantsocialshare/%s"
    val URL_MERCHANT_SHARE_WITHOUT_PARAM: String = "https://www.app.company.example/merchantsocialshare/"

    /**
     * Senders and receivers must use this exact string.
     */
    val BroadcastAction_Notification: String = "BroadcastAction_Notification"

}
