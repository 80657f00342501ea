/*
 * Holds a text value; editable sits outside equals, hashCode and copy.
 */
package com.valvarix.android.model.merchant

data class Message(var value: String? = null) {
    var editable: Boolean = false
}
