/*
 * Binds a merchant list, fixed at construction, to preview cards in a RecyclerView and reports
 * taps as merchant ids. Each bound card gets its model through postObserver. With two or more
 * merchants, cards take a fixed width from resources and every card after the first gets a start
 * margin, so they sit side by side with a gap. A lone merchant keeps the layout's own width. The
 * listener is read at tap time, so setClickListener can replace it later.
 */
package com.valvarix.android.view.merchant.section.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.view.merchant.section.MerchantPreviewCard

class MerchantPreviewPagerAdapter internal constructor(
    private val context: Context,
    items: List<MerchantModel>,
    clickListener: ItemClickListener
) :
    RecyclerView.Adapter<MerchantPreviewPagerAdapter.MapPostViewHolder>() {

    private var mItems: List<MerchantModel> = items
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: ItemClickListener = clickListener
    private var itemWidth = 0
    private var itemMargin = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapPostViewHolder {
        val view = mInflater.inflate(R.layout.view_merchant_preview_item, parent, false)
        return MapPostViewHolder(view)
    }

    override fun onBindViewHolder(holder: MapPostViewHolder, position: Int) {
        val model = mItems[position]
        holder.preview_card.postObserver(model)

        // Sizing only applies with two or more items; for example, with three items all take
        // itemWidth, and positions 1 and 2 also get itemMargin.
        if (mItems.size > 1) {
            val params =
                holder.preview_card.layoutParams as ViewGroup.MarginLayoutParams
            params.width = itemWidth
            if (position > 0) params.marginStart = itemMargin
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    fun getItem(position: Int): MerchantModel {
        return mItems[position]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // parent activity will implement this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(merchantId: String)
    }

    inner class MapPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var preview_card = itemView.findViewById<MerchantPreviewCard>(R.id.merchant_preview_card)

        init {
            itemView.setOnClickListener {
                // The merchant is looked up at the holder's current position when tapped, and a
                // null or empty id sends no callback.
                val id = getItem(adapterPosition).id
                if (!id.isNullOrEmpty()) mClickListener.onItemClick(id!!)
            }
        }
    }

    /**
     * Runs after the property initializers, so both pixel sizes are resolved once from dimension
     * resources before any binding.
     */
    init {
        itemWidth = context.resources.getDimensionPixelOffset(R.dimen.map_preview_card_width)
        itemMargin =
            context.resources.getDimensionPixelOffset(R.dimen.default_padding_half)
    }
}
