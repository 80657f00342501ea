/*
 * Lists posts in a RecyclerView with two row kinds, chosen per position: a post row when the post
 * has a non-empty id, otherwise a load-more footer. setData creates the backing list on its first
 * call and then goes through updateData, which diffs the old and new lists with PostDiffCallback
 * before replacing the contents. A tap on a post row reaches the row holder's listener, which
 * looks up the post at that position and passes its id to the adapter's ItemClickListener.
 */
package com.valvarix.android.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.diff.PostDiffCallback

class TagsFilterPostAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are what getItemViewType returns, and onCreateViewHolder and onBindViewHolder
     * switch on them.
     */
    companion object {
        val TYPE_BODY = 1
        val TYPE_VIEW_MORE = 5
    }

    // data maintener
    private var mItems: MutableList<PostModel>? = null

    // inflation
    private val mInflater: LayoutInflater

    // attach data source
    fun setData(items: List<PostModel>) {
        // On the first call the backing list starts as a copy of items, so the diff in updateData
        // compares the new list with an equal copy.
        if (this.mItems == null) this.mItems = items.toMutableList()
        updateData(items)
    }

    fun updateData(items: List<PostModel>) {
        // The diff is computed before the list is cleared, because clearing discards the old
        // contents the callback compares against.
        val diffResult = DiffUtil.calculateDiff(PostDiffCallback(mItems, items))
        mItems?.clear()
        mItems?.addAll(items)
        diffResult.dispatchUpdatesTo(this)
        this.notifyDataSetChanged()
    }

    // constructor
    init {
        this.mInflater = LayoutInflater.from(this.context)
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder
        // For a type other than the two constants, the post layout is used with a null listener,
        // so those rows ignore taps.
        when (viewType){
            TYPE_BODY->{
                val view = mInflater.inflate(R.layout.view_filter_post_item, parent, false)

                holder = TagsFilterPostViewHolder(view, object : TagsFilterPostViewHolder.ItemClickListener{
                    override fun onItemClick(position: Int) {
                        // getItem returns an empty PostModel for a negative position such as
                        // NO_POSITION. No callback fires when the resulting id is null.
                        this@TagsFilterPostAdapter.getItem(position).id?.let { mClickListener?.onItemClick(it) }

                    }

                })
            }TYPE_VIEW_MORE->{
                val view = mInflater.inflate(R.layout.view_load_more_footer, parent, false)
                holder = VHMoreItem(view)
            }
            else->{
                val view = mInflater.inflate(R.layout.view_filter_post_item, parent, false)

                holder = TagsFilterPostViewHolder(view, null )
            }

        }

        return holder
    }

    // binds the data to the view in each row
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer shows only fixed layout content, so nothing is bound for it.
        when (holder.itemViewType) {
            TYPE_BODY ->{
                onBindViewHolderBody(position, holder as TagsFilterPostViewHolder)
            }TYPE_VIEW_MORE ->{
            }
            else ->{
            }
        }
    }

    private fun onBindViewHolderBody(position: Int, holder: TagsFilterPostViewHolder) {
        val item = mItems!![position]

        holder.views.text=item.viewCount?.toString()?:"0"
        holder.info.text=item.info
        holder.title.text=item.title
        holder.username.text=item.user?.name
        // For example, 3 comments shows "3", while null or 0 shows the generic comment label.
        holder.comments.text = if ((item.totalComments ?: 0) > 0) item.totalComments.toString() else context.getString(R.string.comment)

        // With no user, an empty string is passed as the id.
        holder.userProfilePhotoView.setUserProfilePhotoData(item.user?.id ?: "", item.user?.name, item.user?.profileUrl, true);

        // The image is loaded only when the first media has a non-empty URL. Otherwise a
        // placeholder drawable is set, which also replaces any image left over from a recycled
        // row.
        if (!item.medias?.firstOrNull()?.url.isNullOrEmpty()) {
            // load image into view
            Glide.with(context).load(item.medias?.firstOrNull()?.url)
                .apply(
                    RequestOptions()
                        .transforms(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.topbanner_image_width_radius)))
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.image)
        } else {
            holder.image.setImageResource(R.drawable.icon_splash_content)
        }
    }

    // total number of row in RecyclerView
    override fun getItemCount(): Int {
        return if (mItems != null) mItems!!.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        // A null or empty list counts as TYPE_BODY.
        if(mItems.isNullOrEmpty()) return TYPE_BODY
        // For example, id "p1" gives TYPE_BODY, and a null or "" id gives TYPE_VIEW_MORE.
        return if (!mItems?.get(position)?.id.isNullOrEmpty()) {
            TYPE_BODY
        }else{
            TYPE_VIEW_MORE
        }
    }

    fun getItem(position: Int): PostModel {
        // Returns the stored post when the position is non-negative and its entry is non-null.
        // Otherwise it returns a new empty PostModel.
        if (position >= 0 && mItems?.get(position) != null) return mItems!!.get(position)!!
        return PostModel()
    }

    // ClickListener
    private var mClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick(postModelDocId: String)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }
    class VHMoreItem(itemView: View) :RecyclerView.ViewHolder(itemView)

}
