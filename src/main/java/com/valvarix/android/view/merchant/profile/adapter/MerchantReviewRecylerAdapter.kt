/*
 * Binds a merchant's reviews to rows and handles the thumb-up, copy and delete actions from each
 * row, passing the results to an ItemClickListener. setData must supply the list before rows bind.
 * The adapter keeps that same list and edits it in place on thumb-up and delete, then sends
 * RecyclerView the matching change notices. MerchantHelper records which reviews were already
 * thumbed up and which review is the user's, so it decides whether a thumb-up counts and whether
 * delete shows. Deletion waits for a confirmation dialog and needs the context to be an Activity.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.time.DateUtils

/**
 * Shows a merchant's reviews in one of two row layouts. TYPE_1 uses the compact item layout and
 * caps the count at MAX_HORIZONTAL, while TYPE_2 shows every review.
 */
class MerchantReviewRecylerAdapter(context: Context, private val merchantId: String, private val type: Int = TYPE_1)
    : RecyclerView.Adapter<MerchantReviewViewHolder>() {
    /**
     * Stays null until setData runs; getItemCount then reports 0, so no row is bound against a
     * null list.
     */
    private var mItems: MutableList<MerchantReview>? = null
    private val context: Context
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null

    companion object {
        val MAX_HORIZONTAL = 5
        val TYPE_1 = 1
        val TYPE_2 = 2
    }

    init {
        mInflater = LayoutInflater.from(context)
        this.context = context
    }

    fun setData(items: MutableList<MerchantReview>) {
        mItems = items
        notifyDataSetChanged()
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MerchantReviewViewHolder {
        val view: View = if (type == TYPE_1) {
            mInflater.inflate(R.layout.view_merchant_review_item, parent, false)
        } else {
            mInflater.inflate(R.layout.view_merchant_review_list_item, parent, false)
        }
        return MerchantReviewViewHolder(view)
    }

    // binds the data to the views in each row
    override fun onBindViewHolder(holder: MerchantReviewViewHolder, position: Int) {
        // Each click lambda below captures this item rather than the position, because the row's
        // position can shift after deletions.
        val item: MerchantReview = mItems!![position]
        holder.username.text = if (item.isAnonymous) context.getString(R.string.anonymous_username) else item.user?.name
        holder.ratebar.rating = item.rating.toFloat()
        // Line breaks are stripped so the review text shows as one run of text.
        holder.info.text = item.reviewText?.replace("\n", "")?.replace("\r", "")
        holder.ts.text = DateUtils.getPrettyTimeStampString(item.timestamp, context.resources)
        holder.thumbup.text = item.thumbUpCount.toString()
        holder.thumbup.setOnClickListener { v: View? ->
            val id = item.id
            if (id != null) {
                // A review already recorded by MerchantHelper only triggers the repeated callback
                // and leaves the count unchanged, so each review id is counted at most once.
                if (MerchantHelper.hasReviewThumbuped(id)) {
                    if (mClickListener != null) {
                        mClickListener!!.onItemThumbupRepeated()
                    }
                } else {
                    item.thumbUpCount += 1
                    MerchantHelper.addReviewThumbups(id)
                    // The position is looked up again by identity because the bound position may
                    // be stale by the time of the click.
                    notifyItemChanged(mItems!!.indexOf(item))
                    if (mClickListener != null) {
                        mClickListener!!.onItemThumbupAdded(id)
                    }
                }
            }
        }
        holder.info.setOnLongClickListener { v: View? ->
            if (mClickListener != null) {
                mClickListener!!.onCopy(item.reviewText ?: "")
            }
            // Returning true consumes the long press.
            true
        }
        // The delete button shows only for the review that MerchantHelper links to this merchant
        // and the current user.
        holder.delete.setVisibility(MerchantHelper.isUserReview(merchantId, item.id))
        holder.delete.setOnClickListener { v: View? ->
            val id = item.id
            if (id != null) {
                deleteItem(item, mItems!!.indexOf(item), id)
            }
        }
    }

    private fun deleteItem(item: MerchantReview, position: Int, id: String) {
        // Showing the dialog needs an Activity, so any other Context throws here.
        val activity = context as? Activity
                ?: throw TypeCastException("null cannot be cast to non-null type android.app.Activity")
        AlertDialogBuilderHelper(activity).setMessage(R.string.delete_post_yes).setOption1Btn(
                activity.getString(R.string.delete),
                ResourcesCompat.getColor(activity.resources, android.R.color.holo_red_light, null)
        ) { _, _ ->
            mItems?.remove(item)
            // The user's review is cleared by merchant id rather than review id.
            MerchantHelper.removeUserReview(merchantId)
            notifyItemRemoved(position)
            // the compact list fills its last place with the next review
            if (type == TYPE_1 && mItems!!.size >= MAX_HORIZONTAL) notifyItemInserted(MAX_HORIZONTAL - 1)
            if (mClickListener != null) {
                mClickListener!!.onItemDelete(id)
            }
        }.setOption2Btn(activity.getString(R.string.cancel)
        ) { _, _ -> }.createDialog()
    }

    // total number of rows; the horizontal layout shows at most MAX_HORIZONTAL
    override fun getItemCount(): Int {
        return if (type == TYPE_1) {
            mItems?.size?.coerceAtMost(MAX_HORIZONTAL) ?: 0
        } else {
            mItems?.size ?: 0
        }
    }

    fun getItem(position: Int): MerchantReview {
        return mItems!![position]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // callbacks for actions on a review item
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemThumbupAdded(reviewId: String)
        fun onItemThumbupRepeated()
        fun onItemDelete(reviewId: String)
        fun onCopy(content: String)
    }
}
