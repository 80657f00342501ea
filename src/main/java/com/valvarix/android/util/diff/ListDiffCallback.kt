package com.valvarix.android.util.diff

import androidx.recyclerview.widget.DiffUtil

/**
 * Items are the same when the keys that [key] gives match, and unchanged when all their fields are
 * equal. A null list counts as empty.
 */
open class ListDiffCallback<T>(
    private val oldList: List<T>?,
    private val newList: List<T>?,
    private val key: (T) -> Any?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList?.size ?: 0

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        key(oldList!![oldItemPosition]) == key(newList!![newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition] == newList!![newItemPosition]
}
