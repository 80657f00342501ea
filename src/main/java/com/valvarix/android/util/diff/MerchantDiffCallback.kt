package com.valvarix.android.util.diff

import androidx.recyclerview.widget.DiffUtil
import com.valvarix.android.model.merchant.MerchantModel

/**
 * Merchants are the same item when their document ids match, and unchanged when all their
 * constructor fields are equal.
 */
class MerchantDiffCallback(private val oldList: List<MerchantModel>?, private val newList: List<MerchantModel>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList?.size ?: 0

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition].id == newList!![newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition] == newList!![newItemPosition]
}
