/*
 * Holds mutable delivery contact details; every field is nullable and defaults to null.
 */
package com.valvarix.android.model.merchant

data class Delivery (
    var address: String? = null,
    var name: String? = null,
    var phone: String? = null,
    var postNumber: String? = null
)
