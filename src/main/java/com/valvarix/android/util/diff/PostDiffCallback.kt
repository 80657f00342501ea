package com.valvarix.android.util.diff

import com.valvarix.android.model.post.PostModel

/** Posts are the same item when their document ids match. */
class PostDiffCallback(oldList: List<PostModel>?, newList: List<PostModel>?) :
    ListDiffCallback<PostModel>(oldList, newList, { it.id })
