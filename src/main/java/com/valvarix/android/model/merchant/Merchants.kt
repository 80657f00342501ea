/*
 * Wraps a non-null list of merchants in one object.
 */
package com.valvarix.android.model.merchant

data class Merchants(val merchants: List<MerchantModel>)
