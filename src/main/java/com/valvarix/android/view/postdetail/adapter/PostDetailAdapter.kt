/*
 * Shows one post in a RecyclerView, with a header row at position 0 and one row per comment after
 * it. Callers first set the user id, bookmark state and listener, then call setData, since binding
 * the header needs the post's fields and the categories with !!. Each view holder reports clicks
 * through its own listener interface, and the adapter passes them on to ItemClickListener, looking
 * up the comment by the reported position. Later changes to the comment list go through
 * updateData, which diffs the old list against the new one and shifts every change down one row
 * for the header.
 */
package com.valvarix.android.view.postdetail.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.diff.CommentDiffCallback
import com.valvarix.android.util.post.PostHelper
import com.valvarix.android.util.recyclerview.OffsetListUpdateCallback
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.util.setVisibility

/**
 * The view type decides the row layout: 0 is the post header, anything else a comment row, so the
 * row count is always one more than the number of comments.
 */
class PostDetailAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * An empty default post, replaced by setData; binding the header before then fails on its null
     * timestamp or category.
     */
    private var postModel = PostModel()
    /**
     * Null until setData runs; getItemCount reports just the header row while it is null.
     */
    private var comments: MutableList<Comment>? = null
    private var cloudCategories: CloudCategories? = null
    private var userId: String? = null
    private var isBookmarked = false
    private var itemClickListener: ItemClickListener? = null

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setUserIsBookmarked(isBookmarked: Boolean) {
        this.isBookmarked = isBookmarked
    }

    /**
     * Copies the comments into a list the adapter owns, so later changes to the caller's list
     * don't change the rows.
     */
    fun setData(postModel: PostModel, comments: List<Comment>, cloudCategories: CloudCategories) {
        this.postModel = postModel
        this.cloudCategories = cloudCategories
        this.comments = comments.toMutableList()
        updateData(comments)
        // Rebinds every row, the header too, so the new post, the categories and the comment count
        // all show.
        notifyDataSetChanged()
    }

    fun updateData(items: List<Comment>) {
        // Compares the list being shown with the new items; the result has to be computed before
        // the list is replaced below, because it is worked out from the old contents.
        val result = DiffUtil.calculateDiff(CommentDiffCallback(this.comments, items))
        this.comments?.clear()
        this.comments?.addAll(items)
        // Diff positions are list indexes; the header row shifts them by one in the adapter.
        result.dispatchUpdatesTo(OffsetListUpdateCallback(this, 1))
    }

    /**
     * Header and comment rows each get a listener that closes over the adapter's fields, so a
     * click reads the post and comments as they are at click time, not as they were when the
     * holder was made.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            viewHolder = PostDetailHeaderViewHolder(
                inflater.inflate(R.layout.view_post_detail_header, parent, false),
                object : PostDetailHeaderViewHolder.HeaderItemClickListener {
                    override fun onUserImageClick() {}
                    override fun onCopy() {
                        itemClickListener?.onCopy(postModel.info ?: "")
                    }

                    override fun onMerchantVisitClick() {
                        itemClickListener?.onMerchantVisitClick()
                    }

                    override fun onUnExpiredClick() {
                        itemClickListener?.onExpireClick(false)
                    }

                    override fun onCommentClick() {
                        itemClickListener?.onCommentClick()
                    }

                    override fun onLikeClick() {
                        itemClickListener?.onLikeClick()
                    }

                    override fun onBookmarkClick(isChecked: Boolean) {
                        itemClickListener?.onBookmarkClick(isChecked)
                    }

                    override fun onLocationItemClick() {
                        itemClickListener?.onLocationItemClick()
                    }
                }
            )
        } else {
            viewHolder = PostDetailBodyViewHolder(
                inflater.inflate(R.layout.view_comment_item, parent, false),
                context,
                object : PostDetailBodyViewHolder.BodyItemClickListener {
                    // The position the body holder reports is used as a direct index into
                    // comments, and all of the comment's media are passed on.
                    override fun onImageClick(position: Int) {
                        comments?.get(position)?.medias?.let { medias ->
                            itemClickListener?.onMediaItemClick(medias, position)
                        }
                    }

                    override fun onCopy(position: Int) {
                        val comment = comments?.get(position)
                        itemClickListener?.onCopy(comment?.message ?: "")
                    }

                    override fun onMenuReportClick(position: Int) {
                        val comment = comments?.get(position)
                        itemClickListener?.onReportComment(comment?.user?.name ?: "", comment?.message ?: "")
                    }

                    override fun onMessageClick(position: Int) {
                        itemClickListener?.onReplyComment(
                            comments?.get(position)?.user?.id ?: "",
                            comments?.get(position)?.user?.name ?: ""
                        )
                    }

                    override fun onMenuOpt1Click(position: Int) {
                        itemClickListener?.onReplyComment(
                            comments?.get(position)?.user?.id ?: "",
                            comments?.get(position)?.user?.name ?: ""
                        )
                    }

                    override fun onMenuOpt3Click(position: Int) {
                        // A comment whose id is null throws here rather than sending an empty id.
                        itemClickListener?.onDeleteComment(comments?.get(position)?.id!!)
                    }
                }
            )
        }
        return viewHolder
    }

    /**
     * The view type, not the position, picks the branch, so header and comment binding never mix.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_HEADER -> {
                val viewHolder = holder as PostDetailHeaderViewHolder
                // The post's author is whoever's Firebase uid matches the post's user id; no
                // signed-in user gives false unless the post also has no user id.
                val isAdmin = postModel.user?.id == FirebaseAuth.getInstance().currentUser?.uid
                viewHolder.usernameView.text = postModel.user?.name

                // Throws if setData has not supplied categories, if the post has no category
                // index, or if no category exists at that index.
                val cloudCategory = cloudCategories!!.getCategoryByIndex(postModel.category!!)!!
                val colorRgb = cloudCategory.colorRGB!!
                // The same category color is used twice: at alpha 65 of 255, about a quarter
                // opacity, for the label's background, and fully opaque for its text.
                val colorBg = Color.argb(65, colorRgb.r, colorRgb.g, colorRgb.b)
                val colorFg = Color.rgb(colorRgb.r, colorRgb.g, colorRgb.b)

                viewHolder.categoryView.text = cloudCategory.name?.name
                viewHolder.categoryView.setTextColor(colorFg)
                (viewHolder.categoryView.background as GradientDrawable).setColor(colorBg)

                val locationName = postModel.location?.address
                if (locationName.isNullOrEmpty()) {
                    viewHolder.locationView.visibility = View.GONE
                } else {
                    viewHolder.locationView.text = locationName
                    viewHolder.locationView.visibility = View.VISIBLE
                }

                // With no edit time the text is left as it is, so a recycled header keeps what was
                // there before.
                if (postModel.lastEdit != null) {
                    val lastEdit = DateUtils.getPrettyTimeStampString(
                        postModel.lastEdit!!, context.resources
                    )
                    viewHolder.lastEditView.text = String.format(
                        context.getString(R.string.edit_post_ts), lastEdit
                    )
                }

                // A count of 0 or null adds nothing, so the timestamp stands alone.
                val viewCount = if (postModel.viewCount != null && postModel.viewCount!! > 0) {
                    context.getString(R.string.post_viewed, postModel.viewCount)
                } else {
                    ""
                }

                val createdAt = DateUtils.getPrettyTimeStampString(
                    postModel.timestamp!!, context.resources
                )
                // The view-count text is joined straight after the time, so any gap between them
                // has to come from the string resource.
                viewHolder.tsView.text = createdAt + viewCount

                viewHolder.descriptionView.text = postModel.info
                viewHolder.userprofileView.setUserProfilePhotoData(
                    postModel.user?.id ?: "",
                    postModel.user?.name,
                    postModel.user?.profileUrl
                )
                viewHolder.addBookmarkView.isChecked = isBookmarked

                // No comments shows the generic comment label; with 5 comments the button reads 5.
                if (comments.isNullOrEmpty()) {
                    viewHolder.addCommentView.text = context.getString(R.string.comment)
                } else {
                    viewHolder.addCommentView.text = (comments?.size ?: 0).toString()
                }

                // A null total-likes value throws; 0 shows the like label and 3 shows 3.
                if (postModel.totalLikes!! > 0) {
                    viewHolder.addLikeView.text = postModel.totalLikes.toString()
                } else {
                    viewHolder.addLikeView.text = context.getString(R.string.like)
                }

                // likedBy is keyed by user id; a missing key or no user id leaves the like
                // unchecked.
                if (!userId.isNullOrEmpty()) {
                    viewHolder.addLikeView.isChecked = postModel.likedBy[userId!!] ?: false
                } else {
                    viewHolder.addLikeView.isChecked = false
                }

                viewHolder.postExpireView.visibility =
                    if (postModel.isExpired == true) View.VISIBLE else View.GONE
                // Only the post's author sees the button to reopen an expired post.
                viewHolder.unexpirePostBtn.visibility = if (isAdmin) View.VISIBLE else View.GONE

                viewHolder.merchantLayout.setVisibility(PostHelper.isMerchantPost(postModel))
                viewHolder.commentTitle.setVisibility(!comments.isNullOrEmpty())
            }

            TYPE_BODY -> {
                val viewHolder = holder as PostDetailBodyViewHolder
                // Row 0 is the post header, so comments are shifted by one
                val comment = comments?.get(position - 1)

                // A null comment or a comment with no timestamp throws at the timestamp below.
                viewHolder.usernameView.text = comment?.user?.name
                viewHolder.tsView.text = DateUtils.getPrettyTimeStampString(
                    comment?.timestamp!!, context.resources
                )
                viewHolder.commentLine.text = comment.message
                viewHolder.isAdmin = comment.user?.id == FirebaseAuth.getInstance().currentUser?.uid
                viewHolder.userprofileView.setUserProfilePhotoData(
                    comment.user?.id ?: "",
                    comment.user?.name,
                    comment.user?.profileUrl
                )

                // The divider is hidden only under the last comment: with 3 comments, row 3 is
                // index 2, which equals size minus one, so it is hidden.
                viewHolder.commentDivider.setVisibility((position - 1) != ((comments?.size ?: 1) - 1))
                // Only the first media item is loaded, cropped to fill the view with rounded
                // corners from the dimension resource; with no media the image view is hidden so a
                // recycled row shows no stale picture.
                if (!comment.medias.isNullOrEmpty()) {
                    Glide.with(context)
                        .load(comment.medias!!.first().url)
                        .apply(
                            RequestOptions()
                                .transforms(
                                    CenterCrop(),
                                    RoundedCorners(
                                        context.resources.getDimensionPixelOffset(
                                            R.dimen.comment_image_width_radius
                                        )
                                    )
                                )
                        )
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.commentImage)
                    viewHolder.commentImage.visibility = View.VISIBLE
                } else {
                    viewHolder.commentImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * One header row plus each comment, so 3 comments give 4 rows.
     */
    override fun getItemCount(): Int {
        return 1 + (comments?.size ?: 0)
    }

    /**
     * Position 0 is always the header, whether or not there are comments.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_BODY
    }

    /**
     * Callback for the screen that hosts the adapter; the adapter only passes on values taken from
     * the post or the clicked comment, with an empty string for a missing one.
     */
    interface ItemClickListener {
        fun onCommentClick()

        fun onUserImageClick(profileUrl: String)

        fun onLikeClick()

        fun onBookmarkClick(isChecked: Boolean)

        fun onCopy(content: String)

        fun onMerchantVisitClick()

        fun onExpireClick(isExpired: Boolean)

        fun onLocationItemClick()

        fun onReportComment(commentDocumentID: String, commentMessage: String)

        fun onDeleteComment(commentDocumentID: String)

        fun onReplyComment(toUid: String, toUserName: String)

        fun onMediaItemClick(medias: List<Media>, position: Int)
    }

    /**
     * Can be set before or after the rows are created, since the row listeners read this field
     * when a click happens.
     */
    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Row type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        val TYPE_HEADER = 0
        var TYPE_BODY = 1
            private set
    }
}
