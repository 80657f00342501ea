/*
 * Holds the row between the merchant header and the comments. This row has a reviews section with
 * its own nested RecyclerView, a show-all link and the comment count header. Only the show-all tap
 * is wired here; the other views are exposed for binding code to fill or hide.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R

class MerchantProfileReviewBodyViewHolder(itemView: View, itemClickListener: HeaderItemClickListener):
RecyclerView.ViewHolder(itemView) {

    var reviewsContainer: ConstraintLayout
    var reviewsShowAll: AppCompatTextView
    var reviewsRecyclerView: RecyclerView
    var commentsHeader: ConstraintLayout
    var commentsNum: AppCompatTextView

    init {
        reviewsContainer = itemView.findViewById(R.id.merchant_userreviews_container)
        reviewsShowAll = itemView.findViewById(R.id.merchant_userreview_showall)
        reviewsRecyclerView = itemView.findViewById(R.id.merchant_userreview_rv)
        commentsHeader = itemView.findViewById(R.id.merchant_comments_header)
        commentsNum = itemView.findViewById(R.id.merchant_comments_num)

        reviewsShowAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                itemClickListener.onShowAllReviews()
            }
        })
    }

    /**
     * This interface has the same name as the header holder's interface but is a separate nested
     * type, so it must be implemented under its qualified name.
     */
    interface HeaderItemClickListener {
        fun onShowAllReviews()
    }
}
