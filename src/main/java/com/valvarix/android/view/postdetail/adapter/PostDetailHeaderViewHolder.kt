/*
 * Holds the views of the post header row in a post detail list and forwards taps on them to a
 * HeaderItemClickListener. The constructor finds each child view once and attaches listeners whose
 * callbacks carry no position. Only the bookmark callback carries data, and that data is the
 * checked state the user is asking for. The holder sets no text and no checked state itself;
 * filling the views is left to whoever binds it.
 */
package com.valvarix.android.view.postdetail.adapter

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.view.widget.UserProfilePhotoView

class PostDetailHeaderViewHolder(itemView: View, itemClickListener: HeaderItemClickListener) : RecyclerView.ViewHolder(itemView) {
    var userprofileView: UserProfilePhotoView
    var usernameView: AppCompatTextView
    var categoryView: AppCompatTextView
    var locationView: AppCompatTextView
    var descriptionView: AppCompatTextView
    var tsView: AppCompatTextView
    var lastEditView: AppCompatTextView
    /**
     * The checked state of this view is not flipped when it is tapped; the listener below only
     * reports the wanted state.
     */
    var addBookmarkView: AppCompatCheckedTextView
    var addCommentView: AppCompatTextView
    var addLikeView: AppCompatCheckedTextView
    var postExpireView: ConstraintLayout
    var unexpirePostBtn: AppCompatTextView
    var merchantLayout: ConstraintLayout
    var commentTitle: AppCompatTextView

    init {
        userprofileView = itemView.findViewById(R.id.post_userprofilephoto)
        usernameView = itemView.findViewById(R.id.post_username)
        categoryView = itemView.findViewById(R.id.post_category)
        locationView = itemView.findViewById(R.id.post_location)
        descriptionView = itemView.findViewById(R.id.post_description)
        tsView = itemView.findViewById(R.id.post_ts)
        lastEditView = itemView.findViewById(R.id.post_edit_ts)
        addBookmarkView = itemView.findViewById(R.id.post_bookmark_icon)
        addCommentView = itemView.findViewById(R.id.post_message_icon)
        addLikeView = itemView.findViewById(R.id.post_like_icon)
        postExpireView = itemView.findViewById(R.id.post_expired)
        unexpirePostBtn = itemView.findViewById(R.id.post_unexpire_btn)
        merchantLayout = itemView.findViewById(R.id.merchant_btn_layout)
        commentTitle = itemView.findViewById(R.id.comment_title)

        // Lets links in the description respond to taps, while the long-click listener below still
        // triggers onCopy.
        descriptionView.movementMethod = LinkMovementMethod.getInstance()
        descriptionView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // Returning true marks the long press as handled, so no ordinary click is
                // delivered after it.
                itemClickListener.onCopy()
                return true
            }
        })

        locationView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onLocationItemClick()
            }
        })

        addCommentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onCommentClick()
            }
        })

        addLikeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onLikeClick()
            }
        })

        addBookmarkView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes the opposite of the current checked state. For example, if isChecked is
                // true, this calls onBookmarkClick(false). The view keeps showing its old state
                // until something else updates it.
                itemClickListener.onBookmarkClick(!addBookmarkView.isChecked)
            }
        })

        unexpirePostBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The callback carries no data; any state change after un-expiring must come from
                // the listener side.
                itemClickListener.onUnExpiredClick()
            }
        })

        // The whole merchant_btn_layout container is the tap target, not only one child inside it.
        merchantLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                itemClickListener.onMerchantVisitClick()
            }
        })
    }

    interface HeaderItemClickListener {
        fun onUserImageClick()
        fun onLocationItemClick()
        fun onCommentClick()
        fun onCopy()
        fun onLikeClick()
        fun onBookmarkClick(isChecked: Boolean)
        fun onUnExpiredClick()
        fun onMerchantVisitClick()
    }
}
