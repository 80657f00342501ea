/*
 * Holds the views of one product row and sends its plus and minus clicks to the given listener.
 * Each click carries the holder's current adapter position, so the adapter resolves the product at
 * click time rather than at bind time. With a null listener, the buttons do nothing.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

class MerchantPreviewViewHolder(itemView: View, listener: MerchantProductListener?) : RecyclerView.ViewHolder(itemView){

    var previewOrderNum: TextView = itemView.findViewById(R.id.preview_order_num)
    var productName: TextView = itemView.findViewById(R.id.product_name)

    var productPriceUnit: TextView = itemView.findViewById(R.id.product_price_unit)
    var productPrice: TextView = itemView.findViewById(R.id.product_price)

    var productPlusBtn: ImageButton = itemView.findViewById(R.id.product_plus_btn)
    var productMinusBtn: ImageButton = itemView.findViewById(R.id.product_minus_btn)

    var productOrderNum: TextView = itemView.findViewById(R.id.product_order_num)

    init {

        productPlusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed or laid
                // out, and the adapter's position > 0 check drops such clicks.
                listener?.onPlusClicked(adapterPosition)
            }
        })
        productMinusBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onMinusClicked(adapterPosition)
            }
        })
    }
    /**
     * Positions passed here are adapter positions, which include the header row's offset of one.
     */
    interface MerchantProductListener {

        fun onPlusClicked(position: Int)
        fun onMinusClicked(position: Int)

    }
}
