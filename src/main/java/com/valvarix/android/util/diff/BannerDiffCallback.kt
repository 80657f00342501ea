package com.valvarix.android.util.diff

import com.valvarix.android.model.post.BannerModel

/** Banners have no id, so the content they open (a URL or a post id) identifies them. */
class BannerDiffCallback(oldList: List<BannerModel>?, newList: List<BannerModel>?) :
    ListDiffCallback<BannerModel>(oldList, newList, { it.content })
