/*
 * Holds the merchant header row of the profile list. It finds the photo, name, rating, location,
 * purchase button and description views so outside binding code can fill them. It routes three
 * user actions to a HeaderItemClickListener. None of these callbacks carries a position, unlike
 * the comment rows, because the header describes the single merchant.
 */
package com.valvarix.android.view.merchant.profile.adapter

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R

class MerchantProfileHeaderViewHolder(itemView: View, itemClickListener: HeaderItemClickListener):
RecyclerView.ViewHolder(itemView) {

    var userprofileView: AppCompatImageView
    var usernameView: AppCompatTextView
    var avgRateView: AppCompatTextView
    var avgRateBar: AppCompatRatingBar
    var rateNumView: AppCompatTextView
    var locationView: AppCompatTextView
    var purchaseBtn: ConstraintLayout
    var descriptionView: AppCompatTextView

    init {
        userprofileView = itemView.findViewById(R.id.merchant_userprofilephoto)
        usernameView = itemView.findViewById(R.id.merchant_username)
        avgRateView = itemView.findViewById(R.id.merchant_avg_rate)
        avgRateBar = itemView.findViewById(R.id.merchant_rate_bar)
        rateNumView = itemView.findViewById(R.id.merchant_rate_num)
        locationView = itemView.findViewById(R.id.merchant_location)
        purchaseBtn = itemView.findViewById(R.id.merchant_order_btn_layout)
        descriptionView = itemView.findViewById(R.id.merchant_description)

        // LinkMovementMethod lets links inside the description respond to taps. A long press
        // anywhere on the text asks the listener to copy instead.
        descriptionView.movementMethod = LinkMovementMethod.getInstance()
        descriptionView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(p0: View?): Boolean {
                itemClickListener.onCopy()
                return true
            }
        })
        locationView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                itemClickListener.onLocationItemClick()
            }
        })
        // The whole ConstraintLayout acts as the purchase button, so a tap on any child without
        // its own listener counts as a purchase click.
        purchaseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                itemClickListener.onMerchantPurchaseClick()
            }
        })
    }

    interface HeaderItemClickListener {
        fun onLocationItemClick()
        fun onMerchantPurchaseClick()
        fun onCopy()
    }
}
