/*
 * Keeps the views of one order row, looked up once when the holder is made so that binding can
 * fill them without searching the layout again. The fields form two groups: order details such as
 * merchant, status, date, time, address, info and number, and shipping details such as name,
 * address, post number and phone. A click anywhere on the row reports the holder's adapter
 * position through its own ItemClickListener. Mapping that position back to an order is left to
 * the listener.
 */
package com.valvarix.android.view.menu.myorders.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.view.widget.UserProfilePhotoView
import me.grantland.widget.AutofitTextView

class MyOrderViewHolder(
    itemView: View,
    listener: ItemClickListener
) : RecyclerView.ViewHolder(itemView) {

    // Merchants
    var merchantIcon: UserProfilePhotoView = itemView.findViewById(R.id.merchant_icon)
    /**
     * Each lookup is stored in a non-null type, so a row layout lacking any of these ids fails
     * while the holder is being built.
     */
    var merchantName: AutofitTextView = itemView.findViewById(R.id.merchant_username)
    var orderStatus: AppCompatTextView = itemView.findViewById(R.id.order_status)
    var orderDateTitle: AutofitTextView = itemView.findViewById(R.id.order_date)
    var orderDate: AppCompatTextView = itemView.findViewById(R.id.order_date_value)
    var orderTimeTitle: AutofitTextView = itemView.findViewById(R.id.order_time)
    var orderTime: AppCompatTextView = itemView.findViewById(R.id.order_time_value)
    var orderAddressTitle: AutofitTextView = itemView.findViewById(R.id.order_address)
    var orderAddress: AppCompatTextView = itemView.findViewById(R.id.order_address_value)
    var orderInfo: AppCompatTextView = itemView.findViewById(R.id.order_info_value)
    var orderNum: AppCompatTextView = itemView.findViewById(R.id.merchant_ordernum)

    /**
     * Shipping fields pair a title view with a value view, except the post number, which has only
     * a value.
     */
    var shippingNameTitle: AutofitTextView = itemView.findViewById(R.id.order_shipping_name)
    var shippingName: AppCompatTextView = itemView.findViewById(R.id.order_shipping_name_value)
    var shippingAddressTitle: AutofitTextView = itemView.findViewById(R.id.order_shipping_address)
    var shippingAddress: AppCompatTextView = itemView.findViewById(R.id.order_shipping_address_value)
    var shippingPostNumber: AppCompatTextView = itemView.findViewById(R.id.order_shipping_postnumber_value)
    var shippingPhoneTitle: AutofitTextView = itemView.findViewById(R.id.order_shipping_phone)
    var shippingPhone: AppCompatTextView = itemView.findViewById(R.id.order_shipping_phone_value)

    init {

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position is passed unchecked; while an update is pending or after the item
                // was removed it can be RecyclerView.NO_POSITION (-1), which the listener must
                // handle.
                listener.onItemClick(getAdapterPosition())
            }

        })
    }

    /**
     * Reports a position, not an order, so it differs from the MyOrdersAdapter.ItemClickListener
     * the fragment uses, which receives an OrderModel.
     */
    public interface ItemClickListener {
        fun onItemClick(position: Int)

    }
}
