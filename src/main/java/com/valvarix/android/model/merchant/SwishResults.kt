/*
 * Maps lowercase result strings to enum values, falling back to Unknown for anything unmatched.
 */
package com.valvarix.android.model.merchant

enum class SwishResults(val result:String) {
    Paid("paid"),
    NotPaid("notpaid"),
    Unknown("unknown");
    companion object {
        /**
         * Exact, case-sensitive match: "paid" gives Paid, but "PAID" gives Unknown.
         */
        fun fromResult(result: String): SwishResults = values().firstOrNull { it.result == result } ?: Unknown
    }
}
