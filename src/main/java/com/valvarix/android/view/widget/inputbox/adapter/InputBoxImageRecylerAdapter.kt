/*
 * Feeds a RecyclerView with thumbnails of picked images, loading each file path through Glide with
 * a crossfade and a placeholder. The caller replaces the whole list through setData, which redraws
 * every row, and can read entries back by position with getItem. Each row holder sends a tap on
 * the delete icon to onItemDeleteClick and a tap anywhere else on the row to onItemClick, each
 * with the row's adapter position.
 */
package com.valvarix.android.view.widget.inputbox.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.model.Image
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.valvarix.android.R

class InputBoxImageRecylerAdapter(private val context: Context) :
    RecyclerView.Adapter<InputBoxImageRecylerAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the caller's list reference as given; setData swaps the reference rather than copying
     * the list.
     */
    private var mItems: List<Image> = mutableListOf<Image>()
    private var mClickListener: ItemClickListener? = null

    init {
        // With stable ids on, RecyclerView identifies rows across updates by the value getItemId
        // returns, which is each image's id.
        setHasStableIds(true);
    }

    fun setData(images: List<Image>) {
        mItems = images

        this.notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.view_thumb_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the image views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mItems[position]
        // Glide.with(context) ties the load to the adapter's context. The launcher icon shows
        // until the file at item.path loads, and the image then fades in, centre-cropped.
        Glide.with(context)
            .load(item.path)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(
                RequestOptions()
                    .centerCrop()
                    .placeholder(R.mipmap.ic_launcher_round)

            )
            .into(holder.myView)
    }

    // total number of cells
    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun getItemId(position: Int): Long {
        return mItems[position].id
    }


    fun getItem(position: Int): Image {
        return mItems[position]
    }



    // stores and recycles view as they are scrolled off screen
    inner class ViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView),
        View.OnClickListener {

        var myView: ImageView = itemView.findViewById(R.id.thumb_img)
        var deleteBtn: ImageView = itemView.findViewById(R.id.delete_img)

        init {
            deleteBtn.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // Clicks are dropped until setClickListener has been called.
            if (mClickListener != null) {
                if (v.id != R.id.delete_img) {
                    mClickListener!!.onItemClick(v, adapterPosition)
                } else {
                    mClickListener!!.onItemDeleteClick(adapterPosition)
                }
            }
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // callbacks for thumbnail and delete button clicks
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemDeleteClick(position: Int)
    }
}
