/*
 * Four payment states, each carrying a value string identical to its constant name.
 */
package com.valvarix.android.model.swishmerchant

enum class SMPaymentStatuses(val value: String) {
    CREATED("CREATED"),
    DECLINED("DECLINED"),
    PAID("PAID"),
    ERROR("ERROR")
}
