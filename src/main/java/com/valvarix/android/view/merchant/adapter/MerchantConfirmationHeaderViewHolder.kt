/*
 * Holds the views of one header row that shows a merchant's name and contact number, pickup day,
 * time and place, order creation time and shipping details. Each view is looked up once, when the
 * holder is created, so binding code can fill the row without searching the layout again. Every
 * field is nullable, because findViewById returns null when the inflated layout lacks that id.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

class MerchantConfirmationHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    var merchantName: AppCompatTextView? = itemView.findViewById(
            R.id.merchant_username)

    /**
     * This container wraps the contact number, so the whole contact block can be shown or hidden
     * together.
     */
    var contactContainer: LinearLayoutCompat? = itemView.findViewById(
            R.id.merchant_contactnum_container)

    var contactNum: AppCompatTextView? = itemView.findViewById(
            R.id.merchant_contactnum)

    /**
     * This container groups the pickup day, time, address and location text.
     */
    var pickupInfo: LinearLayoutCompat? = itemView.findViewById(
            R.id.merchant_pick_info)

    var pickupDay: AppCompatTextView? = itemView.findViewById(
            R.id.pick_date_info)

    var pickupTime: AppCompatTextView? = itemView.findViewById(
            R.id.pick_time_info)

    var pickupAddress: AppCompatTextView? = itemView.findViewById(
            R.id.pick_location_address)

    var pickupLocationInfo: AppCompatTextView? = itemView.findViewById(
            R.id.pick_location_info)

    var createdTime: AppCompatTextView? = itemView.findViewById(
            R.id.order_created_ts)

    /**
     * This container groups the shipping address, post number, name and phone number.
     */
    var shippingInfo: LinearLayoutCompat? = itemView.findViewById(
            R.id.shipping_info)

    var shippingAddress: AppCompatTextView? = itemView.findViewById(
            R.id.shipping_location_address)

    var shippingPostNumber: AppCompatTextView? = itemView.findViewById(
            R.id.shipping_location_postnumber)

    var shippingName: AppCompatTextView? = itemView.findViewById(
            R.id.shipping_name)

    var shippingPhoneNumber: AppCompatTextView? = itemView.findViewById(
            R.id.shipping_phonenumber)
}
