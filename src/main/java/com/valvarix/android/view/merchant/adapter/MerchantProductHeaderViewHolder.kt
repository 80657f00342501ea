/*
 * Holds the views of the adapter's first row, looked up by id once when the holder is built so
 * binding does not search the layout again. The adapter sets only the three containers' visibility
 * and the shipping fee and note text. The outer container is shown when either the shipping offer
 * or the discount offer is active, and each inner container follows its own offer.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

class MerchantProductHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    //merchant wide discount, shipping info
    var merchant_header_container = itemView.findViewById<LinearLayoutCompat>(R.id.merchant_header_container)
    //shipping
    var shippingContainer = itemView.findViewById<ConstraintLayout>(R.id.shipping_container)
    var shippingTitle = itemView.findViewById<AppCompatTextView>(R.id.shipping_title)
    /**
     * Receives the fee and currency joined by a space, for example fee 5 and currency EUR give "5
     * EUR".
     */
    var shippingFee = itemView.findViewById<AppCompatTextView>(R.id.shipping_price)
    var shippingInfo = itemView.findViewById<AppCompatTextView>(R.id.shipping_info)
    //discount
    var discountContainer = itemView.findViewById<ConstraintLayout>(R.id.discount_container)
    var discountTitle = itemView.findViewById<AppCompatTextView>(R.id.discount_title)
    var discountInfo = itemView.findViewById<AppCompatTextView>(R.id.discount_info)

}
