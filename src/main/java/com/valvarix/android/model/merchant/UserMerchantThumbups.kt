/*
 * Wraps a mutable, initially empty list of strings held in the reviews field.
 */
package com.valvarix.android.model.merchant

data class UserMerchantThumbups(var reviews:MutableList<String> = mutableListOf())
