/*
 * Holds one tag row's image and name views and turns a tap anywhere on the row into a
 * position-based callback to the optional listener.
 */
package com.valvarix.android.view.home.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R

class TagsViewHolder(itemView: View, val itemClickListener: ItemClickListener?) : RecyclerView.ViewHolder(itemView) {

    interface ItemClickListener { fun onItemClick(position: Int) }

    var image: AppCompatImageView = itemView.findViewById(R.id.tip_image)
    var name: AppCompatTextView = itemView.findViewById(R.id.tip_name)

    /**
     * adapterPosition is read at tap time, so it follows item moves; it is passed on unchecked.
     */
    init { itemView.setOnClickListener { itemClickListener?.onItemClick(adapterPosition) } }
}
