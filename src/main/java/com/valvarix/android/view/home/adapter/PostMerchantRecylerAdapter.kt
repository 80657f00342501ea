/*
 * Binds merchant entries to rows that show a rounded cover image, a name and a description, capped
 * at MerchantSectionRecylerAdapter.MAX_MERCHANT_ITEMS rows. The list starts empty, and setData
 * swaps in a new one and refreshes all rows. A click on a row is passed with its adapter position
 * to the listener set through setClickListener, which can then call getItem for the merchant.
 */
package com.valvarix.android.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.view.merchant.adapter.MerchantSectionRecylerAdapter

import me.grantland.widget.AutofitTextView

class PostMerchantRecylerAdapter(private val context: Context) : RecyclerView.Adapter<PostMerchantRecylerAdapter.ViewHolder>() {
    /**
     * Starting with an empty list lets the adapter report zero rows before setData is called.
     */
    private var mItems: List<MerchantModel> = ArrayList()
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    fun setData(items: List<MerchantModel>) {
        this.mItems = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.view_post_merchant_container_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val merchantModel = mItems[position]
        // The cover is center-cropped to fill the view before its corners are rounded by the
        // topbanner_image_width_radius dimension, so the rounding applies to the cropped shape.
        Glide.with(context)
            .load(merchantModel.coverImageUrl)
            .apply(RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.topbanner_image_width_radius))))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.myView)
        holder.mTitle.setText(merchantModel.name)
        holder.des.setText(merchantModel.info)
    }

    // total number of rows
    override fun getItemCount(): Int {
        // Only rows up to the cap are shown. For example, if the cap were 5 and there were 8
        // merchants, positions 0 to 4 would be bound and the last three never displayed.
        return Math.min(mItems.size, MerchantSectionRecylerAdapter.MAX_MERCHANT_ITEMS)
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var myView: AppCompatImageView = itemView.findViewById(R.id.post_header_image)
        var mTitle: AutofitTextView = itemView.findViewById(R.id.post_header_title)
        var des: AppCompatTextView = itemView.findViewById(R.id.post_merchant_des_title)
        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            // Without a registered listener the click is ignored.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // parent activity will implement this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    // convenience method for getting data at click position
    fun getItem(position: Int): MerchantModel {
        return mItems[position]
    }
}
