/*
 * Shows the thumbnails of a post's images in a RecyclerView and lets the user reorder them by
 * dragging. setData keeps the caller's list object itself, so onMoveItem's remove and insert
 * change that same list. When a drag ends, the list is handed back through onUpdateOriginalData.
 * Taps on a thumbnail or on its delete icon go to one ItemClickListener together with the adapter
 * position.
 */
package com.valvarix.android.view.post.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.valvarix.android.R
import com.valvarix.android.model.post.CreatePostImageModel

class ImageRecylerAdapter(private val context: Context) :
    RecyclerView.Adapter<ImageRecylerAdapter.ViewHolder>(), DraggableItemAdapter<ImageRecylerAdapter.ViewHolder> {

    private var mItems: MutableList<CreatePostImageModel> = ArrayList()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: ItemClickListener? = null

    init {
        setHasStableIds(true)
    }

    fun setData(items: MutableList<CreatePostImageModel>) {
        // This is not a copy: reorders made here change the caller's list, and changes the caller
        // makes show up here.
        mItems = items
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mInflater.inflate(R.layout.view_thumb_item, parent, false)
        return ViewHolder(v)
    }

    // binds the data to the ImageView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]
        Glide.with(context)
            .load(item.imageUrlOrPath)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(RequestOptions().centerCrop().placeholder(R.mipmap.ic_launcher_round))
            .into(holder.myView)
    }


    // total number of rows
    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun getItemId(position: Int): Long {
        // Each item's order value is its stable id, so the id moves with the image as it is
        // dragged, not with the slot it sits in.
        return mItems[position].order
    }

    fun getItem(position: Int): CreatePostImageModel {
        return mItems[position]
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(v: View) : AbstractDraggableItemViewHolder(v), View.OnClickListener {
        var myView: ImageView = v.findViewById(R.id.thumb_img)
        var deleteBtn: ImageView = v.findViewById(R.id.delete_img)

        init {
            deleteBtn.setOnClickListener(this)
            v.setOnClickListener(this)
        }

        /**
         * One handler serves both views and tells them apart by view id; every view other than the
         * delete icon counts as an item click.
         */
        override fun onClick(view: View) {
            // With no listener set, clicks are ignored.
            mClickListener?.let {
                if (view.id == R.id.delete_img)
                    it.onItemDeleteClick(adapterPosition)
                else
                    it.onItemClick(view, adapterPosition)
            }
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemDeleteClick(position: Int)

        fun onUpdateOriginalData(newItems: List<CreatePostImageModel>)
    }

    override fun onItemDragStarted(position: Int) {
        // A full refresh when a drag starts and again when it finishes redraws all rows around the
        // move.
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
        // Sends the list in its new order, after every onMoveItem step of the drag.
        mClickListener?.onUpdateOriginalData(mItems)
    }

    override fun onCheckCanStartDrag(holder: ViewHolder, position: Int, x: Int, y: Int): Boolean {
        // Any item can start a drag from any touch point.
        return true
    }

    override fun onGetItemDraggableRange(holder: ViewHolder, position: Int): ItemDraggableRange? {
        // A null range means no limit, so an item can be dropped at any position, and
        // onCheckCanDrop allows every drop.
        return null
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // Same position means nothing moves, so the list is left untouched.
        if (fromPosition == toPosition) {
            return
        }

        // For [A,B,C,D] moved from 0 to 2, removeAt gives [B,C,D], and add at 2 gives [B,C,A,D],
        // which puts A at index 2.
        val item = mItems.removeAt(fromPosition)
        mItems.add(toPosition, item)
    }
}
