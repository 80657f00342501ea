/*
 * Binds one product row and turns taps on its plus, minus and image views into calls on a
 * MerchantProductListener. Views are looked up and click handlers wired once when the holder is
 * built, so binding only has to fill in text and images. Each handler reports the holder's adapter
 * position at the moment of the tap, and the listener maps it back to a product.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

import me.grantland.widget.AutofitTextView

class MerchantProductViewHolder(itemView: View, listener: MerchantProductListener) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Each reference is resolved once here, so rebinding a recycled row needs no further
     * findViewById lookups.
     */
    var productName: AutofitTextView = itemView.findViewById(R.id.product_name)
    var productInfo: AutofitTextView = itemView.findViewById(R.id.product_info)
    var productIcon: AppCompatImageView = itemView.findViewById(R.id.product_icon)
    var productAvailability :AutofitTextView = itemView.findViewById(R.id.product_availablity)
    var productPrice :AppCompatTextView = itemView.findViewById(R.id.product_price)
    var productOriginPrice :AppCompatTextView = itemView.findViewById(R.id.product_origin_price)
    var productUnit :AppCompatTextView = itemView.findViewById(R.id.product_unit)
    var productPlusBtn :AppCompatImageButton = itemView.findViewById(R.id.product_plus_btn)
    var productMinusBtn :AppCompatImageButton = itemView.findViewById(R.id.product_minus_btn)
    var productOrderNum:AppCompatTextView = itemView.findViewById(R.id.preview_order_num)
    var productDiscountDesc: AutofitTextView = itemView.findViewById(R.id.product_discount_desc)
    var productIconNum :AppCompatTextView = itemView.findViewById(R.id.product_icon_num)

    init {
        productPlusBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // adapterPosition is read inside the click rather than captured at construction,
                // so a recycled holder reports the row it currently shows.
                listener.onPlusClicked(adapterPosition)
            }

        })

        productMinusBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                listener.onMinusClicked(adapterPosition)
            }

        })

        productIcon.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                listener.onImageClicked(adapterPosition)
            }

        })

    }

    /**
     * Callbacks carry only the row position, so the implementer owns the product data and decides
     * what each tap changes.
     */
    interface MerchantProductListener {
        fun onPlusClicked(position :Int)
        fun onMinusClicked(position: Int)
        fun onImageClicked(position: Int)
    }
}
