/*
 * Feeds an expandable category list in which each GroupCategory becomes a header row and each of
 * its categories becomes a child row beneath it. setData replaces the backing list and rebinds
 * everything. Counts, ids and binding all read that list by group and child position. Child rows
 * load their icon with Glide, tint the icon background and keep the bound Category, so a tap on
 * the row container hands that Category to the listener given to the constructor. Taps on a group
 * header do not expand or collapse it, because onCheckCanExpandOrCollapseGroup returns false.
 */
package com.valvarix.android.view.post.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.GroupCategory

class CreatePostCategoryAdapter(private val context: Context, private var clickListener: OnChildItemClickListener) :
    AbstractExpandableItemAdapter<CreatePostCategoryAdapter.GroupViewHolder, CreatePostCategoryAdapter.ChildViewHolder>() {

    /**
     * Starts empty, so both counts are zero until setData is called.
     */
    private var mItems: List<GroupCategory> = ArrayList()

    private val mInflater = LayoutInflater.from(context)

    init {
        // The ids come from the index fields of groups and categories through getGroupId and
        // getChildId.
        setHasStableIds(true)
    }

    fun setData(items: List<GroupCategory>) {
        // toMutableList makes a copy, so later edits to the caller's list do not reach the adapter
        // without another setData call.
        mItems = items.toMutableList()
        notifyDataSetChanged()
    }

    override fun getGroupCount(): Int {
        return mItems.size
    }

    override fun getChildCount(groupPosition: Int): Int {
        return mItems[groupPosition].categories.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return mItems[groupPosition].index.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return mItems[groupPosition].categories[childPosition].index.toLong()
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val v = mInflater.inflate(R.layout.view_category_group_item, parent, false)
        return GroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
        val v = mInflater.inflate(R.layout.view_category_child_item, parent, false)
        return ChildViewHolder(v)
    }

    override fun onBindChildViewHolder(
        holder: ChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val mChildItem = getChildItem(groupPosition, childPosition)

        holder.childname.text = mChildItem.name?.name
        val iconUrl = mChildItem.iconUrl
        Glide.with(context)
            .load(iconUrl)
            .apply(RequestOptions().fitCenter())
            .into(holder.childImage)

        // change background color
        if (mChildItem.colorRGB != null)
            (holder.childImageBg.background.mutate() as GradientDrawable)
                .setColor(
                    Color.rgb(
                        mChildItem.colorRGB!!.r,
                        mChildItem.colorRGB!!.g,
                        mChildItem.colorRGB!!.b
                    )
                )

        // set the click event listener for when clicked
        holder.item = mChildItem

        // hide the divider if shown in the last item of the group to have it end on the edge of the list
        holder.divider.visibility = if (childPosition == (getGroupItem(groupPosition).categories.size - 1)) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    override fun onBindGroupViewHolder(
        holder: GroupViewHolder,
        groupPosition: Int,
        viewType: Int
    ) {
        holder.groupname.text = getGroupItem(
            groupPosition
        ).name?.name
    }

    private fun getGroupItem(groupPosition: Int): GroupCategory {
        return mItems[groupPosition]
    }

    private fun getChildItem(groupPosition: Int, childPosition: Int): Category {
        return mItems[groupPosition].categories[childPosition]
    }

    override fun onCheckCanExpandOrCollapseGroup(
        holder: GroupViewHolder,
        groupPosition: Int,
        x: Int,
        y: Int,
        expand: Boolean
    ): Boolean {
        // Returning false keeps the library from toggling groups when the header is touched.
        return false
    }

    inner class ChildViewHolder(v: View) : AbstractExpandableItemViewHolder(v) {
        var childname: AppCompatTextView = v.findViewById(R.id.category_child_name)
        var childImage: AppCompatImageView = v.findViewById(R.id.category_child_image)
        var childImageBg: FrameLayout = v.findViewById(R.id.category_child_bg)
        var divider: View = v.findViewById(R.id.category_child_divider)

        /**
         * Stays null until the first bind; until then, taps do nothing.
         */
        var item: Category? = null

        init {
            val container = v.findViewById<ConstraintLayout>(R.id.category_child_container)
            // Registered once, when the holder is created, and not again on each bind.
            container.setOnClickListener {
                item?.let {
                    clickListener.onItemClick(it)
                }
            }
        }
    }

    inner class GroupViewHolder(v: View) : AbstractExpandableItemViewHolder(v) {
        var groupname: AppCompatTextView = v.findViewById(R.id.category_group_name)
    }

    interface OnChildItemClickListener {
        fun onItemClick(item: Category)
    }

}
