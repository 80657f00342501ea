/*
 * Shows merchants as rows with a cover image, a name and an info line, and reports taps by
 * position. The list starts empty and is swapped as a whole through setData, which makes every row
 * rebind. Each ViewHolder passes its click to the optional listener with its current adapter
 * position, and the listener can map that back to a merchant through getItem.
 */
package com.valvarix.android.view.merchant.section.adapter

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

import me.grantland.widget.AutofitTextView

class SectionMerchantRecylerAdapter internal constructor(private val context: Context) :
    RecyclerView.Adapter<SectionMerchantRecylerAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Empty until setData is called, so the list shows no rows at first.
     */
    private var mItems: List<MerchantModel> = ArrayList()
    private var mClickListener: ItemClickListener? = null

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var myView = itemView.findViewById<AppCompatImageView>(R.id.post_header_image)
        var mTitle = itemView.findViewById<AutofitTextView>(R.id.post_header_title)
        var des = itemView.findViewById<AppCompatTextView>(R.id.post_merchant_des_title)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // With no listener set, the tap is dropped.
            mClickListener?.onItemClick(view, adapterPosition)
        }

    }

    /**
     * Keeps the given list itself, and notifyDataSetChanged makes every visible row bind again.
     */
    fun setData(items: List<MerchantModel>) {
        mItems = items
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.view_section_merchant_container_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the Textview in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mItems[position]
        // Glide loads the cover URL, center-crops it to the view, then rounds the cropped corners
        // by a radius from resources, and fades the image in when it arrives.
        Glide.with(context)
            .load(model.coverImageUrl)
            .apply(
                RequestOptions().transforms(
                    CenterCrop(),
                    RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.topbanner_image_width_radius))
                )
            )
            .transition(DrawableTransitionOptions.withCrossFade()).into(holder.myView)
        holder.mTitle.text=model.name
        holder.des.text = model.info
    }

    // total number of rows
    override fun getItemCount(): Int {
        // A list size is never negative, so this returns the size itself.
        return Math.max(mItems.size, 0)
    }

    fun getItem(i: Int): MerchantModel {
        return mItems[i]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // parent activity will implement this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
