package com.valvarix.android.util.diff

import com.valvarix.android.model.merchant.MerchantModel

/** Merchants are the same item when their document ids match. */
class MerchantDiffCallback(oldList: List<MerchantModel>?, newList: List<MerchantModel>?) :
    ListDiffCallback<MerchantModel>(oldList, newList, { it.id })
