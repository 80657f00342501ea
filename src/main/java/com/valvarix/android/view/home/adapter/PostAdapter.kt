/*
 * Feeds a RecyclerView with one header row followed by one row per post, where adapter position p
 * maps to post index p - BODY_INDEX. The header shows an auto-scrolling banner carousel and tag
 * filter buttons. setData keeps the first lists it gets; later calls to updateData or
 * updateTopData diff against them and replace their contents in place. Any banner change redraws
 * only row 0. Body rows bind the author, category colours, text, expiry state, location,
 * timestamp, media and counts. Their click handlers find the post by the holder's current adapter
 * position and pass it to ItemClickListener or TopBannerItemClickListener.
 */
package com.valvarix.android.view.home.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.BannerModel
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.diff.BannerDiffCallback
import com.valvarix.android.util.diff.PostDiffCallback
import com.valvarix.android.util.post.PostHelper
import com.valvarix.android.util.recyclerview.LastItemMarginLinearDecoration
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.view.home.TagsActivity
import com.valvarix.android.view.widget.UserProfilePhotoView
import com.valvarix.android.view.widget.textview.NoScrollableTextView

/**
 * Needs a Context for the inflater, the dimension lookup, string resources and the nested adapters
 * and popup menus it creates.
 */
class PostAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. BODY_INDEX counts the rows before the first post, so adapter position 3
     * reads mItems[2].
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_BODY = 1
        val TYPE_VIEW_MORE = 5

        val BODY_INDEX = 1
    }

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Stays null until the first setData; getItemCount treats null as zero posts, so only the
     * header row exists. Later updates mutate this same list instead of replacing it.
     */
    private var mItems: MutableList<PostModel>? = null
    /**
     * If the first setData passes null banners, this stays null and the safe calls in
     * updateTopData leave it that way, so the header hides the carousel.
     */
    private var mTopItems: MutableList<BannerModel>? = null
    private var cloudCategories: CloudCategories? = null
    /**
     * Read only when the header binds, to show or hide the tags container.
     */
    private var shouldShowTags = false

    /**
     * Key into each post's likedBy map, both for the checked state of the like view and when
     * toggling a like.
     */
    private var userId: String? = null

    private var mClickListener: ItemClickListener? = null
    private var topBannerItemClickListener: TopBannerItemClickListener? = null

    /**
     * Property initializers run before init, so the first decoration is built with 0; init then
     * replaces both values with the default_padding dimension.
     */
    private var margin = 0
    private var lastItemMargin = LastItemMarginLinearDecoration(margin)

    init {
        margin = context.resources.getDimensionPixelOffset(R.dimen.default_padding)
        lastItemMargin = LastItemMarginLinearDecoration(margin)
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    /**
     * Only the first call copies the incoming lists. Later calls keep the existing lists, so the
     * two update calls below diff the old contents against the new ones. On the first call those
     * contents are equal.
     */
    fun setData(
        items: List<PostModel>, topItems: List<BannerModel>?,
        cloudCategories: CloudCategories,
        shouldShowTags: Boolean
    ) {
        if (this.mItems == null) {
            mItems = items.toMutableList()
        }

        if (this.mTopItems == null) {
            mTopItems = topItems?.toMutableList()
        }
        this.cloudCategories = cloudCategories
        this.shouldShowTags = shouldShowTags

        updateData(items)
        updateTopData(topItems)
    }

    /**
     * The diff must be computed before mItems is cleared, because PostDiffCallback is handed the
     * live mItems list as its old side. Clearing first would make it compare against an empty
     * list.
     */
    fun updateData(items: List<PostModel>) {
        val diffCallback: DiffUtil.Callback =
            PostDiffCallback(mItems, items)
        val diffResult = DiffUtil.calculateDiff(diffCallback)


        mItems?.clear()
        mItems?.addAll(items)

        diffResult.dispatchUpdatesTo(this)
        // Rebinds every row, header included, after the diff updates have been sent.
        notifyDataSetChanged()
    }

    /**
     * Same order as updateData: diff against the current banners, then refill the list in place. A
     * null topItems empties the list.
     */
    fun updateTopData(topItems: List<BannerModel>?) {
        val diffCallback: DiffUtil.Callback = BannerDiffCallback(mTopItems, topItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        mTopItems?.clear()
        mTopItems?.addAll(topItems ?: listOf())

        // All banners are drawn by the header row, so each change to them redraws that row.
        diffResult.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = notifyItemChanged(0)
            override fun onRemoved(position: Int, count: Int) = notifyItemChanged(0)
            override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemChanged(0)
            override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemChanged(0)
        })
    }

    /**
     * Matches on id and replaces the first post with that id. It does nothing when no post matches
     * or the list is still null. A match triggers a full rebind rather than a single-row change.
     */
    fun updateItem(postModel: PostModel) {
        val find = mItems?.firstOrNull { it.id == postModel.id }

        if (find != null) {
            val index = mItems?.indexOf(find)
            if (index != null) {
                mItems?.set(index, postModel)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Searches by post id, not by position, and returns null when nothing matches or no data has
     * been set.
     */
    fun getItemById(id: String): PostModel? {
        return mItems?.firstOrNull { it.id == id }
    }

    /**
     * Removes the first post whose id matches, then rebinds all rows. Unknown ids are ignored.
     */
    fun deleteItem(postModel: PostModel) {
        val find = mItems?.firstOrNull { it.id == postModel.id }

        if (find != null) {
            val index = mItems?.indexOf(find)
            if (index != null) {
                mItems?.removeAt(index)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Any view type other than header and view-more falls back to the post layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            PostHeaderViewHolder(mInflater.inflate(R.layout.view_post_header_container, parent, false))
        } else if (viewType == TYPE_BODY) {
            BodyViewHolder(mInflater.inflate(R.layout.view_post_item, parent, false))
        } else if (viewType == TYPE_VIEW_MORE) {
            VHMoreItem(mInflater.inflate(R.layout.view_load_more_footer, parent, false))
        } else {
            BodyViewHolder(mInflater.inflate(R.layout.view_post_item, parent, false))
        }
    }

    /**
     * View-more rows bind nothing, so the footer layout is shown exactly as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_HEADER -> onBindViewHolderHeader(holder as PostHeaderViewHolder)
            TYPE_BODY -> onBindViewHolderBody(position, holder as BodyViewHolder)
            TYPE_VIEW_MORE -> {}
        }
    }

    /**
     * Subtracts the header offset to find the post, so position 1 binds mItems[0].
     */
    private fun onBindViewHolderBody(position: Int, holder: BodyViewHolder) {
        val pos = position - BODY_INDEX
        val postModel = mItems!![pos]
        val isMerchantPost = PostHelper.isMerchantPost(postModel)

        holder.usernameView.text = postModel.user?.name

        // category
        val category = postModel.category
        if (category != null) {
            // The category colour and name are applied only when the category index resolves and
            // carries an RGB colour.
            val cc = cloudCategories?.getCategoryByIndex(category)
            if (cc != null) {
                val color = cc.colorRGB
                if (color != null) {
                    // The background uses the same colour at alpha 65 of 255, about a quarter
                    // opacity. For example, r=200, g=40, b=40 gives a faint red fill behind
                    // full-strength red text.
                    val bgColor = color.run { Color.argb(65, r, g, b) }
                    val textColor = color.run { Color.rgb(r, g, b) }

                    holder.categoryView.setTextColor(textColor)

                    (holder.categoryView.background as GradientDrawable).setColor(bgColor)
                    // The drawable is mutated in place and then redrawn through postInvalidate.
                    holder.categoryView.text = cc.name?.name
                    holder.categoryView.postInvalidate()
                }
            }
        }

        // info

        holder.infoView.text = postModel.info
        // lineCount is reliable only after layout, so a one-shot global layout listener measures
        // the text and then removes itself. Five or more lines show the "more" view; four or fewer
        // hide it.
        holder.infoView.viewTreeObserver.apply {
            addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (holder.infoView.lineCount >= 5) {
                            holder.infoShowMoreView.visibility = View.VISIBLE
                        } else {
                            holder.infoShowMoreView.visibility = View.GONE
                        }
                        holder.infoView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
        }


        // Compares the author id with the signed-in user id, case-sensitively. Kotlin's nullable
        // String equals treats two nulls as equal.
        holder.isOwner = postModel.user?.id.equals(FirebaseAuth.getInstance().currentUser?.uid, ignoreCase = false)

        // The holder keeps the expiry and ownership flags because the popup menu reads them later,
        // at tap time.
        holder.isExpired = postModel.isExpired ?: false
        holder.postExpireView.visibility = if (postModel.isExpired == true) View.VISIBLE else View.GONE
        holder.unexpirePostBtn.visibility = if (holder.isOwner) View.VISIBLE else View.GONE

        if (postModel.location?.address.isNullOrEmpty()) {
            holder.locationView.visibility = View.GONE
        } else {
            // The address is shown, then the final visibility call with !isMerchantPost decides
            // whether the location view stays visible.
            holder.locationView.text = postModel.location?.address.toString()
            holder.locationView.visibility = View.VISIBLE
            holder.locationView.setVisibility(!isMerchantPost)
        }

        // ts

        val viewCount = postModel.viewCount ?: 0
        // A view count of 0 or less gives an empty suffix. A positive count is formatted through
        // R.string.post_viewed and appended to the timestamp.
        val post_viewed = if (viewCount > 0) context.getString(
            R.string.post_viewed,
            postModel.viewCount
        ) else ""

        // Requires a non-null timestamp; a post without one throws here.
        holder.tsView.text =
            DateUtils.getPrettyTimeStampString(postModel.timestamp!!, context.resources) + post_viewed

        // profile
        holder.userProfilePhotoView.setUserProfilePhotoData(
            postModel.user?.id ?: "", postModel.user?.name, postModel.user?.profileUrl
        )

        // Each bind installs a new horizontal layout manager and a new image adapter, so recycled
        // rows never keep another post's media.
        val medias = postModel.medias
        if (medias != null && medias.isNotEmpty()) {
            //gallery
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            holder.imagesRV.layoutManager = layoutManager
            holder.imagesRV.adapter = imageAdapter(postModel, isMerchantPost)

            holder.imagesRV.visibility = View.VISIBLE
        } else {
            holder.imagesRV.visibility = View.GONE
        }

        // comment & like
        if (postModel.totalComments!! > 0) {
            holder.addCommentView.text = postModel.totalComments.toString()
        } else {
            holder.addCommentView.text = context.getString(R.string.comment)
        }

        // Both counts must be non-null. A positive count shows the number; zero or less shows the
        // word label instead.
        if (postModel.totalLikes!! > 0) {
            holder.addLikeView.text = postModel.totalLikes.toString()
        } else {
            holder.addLikeView.text = context.getString(R.string.like)
        }

        // The like view is checked only when a user id is set and the post's likedBy map holds
        // true for that id. A missing entry counts as not liked.
        if (userId.isNullOrEmpty().not()) {
            val liked = postModel.likedBy[userId!!] ?: false
            holder.addLikeView.isChecked = liked
        } else {
            holder.addLikeView.isChecked = false
        }


        // Merchant posts hide the category, comment and like views and show the merchant button
        // layout instead; ordinary posts do the reverse.
        holder.categoryView.setVisibility(!isMerchantPost)
        holder.addCommentView.setVisibility(!isMerchantPost)
        holder.addLikeView.setVisibility(!isMerchantPost)
        holder.merchantLayout.setVisibility(isMerchantPost)

    }

    /**
     * An empty or null banner list hides the carousel. Otherwise it gets a fresh adapter between a
     * stopAutoScroll and a startAutoScroll call.
     */
    private fun onBindViewHolderHeader(holder: PostHeaderViewHolder) {
        if (mTopItems.isNullOrEmpty()) {
            holder.headerRV.visibility = View.GONE
        } else {
            //gallery
            holder.headerRV.apply {
                stopAutoScroll()
                adapter = topAdapter(mTopItems!!)
                visibility = View.VISIBLE
                startAutoScroll()
                isCycleScroll = true
            }
        }
        holder.headerTagsContainer.setVisibility(shouldShowTags)

        // Listeners are reset on every header bind and pass the TagsActivity filter constant to
        // the banner listener.
        holder.headerTagsExperiences.setOnClickListener {
            topBannerItemClickListener?.onFilterClicked(TagsActivity.FilterType_Experiences)
        }
        holder.headerTagsTopics.setOnClickListener {
            topBannerItemClickListener?.onFilterClicked(TagsActivity.FilterType_Topics)
        }
        holder.headerTagsHots.setOnClickListener {
            topBannerItemClickListener?.onFilterClicked(TagsActivity.FilterType_Hots)
        }
    }

    /**
     * The click callback indexes the list it was built with. Here that is mTopItems itself, which
     * updateTopData refills in place, so lookups read its current contents.
     */
    private fun topAdapter(topItems: List<BannerModel>): PostTopBannerRecylerAdapter {
        val adapter = PostTopBannerRecylerAdapter(context)
        adapter.setData(topItems)
        adapter.setClickListener(object : PostTopBannerRecylerAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                topBannerItemClickListener?.onTopBannerItemClick(topItems[position])
            }
        })
        return adapter
    }

    /**
     * Called only when the post's medias is non-empty, so the !! holds. A media tap passes the
     * post, its media list and the tapped index to the item listener.
     */
    private fun imageAdapter(postModel: PostModel, isMerchantPost: Boolean): PostImageRecylerAdapter {
        val adapter = PostImageRecylerAdapter(context)
        adapter.setData(postModel.medias!!, isMerchantPost)
        adapter.setClickListener(object : PostImageRecylerAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (mClickListener != null) {
                    mClickListener!!.onMediaItemClick(postModel, postModel.medias!!, position)
                }
            }
        })
        return adapter
    }

    /**
     * One header row plus one row per post; for example, 4 posts give 5 rows, and no data gives
     * just the header.
     */
    override fun getItemCount(): Int {
        return BODY_INDEX + (mItems?.size ?: 0)
    }

    /**
     * A post whose id is null or empty acts as a placeholder and is drawn as the load-more footer
     * instead of a post row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            if (mItems != null && mItems!!.isNotEmpty()) {
                val model = mItems?.get(position - BODY_INDEX)
                if (model?.id.isNullOrEmpty()) {
                    TYPE_VIEW_MORE
                } else TYPE_BODY
            } else {
                TYPE_BODY
            }
        }
    }

    /**
     * Takes an index into mItems, not an adapter position. A negative index returns an empty
     * PostModel whose id is null. This happens when a holder has no position, since -1 minus
     * BODY_INDEX is -2. An index past the end throws.
     */
    fun getItem(position: Int): PostModel {
        return if (position >= 0) {
            mItems!![position]
        } else {
            PostModel()
        }
    }

    /**
     * Footer holder with no fields or bindings.
     */
    class VHMoreItem(itemView: View) : RecyclerView.ViewHolder(
        itemView
    )

    /**
     * Callbacks for body rows. Some receive only the post id, others the whole model, as each
     * click handler chooses.
     */
    interface ItemClickListener {
        fun onItemClick(view: View, postModelDocId: String)
        fun onShowMoreMessageItemClick(postModelDocId: String)
        fun onLocationItemClick(postModel: PostModel)
        fun onLikeItemClick(postModel: PostModel, isLike: Boolean)
        fun onOpenMerchantPage(merchantId: String)

        fun onMediaItemClick(postModel: PostModel, medias: List<Media>, position: Int)

        fun onCopy(content: String)

        fun onMenuOptDeleteClick(postModel: PostModel)
        fun onMenuOptReportClick(postModelDocId: String)
        fun onMenuOptEditClick(postModel: PostModel)
        fun onMenuOptShareClick(postModel: PostModel)
        fun onMenuOptExpiredClick(postModelDocId: String, isExpired: Boolean)
    }

    interface TopBannerItemClickListener {
        fun onTopBannerItemClick(banner: BannerModel)
        fun onFilterClicked(filterType:Int)
    }

    /**
     * Builds a new popup from menu_post_popup on every tap, so visibility changes made to one
     * popup never carry over to the next.
     */
    internal fun createPopupMenuBuilder(context: Context, v: View): PopupMenu {
        val popupMenu = PopupMenu(context, v)
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.menu_post_popup, popupMenu.menu)
        return popupMenu
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    fun setTopBannerClickListener(itemClickListener: TopBannerItemClickListener) {
        topBannerItemClickListener = itemClickListener
    }


    // stores and recycles views as they are scrolled off screen
    inner class BodyViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        /**
         * Set during onBindViewHolderBody and read later by the popup menu to decide which items
         * are shown.
         */
        var isOwner = false
        var isExpired = false
        var userProfilePhotoView: UserProfilePhotoView = itemView.findViewById(R.id.post_userprofilephoto)
        var usernameView: AppCompatTextView = itemView.findViewById(R.id.post_username)
        var categoryView: AppCompatTextView = itemView.findViewById(R.id.post_category)
        var infoView: NoScrollableTextView = itemView.findViewById(R.id.post_description)
        var infoShowMoreView: AppCompatTextView = itemView.findViewById(R.id.post_description_more)
        var locationView: AppCompatTextView = itemView.findViewById(R.id.post_location)
        var tsView: AppCompatTextView = itemView.findViewById(R.id.post_ts)
        var imagesRV: RecyclerView = itemView.findViewById(R.id.post_images)
        var addCommentView: AppCompatTextView = itemView.findViewById(R.id.post_message_icon)
        var addLikeView: AppCompatCheckedTextView = itemView.findViewById(R.id.post_like_icon)
        var popupmenu: AppCompatImageView = itemView.findViewById(R.id.post_more)
        var postExpireView:ConstraintLayout = itemView.findViewById(R.id.post_expired)
        var unexpirePostBtn:AppCompatTextView = itemView.findViewById(R.id.post_unexpire_btn)
        var merchantLayout: LinearLayoutCompat = itemView.findViewById(R.id.merchant_btn_layout)

        /**
         * Listeners are attached once per holder. Each one looks up the post at click time from
         * adapterPosition, so a recycled holder acts on whichever post it currently shows.
         */
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val id = getItem(adapterPosition - BODY_INDEX).id
                    if (id != null) {
                        if (mClickListener != null) mClickListener!!.onItemClick(view, id)
                    }
                }
            })

            infoView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // Returning true consumes the long press, so the plain click listener on the
                    // same view does not also fire.
                    val info = getItem(adapterPosition - BODY_INDEX).info
                    if (info != null) {
                        if (mClickListener != null) mClickListener!!.onCopy(info)
                    }
                    return true
                }
            })

            infoView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val id = getItem(adapterPosition - BODY_INDEX).id
                    if (id != null) {
                        if (mClickListener != null) mClickListener!!.onItemClick(view, id)
                    }
                }
            })

            locationView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val postModel = getItem(adapterPosition - BODY_INDEX)
                    if (mClickListener != null) mClickListener!!.onLocationItemClick(postModel)
                }
            })

            addCommentView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val id = getItem(adapterPosition - BODY_INDEX).id
                    if (id != null) {
                        if (mClickListener != null) mClickListener!!.onShowMoreMessageItemClick(id)
                    }
                }
            })

            unexpirePostBtn.setOnClickListener {
                val id = getItem(adapterPosition - BODY_INDEX).id
                if (id != null) {
                    if (mClickListener != null) mClickListener!!.onMenuOptExpiredClick(id, false)
                }
            }


            // Updates the model locally before telling the listener. With totalLikes 3 and not yet
            // liked, the count becomes 4, likedBy[userId] becomes true, the row rebinds, and
            // onLikeItemClick receives true. A null userId is stored under the empty-string key.
            addLikeView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val postModel = getItem(adapterPosition - BODY_INDEX)
                    val uid = userId ?: ""
                    val liked = postModel.isLikedByUser(uid)

                    if (liked) {
                        postModel.run { totalLikes = totalLikes?.minus(1) }
                    } else {
                        postModel.run { totalLikes = totalLikes?.plus(1) }
                    }

                    postModel.likedBy[userId ?: ""] = !liked
                    // Rebinding this row redraws the like count and checked state from the changed
                    // model.
                    notifyItemChanged(adapterPosition)

                    val id = postModel.id
                    if (id != null) {
                        if (mClickListener != null) mClickListener!!.onLikeItemClick(postModel, !liked)
                    }
                }
            })

            merchantLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Forwards only when the post's author has a related merchant id.
                    val merchantId = getItem(adapterPosition - BODY_INDEX).user?.relatedMerchant

                    if (merchantId != null) {
                        if (mClickListener != null) mClickListener!!.onOpenMerchantPage(merchantId)
                    }
                }
            })

            // Delete and edit are shown only to the owner. Expire and unexpire are also
            // owner-only, and exactly one of them shows, chosen by isExpired. Items not touched
            // here keep the visibility set in the menu resource.
            popupmenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    val popupMenu = createPopupMenuBuilder(context, view)

                    val item_del: MenuItem = popupMenu.menu.findItem(R.id.post_menu_opt_delete)
                    item_del.isVisible = isOwner

                    val item_edit: MenuItem = popupMenu.menu.findItem(R.id.post_menu_opt_edit)
                    item_edit.isVisible = isOwner

                    val item_unexpire: MenuItem = popupMenu.menu.findItem(R.id.post_menu_opt_unexpire)
                    item_unexpire.isVisible = isOwner and isExpired

                    val item_expire: MenuItem = popupMenu.menu.findItem(R.id.post_menu_opt_expire)
                    item_expire.isVisible = isOwner and isExpired.not()


                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // The post is looked up when an item is chosen, not when the menu
                            // opened, so it reflects the row's position at that moment.
                            val postModel = getItem(adapterPosition - BODY_INDEX)
                            // A row that has no place in the list just now gives an empty post,
                            // and the tap does nothing.
                            if (postModel.id == null) return true
                            when (item.itemId) {
                                R.id.post_menu_opt_report -> if (mClickListener != null) mClickListener!!.onMenuOptReportClick(
                                    postModel.id!!
                                )
                                R.id.post_menu_opt_edit -> if (mClickListener != null) mClickListener!!.onMenuOptEditClick(postModel)
                                R.id.post_menu_opt_delete -> if (mClickListener != null) mClickListener!!.onMenuOptDeleteClick(postModel)
                                R.id.post_menu_opt_share -> if (mClickListener != null) mClickListener!!.onMenuOptShareClick(postModel)
                                R.id.post_menu_opt_expire -> if (mClickListener != null) mClickListener!!.onMenuOptExpiredClick(
                                    postModel.id!!, true
                                )
                                R.id.post_menu_opt_unexpire -> if (mClickListener != null) mClickListener!!.onMenuOptExpiredClick(
                                    postModel.id!!, false
                                )
                            }
                            return true
                        }
                    })

                    // Showing the popup menu
                    popupMenu.show()
                }
            })
        }
    }
}
