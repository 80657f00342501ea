/*
 * Drives a RecyclerView for a merchant profile screen. Position 0 shows the merchant details,
 * position 1 shows a nested horizontal review list with the comment-count heading, and each later
 * position shows one comment. setData stores the merchant, reviews and comments, then updateData
 * diffs the comment list and dispatches the changes shifted past the two fixed rows. Every click
 * from the view holders and the nested review adapter is forwarded to the single ItemClickListener
 * set by setItemClickListener, with the index turned into comment fields first.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.post.Comment
import com.valvarix.android.util.diff.CommentDiffCallback
import com.valvarix.android.util.recyclerview.LastItemMarginLinearDecoration
import com.valvarix.android.util.recyclerview.OffsetListUpdateCallback
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.time.DateUtils
import java.text.NumberFormat

/**
 * The context is used to inflate layouts, resolve dimensions and strings, load images with Glide
 * and create the nested review adapter.
 */
class MerchantProfileAdapter(private val context: Context)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var itemClickListener: ItemClickListener? = null
    /**
     * Starts as an empty MerchantModel, so the header can bind before setData is ever called.
     */
    private var merchantModel: MerchantModel = MerchantModel()
    /**
     * Stays null until setData runs; getItemCount treats null as zero comments, so only the two
     * fixed rows exist before then.
     */
    private var comments: MutableList<Comment>? = null
    private var reviews: MutableList<MerchantReview>? = null

    /**
     * Declared lateinit but assigned in init from the default padding, so it exists before any
     * bind reaches onBindViewHolderReviews.
     */
    private lateinit var lastItemMargin: LastItemMarginLinearDecoration


    private var margin: Int = 0

    /**
     * The lists are copied into new mutable lists, so updateData can clear and refill them without
     * touching the caller's lists. notifyDataSetChanged afterwards redraws every row, including
     * the header and review rows that the comment diff does not cover.
     */
    fun setData(merchantModel: MerchantModel
                , comments: List<Comment>
                , reviews: List<MerchantReview>) {
        this.merchantModel = merchantModel
        this.reviews = reviews.toMutableList()
        this.comments = comments.toMutableList()
        updateData(comments)
        notifyDataSetChanged()
    }

    /**
     * calculateDiff runs before the clear, while this.comments still holds the old items. Clearing
     * first would make the old and new lists identical. Updates are dispatched only after addAll,
     * so getItemCount already matches the new size. If setData was never called, comments is null,
     * the clear and addAll do nothing, and the list stays empty.
     */
    fun updateData(items: List<Comment>) {
        val diffResult = DiffUtil.calculateDiff(CommentDiffCallback(this.comments, items))
        this.comments?.clear()
        this.comments?.addAll(items)
        // comment rows start after the two fixed rows
        diffResult.dispatchUpdatesTo(OffsetListUpdateCallback(this, TYPE_HEADER_DATA_POSITION))
    }

    init {
        margin = context.resources.getDimensionPixelOffset(R.dimen.default_padding)
        lastItemMargin = LastItemMarginLinearDecoration(margin)
    }

    /**
     * The layout is picked by viewType: 0 gives the header, 1 gives the review row and anything
     * else gives a comment row. The anonymous listeners read merchantModel and comments when the
     * click happens, not when the holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View
        return if (viewType == TYPE_HEADER) {
            itemView = inflater.inflate(R.layout.view_merchant_profile_content, parent, false)
            MerchantProfileHeaderViewHolder(itemView, object : MerchantProfileHeaderViewHolder.HeaderItemClickListener {
                override fun onLocationItemClick() {
                    itemClickListener?.run {
                        itemClickListener?.onLocationItemClick()
                    }
                }

                override fun onCopy() {
                    // A null info copies an empty string instead of skipping the callback.
                    itemClickListener?.onCopy(merchantModel.info ?: "")
                }

                override fun onMerchantPurchaseClick() {
                    itemClickListener?.onMerchantPurchaseClick()
                }
            })
        } else if (viewType == TYPE_BODY_REVIEW) {
            //评论view
            itemView = inflater.inflate(R.layout.view_merchant_profile_review_item, parent, false)
            MerchantProfileReviewBodyViewHolder(itemView
                    , object : MerchantProfileReviewBodyViewHolder.HeaderItemClickListener {
                override fun onShowAllReviews() {
                    itemClickListener?.run {
                        itemClickListener?.onShowAllReviews()
                    }
                }
            })
        } else {
            //评论view
            itemView = inflater.inflate(R.layout.view_comment_item, parent, false)
            MerchantProfileBodyViewHolder(itemView, context, object : MerchantProfileBodyViewHolder.BodyItemClickListener {
                // Each comment callback uses the position it receives as a direct index into
                // comments. An index outside the list throws instead of being ignored.
                override fun onCopy(position: Int) {
                    val commentItem = comments?.get(position)
                    itemClickListener?.run {
                        itemClickListener?.onCopy(commentItem?.message ?: "")
                    }
                }

                override fun onMenuReportClick(position: Int) {
                    val commentItem = comments?.get(position)
                    itemClickListener?.run {
                        itemClickListener?.onReportComment(
                                commentItem?.user?.name ?: ""
                                , commentItem?.message ?: "")
                    }
                }

                override fun onMessageClick(position: Int) {
                    itemClickListener?.run {
                        itemClickListener?.onReplyComment(
                                comments?.get(position)?.user?.id ?: ""
                                , comments?.get(position)?.user?.name ?: "")
                    }
                }

                override fun onMenuOpt1Click(position: Int) {
                    itemClickListener?.run {
                        itemClickListener?.onReplyComment(
                                comments?.get(position)?.user?.id ?: ""
                                , comments?.get(position)?.user?.name ?: "")
                    }
                }

                override fun onMenuOpt3Click(position: Int) {
                    itemClickListener?.run {
                        // If a comment has no id, this throws NullPointerException instead of
                        // calling onDeleteComment with an empty id.
                        itemClickListener?.onDeleteComment(comments?.get(position)?.id ?: throw NullPointerException("No document id"))
                    }
                }
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_HEADER -> {
                val headerViewHolder = (holder as MerchantProfileHeaderViewHolder)
                val profileData = merchantModel
                headerViewHolder.usernameView.text = profileData.name
                headerViewHolder.descriptionView.text = profileData.info

                //Merchant purchase button
                setVisibility(headerViewHolder.purchaseBtn, profileData.hasShoppingButton)

                val merchantIcon = profileData.icon
                if (merchantIcon != null && merchantIcon.isNotEmpty()) {
                    Glide
                            .with(context)
                            .load(merchantModel.icon)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(RequestOptions()
                                    .transforms(
                                            CenterCrop(),
                                            RoundedCorners(
                                                    context.resources.getDimensionPixelOffset(R.dimen.profile_image_radius)))
                                    .error(R.drawable.bg_transparent))
                            .into(headerViewHolder.userprofileView)
                } else {
                    headerViewHolder.userprofileView.setImageResource(R.drawable.ic_display_cooks)
                }

                // With viewCount 0 the views text is empty, so only the ratings count shows. Any
                // positive count is appended right after the ratings string.
                val strViews = if (profileData.viewCount > 0) context.getString(R.string.post_viewed, profileData.viewCount) else ""
                val ratingStr = context.getString(R.string.totalnum_ratings, profileData.totalRatings)
                headerViewHolder.rateNumView.text = ratingStr + strViews

                // The rating is rounded to one fraction digit, then parsed back to a Float for
                // display. For example, 4.56 formats to "4.6", and 3 formats to "3.0" and stays
                // "3.0".
                val numberFormat = NumberFormat.getNumberInstance()
                numberFormat.minimumFractionDigits = 1
                numberFormat.maximumFractionDigits = 1
                headerViewHolder.avgRateBar.rating = (profileData.rating).toFloat()
                headerViewHolder.avgRateView.text = numberFormat.format(profileData.rating.toFloat()).toFloat().toString()

                //location info
                setVisibility(headerViewHolder.locationView, !profileData.location?.address.isNullOrEmpty())
                // A null address gives the text "null" here, but the line above has already hidden
                // the view in that case.
                headerViewHolder.locationView.text = profileData.location?.address.toString()
            }
            TYPE_BODY_REVIEW -> {
                val bodyViewHolder = holder as MerchantProfileReviewBodyViewHolder
                onBindViewHolderReviews(bodyViewHolder, merchantModel.id)
            }
            TYPE_BODY_COMMENT -> {
                val bodyViewHolder = holder as MerchantProfileBodyViewHolder
                // Adapter positions are offset by the two fixed rows. Position 2 shows comment 0,
                // and position 4 shows comment 2.
                val comment = comments?.get(position - TYPE_HEADER_DATA_POSITION)
                // The divider is hidden only under the last comment. With 3 comments, position 4
                // maps to index 2, which equals size minus 1.
                setVisibility(bodyViewHolder.commentDivider
                        , !(position - TYPE_HEADER_DATA_POSITION == (comments?.size ?: TYPE_HEADER_DATA_POSITION) - 1))
                bodyViewHolder.usernameView.text = comment?.user?.name
                // A comment without a timestamp throws here, so every bound comment needs one.
                bodyViewHolder.tsView.text = DateUtils.getPrettyTimeStampString(comment?.timestamp
                        ?: throw NullPointerException(), context.resources)
                bodyViewHolder.commentLine.text = comment?.message
                val commentUserId = comment?.user?.id
                val mCurrentUserId = FirebaseAuth.getInstance().currentUser?.uid
                // Kotlin's nullable String.equals returns true when both values are null. A
                // comment with no user id therefore counts as the current user's when nobody is
                // signed in.
                bodyViewHolder.isAdmin = commentUserId.equals(mCurrentUserId)

                //Diplay user
                bodyViewHolder.userprofileView.setUserProfilePhotoData(
                        (comment?.user?.id ?: ""),
                        comment?.user?.name,
                        comment?.user?.profileUrl)
            }
        }
    }

    /**
     * Binds the second fixed row, and runs on every bind of it. The layout manager and the nested
     * adapter are rebuilt each time, using the reviews held at bind time.
     */
    private fun onBindViewHolderReviews(
            holder: MerchantProfileReviewBodyViewHolder
            , merchantId: String?) {
        val merchantReviewsRecyclerView = holder.reviewsRecyclerView
        merchantReviewsRecyclerView.layoutManager = LinearLayoutManager(
                merchantReviewsRecyclerView.context,
                LinearLayoutManager.HORIZONTAL,
                false)

        // The decoration is removed before it is added, so rebinding the same holder never stacks
        // a second copy of the last-item margin.
        merchantReviewsRecyclerView.removeItemDecoration(lastItemMargin)
        merchantReviewsRecyclerView.addItemDecoration(lastItemMargin)
        merchantReviewsRecyclerView.adapter = reviewsAdapter(this.reviews, merchantId ?: "")
        setVisibility(holder.reviewsContainer, !this.reviews.isNullOrEmpty())

        // The comments heading belongs to this row, not to the comment rows. It is shown only when
        // at least one comment exists, and the count text uses the current list size.
        setVisibility(holder.commentsHeader, !this.comments.isNullOrEmpty())
        holder.commentsNum.text = context.getString(R.string.comment_with_num
                , this.comments?.size)
    }

    /**
     * When reviews is null, the adapter gets neither data nor a click listener. Otherwise each
     * review callback is passed on to the outer ItemClickListener.
     */
    private fun reviewsAdapter(reviews: MutableList<MerchantReview>?, merchantId: String): MerchantReviewRecylerAdapter {
        val reviewAdapter = MerchantReviewRecylerAdapter(context, merchantId)
        reviews?.let {
            reviewAdapter.setData(it)
            reviewAdapter.setClickListener(object : MerchantReviewRecylerAdapter.ItemClickListener {
                override fun onItemDelete(reviewId: String) {
                    itemClickListener?.onReviewItemDelete(reviewId)
                }

                override fun onItemThumbupAdded(reviewId: String) {
                    itemClickListener?.onReviewItemThumbupAdded(reviewId)
                }

                override fun onItemThumbupRepeated() {
                    itemClickListener?.onReviewItemThumbupRepeated()
                }

                override fun onItemClick(view: View, position: Int) {
                    //Item clicks are ignored
                }

                override fun onCopy(content: String) {
                    itemClickListener?.onCopy(content)
                }
            })
        }
        return reviewAdapter
    }

    /**
     * The count is never below 2, because the header and review rows always exist even with no
     * comments.
     */
    override fun getItemCount(): Int {
        return TYPE_HEADER_DATA_POSITION + (comments?.size ?: 0)
    }

    /**
     * The branches match on positions, not types. Position 0 maps to type 0, position 1 maps to
     * TYPE_BODY_REVIEW (also 1), and every other position is a comment.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            TYPE_HEADER -> {
                TYPE_HEADER
            }
            TYPE_SECOND_HEADER -> {
                TYPE_BODY_REVIEW
            }
            else -> {
                TYPE_BODY_COMMENT
            }
        }

    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onShowAllReviews()
        fun onReportComment(commentDocumentID: String, commentMessage: String)
        fun onCopy(content: String)
        fun onReviewItemDelete(reviewId: String)
        fun onReviewItemThumbupAdded(reviewId: String)
        fun onReviewItemThumbupRepeated()
        fun onReplyComment(toUid: String, toUserName: String)
        fun onDeleteComment(commentDocumentID: String)
        fun onMerchantPurchaseClick()
        fun onLocationItemClick()
    }

    companion object {

        /**
         * TYPE_HEADER is used both as view type 0 and as position 0. TYPE_SECOND_HEADER is the
         * position of the review row, and it shares the value 1 with TYPE_BODY_REVIEW.
         * TYPE_HEADER_DATA_POSITION is the number of fixed rows in front of the comments.
         */
        val TYPE_HEADER = 0
        private const val TYPE_SECOND_HEADER = 1
        val TYPE_BODY_COMMENT = 2

        val TYPE_BODY_REVIEW = 1

        private const val TYPE_HEADER_DATA_POSITION = 2
    }
}
