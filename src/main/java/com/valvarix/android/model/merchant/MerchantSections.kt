/*
 * Wraps a non-null list of merchant sections in one object.
 */
package com.valvarix.android.model.merchant

data class MerchantSections(val sections: List<MerchantSectionModel>)
