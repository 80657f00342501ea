/*
 * Looks up the views of the order preview's summary row once per holder so that binding can reuse
 * them. In the adapter shown, the footer binding writes only the total price.
 */
package com.valvarix.android.view.merchant.adapter

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

class MerchantPreviewFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * This field has a non-null type, so the layout must contain this id: a null lookup result
     * fails when it is assigned during construction.
     */
    var totalPrice: TextView = itemView.findViewById(R.id.total_price)

    /**
     * The remaining views are nullable, so a layout without any of these ids still builds a holder
     * and simply leaves those fields null.
     */
    var noteContainer: LinearLayoutCompat? = itemView.findViewById(R.id.note_container)
    var note: AppCompatTextView? = itemView.findViewById(R.id.order_note)

    var qrCodeContainer: ConstraintLayout? = itemView.findViewById(R.id.qr_container)

    var qrCodeImage: AppCompatImageView? = itemView.findViewById(R.id.qr_image)
    var qrCodeOrderNum: AppCompatTextView? = itemView.findViewById(R.id.qr_order)

    var requestReceiptBtn: AppCompatButton? = itemView.findViewById(R.id.merchant_request_receipt_btn)

    var shippingFeeContainer: ConstraintLayout? = itemView.findViewById(R.id.merchant_header_shipping)
    var shippingFee: AppCompatTextView? = itemView.findViewById(R.id.shipping_fee)
}
