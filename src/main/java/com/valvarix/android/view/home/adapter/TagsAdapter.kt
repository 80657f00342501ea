package com.valvarix.android.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.tips.TipModel

/**
 * List adapter for TipModel tags, each with a cover image and a name. A click reports the tapped
 * TipModel, not its position.
 */
class TagsAdapter(private val context: Context) :
    RecyclerView.Adapter<TagsViewHolder>() {

    // data maintener
    private var mItems: MutableList<TipModel>? = null

    // inflation
    private val mInflater: LayoutInflater

    // attach data source
    fun setData(items: List<TipModel>) {
        // The first call only creates the list. The clear and addAll below then fill it, so every
        // call keeps its own copy and never holds the caller's list.
        if (this.mItems == null) this.mItems = items.toMutableList()
        mItems?.clear()
        mItems?.addAll(items)
        this.notifyDataSetChanged()
    }

    // constructor
    init {
        this.mInflater = LayoutInflater.from(this.context)
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsViewHolder {
        val view = mInflater.inflate(R.layout.view_filter_tag_item, parent, false)
        return TagsViewHolder(view, object : TagsViewHolder.ItemClickListener {
            override fun onItemClick(position: Int) {
                // The position is turned into the model at click time. Nothing is reported while
                // no data is set or no listener is attached.
                mItems?.get(position)?.let { tipsModel ->
                    mClickListener?.onItemClick(tipsModel)
                }
            }
        })
    }

    // binds the data to the view in each row
    override fun onBindViewHolder(holder: TagsViewHolder, position: Int) {
        // A null coverImageUrl clears the image, which a recycled row may still hold from another
        // tag, and only the name is set.
        mItems?.get(position)?.let {
            // load image into view
            it.coverImageUrl?.let { uri ->
                Glide.with(context).load(uri)
                    .apply(
                        RequestOptions()
                            .transforms(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.topbanner_image_width_radius)))
                    )
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image)
            } ?: Glide.with(context).clear(holder.image)

            holder.name.text = it.name?.name
        }
    }

    // total number of row in RecyclerView
    override fun getItemCount(): Int {
        // Zero rows until setData has been called.
        return if (mItems != null) mItems!!.size else 0
    }

    // ClickListener
    private var mClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick(tipsModel: TipModel)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }
}
