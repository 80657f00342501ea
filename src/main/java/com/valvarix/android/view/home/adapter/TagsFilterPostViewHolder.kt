/*
 * Holds the views of one post row, looked up once when the holder is created. A tap anywhere on
 * the row is reported to the optional listener passed in, as the holder's current adapter
 * position. With a null listener the row ignores taps.
 */
package com.valvarix.android.view.home.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.view.widget.UserProfilePhotoView

class TagsFilterPostViewHolder(
    itemView: View,
    val itemClickListener: ItemClickListener?
) : RecyclerView.ViewHolder(
    itemView
) {
    var image: AppCompatImageView
    var views: AppCompatTextView
    var username: AppCompatTextView
    var info: AppCompatTextView
    var title: AppCompatTextView
    var comments: AppCompatTextView
    var userProfilePhotoView: UserProfilePhotoView

    init {
        image = itemView.findViewById(R.id.post_image)
        username = itemView.findViewById(R.id.post_username)
        views = itemView.findViewById(R.id.post_views)
        comments = itemView.findViewById(R.id.post_comment)
        info = itemView.findViewById(R.id.post_description)
        title = itemView.findViewById(R.id.post_title)
        userProfilePhotoView = itemView.findViewById(R.id.post_userprofilephoto)
        itemView.setOnClickListener {
            // adapterPosition is read at tap time, so it reflects moves in the list. It is
            // NO_POSITION (-1) when the row is no longer bound to an item.
            itemClickListener?.onItemClick(adapterPosition)
        }
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
