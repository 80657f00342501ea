/*
 * Feeds a horizontal strip of post preview cards and reports taps as the post's document id. Posts
 * come in through the constructor and are never replaced. Each bind passes a post and its
 * category, looked up in cloudCategories, to the card. When there is more than one post, each card
 * gets a fixed width and a leading gap between neighbours. Card taps go through the holder, which
 * reads the post at its current position and calls the listener.
 */
package com.valvarix.android.view.map.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.map.PostPreviewCard

class PostPreviewPagerAdapter(private val context: Context, items: List<PostModel>,
                              private var cloudCategories: CloudCategories,
                              clickListener: PostPreviewPagerAdapter.ItemClickListener)
    : RecyclerView.Adapter<PostPreviewPagerAdapter.MapPostViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mItems: List<PostModel> = items
    /**
     * Pixel sizes are read once from dimension resources and applied only when several cards are
     * shown.
     */
    private var itemWidth = context.resources.getDimensionPixelOffset(R.dimen.map_preview_card_width)
    private var itemMargin = context.resources.getDimensionPixelOffset(R.dimen.default_padding_half)
    private var isSingleType = false
    private var mClickListener: PostPreviewPagerAdapter.ItemClickListener = clickListener

    interface ItemClickListener {
        fun onItemClick(postModelDocId: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapPostViewHolder {
        val view = mInflater.inflate(R.layout.view_post_preview_item, parent, false)
        return MapPostViewHolder(view)
    }

    override fun onBindViewHolder(holder: MapPostViewHolder, position: Int) {
        val post = mItems[position]
        // The post's category index selects the category from cloudCategories. If the lookup
        // returns null, the default category from GeneralUtils is used.
        holder.preview_card.postObserver(post,
            cloudCategories.getCategoryByIndex(post.category!!)?: GeneralUtils.getDefaultCategory())
        // A single card keeps the width and margin from its XML layout. With several cards, every
        // card gets itemWidth, and only the first has no start margin. For example, with three
        // posts the margins at positions 0, 1 and 2 are 0, itemMargin and itemMargin.
        if (mItems.size > 1) {
            val layoutParams = holder.preview_card.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.width = itemWidth
            layoutParams.marginStart = if (position > 0) itemMargin else 0
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    fun getItem(position: Int): PostModel {
        return mItems[position]
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    inner class MapPostViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        var preview_card = itemView.findViewById<PostPreviewCard>(R.id.post_preview_card)

        init {
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Reads the post at the holder's current adapter position at tap time, and
                    // calls the listener only when the id is neither null nor empty.
                    val id = getItem(adapterPosition).id
                    if (!id.isNullOrEmpty())mClickListener.onItemClick(id)
                }
            })
        }
    }
}
