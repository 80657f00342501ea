package com.valvarix.android.util.diff

import com.valvarix.android.model.post.Comment

/** Comments are the same item when their document ids match. */
class CommentDiffCallback(oldList: List<Comment>?, newList: List<Comment>?) :
    ListDiffCallback<Comment>(oldList, newList, { it.id })
