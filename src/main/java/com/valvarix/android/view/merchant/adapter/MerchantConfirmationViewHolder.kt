/*
 * Holds a product row's four text views, found by id once when the holder is created, so the
 * adapter's body binding can set quantity, name, line total and unit price without repeated
 * lookups.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R

class MerchantConfirmationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    var previewOrderNum: TextView = itemView.findViewById(R.id.preview_order_num)
    var productName: TextView = itemView.findViewById(R.id.product_name)
    var productPriceUnit: TextView = itemView.findViewById(R.id.product_price_unit)
    var productPrice: TextView = itemView.findViewById(R.id.product_price)

}
