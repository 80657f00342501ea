/*
 * Binds a list of media items to large thumbnail cells, loading each image with Glide and sizing
 * its container to one of two preset thumbnail sizes. setData stores the list and the size mode
 * and refreshes every row. A click on a cell is forwarded with its adapter position to the
 * listener registered through setClickListener, and getItem maps that position back to the media
 * item.
 */
package com.valvarix.android.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.valvarix.android.R
import com.valvarix.android.model.post.Media

class PostImageRecylerAdapter(private val context: Context) :
  RecyclerView.Adapter<PostImageRecylerAdapter.ViewHolder>() {

    private var mItems: List<Media>? = null
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null
    private var largeWidth: Int = 0
    private var largeHeight: Int = 0
    private var largerWidth: Int = 0
    private var largerHeight: Int = 0
    private var withLargerSize: Boolean = false

    /**
     * The four pixel sizes are read once here, so binding does not look up resources for each row.
     */
    init {
        this.mInflater = LayoutInflater.from(context)
        this.largeWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_width_large)
        this.largeHeight = context.resources.getDimensionPixelSize(R.dimen.thumbnail_height_large)
        this.largerWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_width_larger)
        this.largerHeight = context.resources.getDimensionPixelSize(R.dimen.thumbnail_height_larger)
    }

    /**
     * The size mode applies to all items. For example, setData(list, true) makes every bound
     * container thumbnail_width_larger by thumbnail_height_larger, while the default uses the
     * large pair.
     */
    fun setData(items: List<Media>, withLargerSize: Boolean = false) {
        this.mItems = items
        this.withLargerSize = withLargerSize
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.view_thumb_large_item, parent, false)
        return ViewHolder(view)
    }

    // binds the image to each item and sizes its container
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageInfo = mItems!![position]
        // Items whose url is null are neither loaded nor resized.
        if (imageInfo.url != null) {
            Glide.with(context).load(imageInfo.url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.myView)
            val layoutParams = holder.imageContainer.getLayoutParams()
            if (withLargerSize) {
                layoutParams.width = largerWidth
                layoutParams.height = largerHeight
            } else {
                layoutParams.width = largeWidth
                layoutParams.height = largeHeight
            }
            // Reassigning the layout params makes the container pick up the changed width and
            // height.
            holder.imageContainer.setLayoutParams(layoutParams)
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        // setData must have run before the list asks for its count, since the items start out
        // null.
        return mItems!!.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var myView: ImageView = itemView.findViewById(R.id.thumb_img)
        var imageContainer: FrameLayout = itemView.findViewById(R.id.thumb_img_container)
        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            // adapterPosition is the holder's current position in the adapter, which getItem uses
            // to return the tapped media.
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
    fun getItem(position: Int): Media {
        return mItems!![position]
    }

}
