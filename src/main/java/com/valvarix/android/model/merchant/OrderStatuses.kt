/*
 * Pairs each stored order status string with a color and a string resource for display.
 */
package com.valvarix.android.model.merchant

import com.valvarix.android.R

enum class OrderStatuses(var status: String, var color: Int,var stringRes: Int) {
    STATUS_PENDING("pending", R.color.orange_yellow, stringRes = R.string.order_pending),
    STATUS_CONFIRMED("confirmed", R.color.green_apple, stringRes = R.string.order_confirmed),
    STATUS_DELIVERED("delivered", R.color.steel, stringRes = R.string.order_delivered);

    companion object {
        /**
         * Case-sensitive match: "Confirmed" or any unknown string falls back to STATUS_PENDING, so
         * an unrecognised status shows as pending.
         */
        fun fromStatus(status: String): OrderStatuses {
            return values().firstOrNull { it.status.equals(status, ignoreCase = false) } ?: STATUS_PENDING
        }
    }
}
