package com.valvarix.android.util.diff

import androidx.recyclerview.widget.DiffUtil
import com.valvarix.android.model.post.BannerModel

/**
 * Banners have no id, so the content they open (a URL or a post id) identifies them. They are
 * unchanged when all their fields are equal.
 */
class BannerDiffCallback(private val oldList: List<BannerModel>?, private val newList: List<BannerModel>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList?.size ?: 0

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition].content == newList!![newItemPosition].content

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition] == newList!![newItemPosition]
}
