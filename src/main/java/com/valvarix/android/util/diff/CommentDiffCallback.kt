package com.valvarix.android.util.diff

import androidx.recyclerview.widget.DiffUtil
import com.valvarix.android.model.post.Comment

/**
 * Comments are the same item when their document ids match, and unchanged when all their fields
 * are equal.
 */
class CommentDiffCallback(private val oldList: List<Comment>?, private val newList: List<Comment>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList?.size ?: 0

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition].id == newList!![newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList!![oldItemPosition] == newList!![newItemPosition]
}
