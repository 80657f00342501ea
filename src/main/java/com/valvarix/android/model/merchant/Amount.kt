/*
 * Holds an optional numeric value that stays null unless set.
 */
package com.valvarix.android.model.merchant

data class Amount (
    var value: Double? = null
)
