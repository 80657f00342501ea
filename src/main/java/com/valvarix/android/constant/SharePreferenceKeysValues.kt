/*
 * SharedPreferences key names; changing a value leaves entries saved under the old key unread.
 */
package com.valvarix.android.constant

object SharePreferenceKeysValues {
    val SP_SAVE_PICKUP_CONTACT: String = "SP_SAVE_PICKUP_CONTACT"
    val SP_UNREAD_NEW_ORDER_NUM: String = "SP_UNREAD_NEW_ORDER_NUM"
    val SP_UNREAD_NEW_MERCHANT_ORDER_NUM: String = "SP_UNREAD_NEW_MERCHANT_ORDER_NUM"

}
