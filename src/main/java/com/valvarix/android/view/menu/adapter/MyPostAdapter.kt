/*
 * Backs the list of the user's own posts: each row is a PostPreviewCardMenu filled from one
 * PostModel and its category. Only setData creates the backing list, so it must run before
 * updateData can hold anything. Later updates are diffed against that list with PostDiffCallback.
 * Row clicks report the tapped post's id through the registered ItemClickListener.
 */
package com.valvarix.android.view.menu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.diff.PostDiffCallback
import com.valvarix.android.view.menu.PostPreviewCardMenu

class MyPostAdapter(private val context: Context) : RecyclerView.Adapter<MyPostAdapter.MyPostViewHolder>() {
    private var mItems: MutableList<PostModel>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var cloudCategories: CloudCategories? = null
    private var mClickListener: ItemClickListener? = null

    // store categories and update items
    fun setData(items: List<PostModel>, cloudCategories: CloudCategories) {
        // Only the first call copies items into a new list; on that call the diff compares
        // identical contents, so the rows appear through the full refresh in updateData.
        if (mItems == null) {
            mItems = items.toMutableList()
        }
        this.cloudCategories = cloudCategories
        updateData(items)
    }

    // calculate differences and update data
    fun updateData(items: List<PostModel>) {
        // The diff must be computed before the backing list is overwritten, because it compares
        // the old contents with the new ones.
        val result = DiffUtil.calculateDiff(PostDiffCallback(this.mItems, items))
        mItems?.clear()
        mItems?.addAll(items)
        // Both the fine-grained diff updates and a full refresh are sent to the RecyclerView.
        result.dispatchUpdatesTo(this)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyPostViewHolder {
        val view: View = mInflater.inflate(R.layout.view_my_post_item, parent, false)
        return MyPostViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyPostViewHolder, position: Int) {
        // Positions come from RecyclerView and stay below getItemCount, which is 0 while the list
        // is null, so binding happens only after setData.
        val model = mItems!![position]

        // With categories loaded, the post's category index is looked up, and model.category must
        // then be non-null; the default category fills in when the lookup gives null. Without
        // categories every row uses the default.
        val category = if (cloudCategories != null)
            cloudCategories?.getCategoryByIndex(model.category!!) ?: GeneralUtils.getDefaultCategory()
        else
            GeneralUtils.getDefaultCategory()

        holder.preview_card.postObserver(
            model,
            category
        )
    }

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    fun getItem(position: Int): PostModel {
        return mItems!![position]
    }

    // stores the listener notified on item clicks
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // implement this in parent activity
    interface ItemClickListener {
        fun onItemClick(postModelDocId: String)
    }

    inner class MyPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var preview_card: PostPreviewCardMenu = itemView.findViewById(R.id.post_preview_card)

        init {
            itemView.setOnClickListener {
                // adapterPosition is negative (NO_POSITION) when the holder no longer maps to an
                // item, e.g. during a pending removal, so such clicks are dropped; posts without
                // an id are ignored too.
                val position: Int = adapterPosition
                if (position >= 0) {
                    getItem(position).id?.apply {
                        mClickListener?.onItemClick(this)
                    }
                }
            }
        }
    }
}
