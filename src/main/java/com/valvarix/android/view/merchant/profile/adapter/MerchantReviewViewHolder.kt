/*
 * Holds the views of one review row, looked up once when the holder is built so binding does not
 * search the view tree again.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import me.grantland.widget.AutofitTextView

class MerchantReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var username: AutofitTextView
    var ts: AppCompatTextView
    var info: AppCompatTextView
    var ratebar: AppCompatRatingBar
    var thumbup: AppCompatTextView
    var delete: AppCompatTextView

    /**
     * Both review row layouts must contain each of these ids with a matching widget type, or
     * building the holder fails.
     */
    init {
        username = itemView.findViewById(R.id.username)
        ts = itemView.findViewById(R.id.ts)
        info = itemView.findViewById(R.id.info)
        ratebar = itemView.findViewById(R.id.rate)
        thumbup = itemView.findViewById(R.id.thumbup)
        delete = itemView.findViewById(R.id.delete)
    }
}
