/*
 * Outgoing counterpart built from nested Payee, Amount and Message objects, all nullable.
 */
package com.valvarix.android.model.merchant

data class SwishOutGoingModel(
    var payee:Payee? = null,
    var amount:Amount? = null,
    var message: Message? = null
) {
    /**
     * Declared in the body, so data-class equality and copy skip it.
     */
    var version = 1
}
