/*
 * Shows one order as a scrolling list: a header row with a name, the creation time and either
 * delivery or pickup details, one row per product with its line price and any discount, and a
 * footer with the total, plus a QR code and receipt button for Swish merchant orders in order
 * mode. setData copies the OrderModel's parts into adapter fields, builds the QR bitmap once and
 * refreshes the list. The bind methods read only those cached fields. Position 0 is the header,
 * products fill positions 1 to n, and the footer sits at n+1. Receipt requests go out through the
 * listener given to setItemClickListener.
 */
package com.valvarix.android.view.merchant.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.merchant.OrderPickUpModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.time.DateUtils

/**
 * isOrder selects order mode: the header shows the creation time instead of the info text, and the
 * footer may show the QR block.
 */
class MerchantConfirmationRecylerAdapter(
    private var context: Context,
    private var isOrder: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and switched on when creating and binding holders;
     * the three values must stay distinct.
     */
    companion object {
        val TYPE_HEADER = 0
        var TYPE_BODY = 1
            private set
        var TYPE_FOOTER = 2
            private set
    }

    private var merchant: MerchantModel? = null
    private var mItems: List<MerchantProduct>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var itemClickListener: ItemClickListener? = null
    private var pickup: OrderPickUpModel? = null
    private var orderQRBitmap: Bitmap? = null
    private var orderUser: UserModel? = null
    /**
     * When true the header shows the ordering user's name; when false it shows the merchant's
     * name.
     */
    private var isMerchant: Boolean = false
    private var contactNum: String? = null
    private var isSwishMerchantPayment: Boolean = false
    private var orderModel: OrderModel? = null


    /**
     * Replaces all cached order state at once and redraws every row, so rows reflect a new order
     * only after this call.
     */
    fun setData(orderModel: OrderModel, isMerchant: Boolean = false) {
        this.orderModel = orderModel
        this.orderUser = orderModel.user
        this.merchant = orderModel.merchant
        this.pickup = orderModel.pickup
        this.contactNum = orderModel.contactNumber
        this.mItems = orderModel.products
        this.isMerchant = isMerchant
        this.isSwishMerchantPayment = orderModel.isSwishMerchantPayment()
        // Missing user or order ids are passed as empty strings. The bitmap is built here once
        // rather than each time the footer binds.
        this.orderQRBitmap = MerchantHelper.getQRCodeBitmap(orderUser?.id ?: "", orderModel.id ?: "", orderModel.status)
        notifyDataSetChanged()
    }

    /**
     * Returns an empty list when setData has not been called.
     */
    fun getData(): List<MerchantProduct> {
        return this.mItems ?: ArrayList()
    }


    /**
     * Any view type other than header or footer gets a product row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            val view = mInflater.inflate(R.layout.view_merchant_order_preview_header_item, parent, false)
            return MerchantConfirmationHeaderViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = mInflater.inflate(R.layout.view_merchant_order_confirmation_sum_item, parent, false)
            return MerchantPreviewFooterViewHolder( view)
        } else {
            val view = mInflater.inflate(R.layout.view_merchant_order_confirmation_item, parent, false)
            return MerchantConfirmationViewHolder(view)
        }
    }

    /**
     * Each cast relies on onCreateViewHolder having built the matching holder class for the same
     * view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_HEADER -> onBindViewHolderHeader(holder as MerchantConfirmationHeaderViewHolder)
            TYPE_FOOTER -> onBindViewHolderFooter(holder as MerchantPreviewFooterViewHolder)
            TYPE_BODY -> onBindViewHolderBody(holder as MerchantConfirmationViewHolder, position)
        }
    }


    private fun onBindViewHolderBody(holder: MerchantConfirmationViewHolder, position: Int) {
        // Position 0 is the header, so products start at position 1
        val product = mItems!![position - 1]
        // Quantity ordered.
        holder.previewOrderNum.text = product.orderNum.toString()
        holder.productName.text = product.name
        // Undiscounted line total is quantity times unit price, e.g. 3 and 20.0 give "60.0"
        // followed by the currency.
        holder.productPrice.text = String.format("%s %s", product.orderNum * product.price, product.currency)
        holder.productPriceUnit.text = String.format("%s %s / %s", product.price, product.currency, product.unit)
        // Colour is reset on every bind because holders are recycled; a row that once showed a
        // discount would otherwise keep the discount colour.
        holder.productPriceUnit.setTextColor(AppCompatResources.getColorStateList(context, R.color.steel))
        product.run {
            discount?.let {
                // The discount applies once the quantity reaches minPurchaseNumber; a null minimum
                // counts as 0, so it always applies.
                if(orderNum >= (it.minPurchaseNumber ?: 0)) {
                    // The rate is multiplied in, so it is the share of the price that is paid: 2
                    // items at 10.0 with rate 0.8 give 16.0 before rounding.
                    val priceDiscount = product.orderNum  * product.price * it.rate
                    holder.productPrice.text = String.format("%s %s", MerchantHelper.roundDouble(priceDiscount).toDouble() , currency)
                    holder.productPriceUnit.text = String.format("%s %s / %s", MerchantHelper.getDiscountedUnitPrice(price, it.rate), currency, unit)
                    holder.productPriceUnit.setTextColor(AppCompatResources.getColorStateList(context, R.color.pinkyRed))
                }

            }
        }
    }

    private fun onBindViewHolderFooter(holder: MerchantPreviewFooterViewHolder) {
        // Nothing in the footer is set while no product list exists.
        mItems?.let { data ->
            if (orderModel?.delivery != null) {
                orderModel?.shippingFee?.let {
                    holder.shippingFee?.text = String.format("${it}")
                    holder.totalPrice.text = MerchantHelper.getOrderTotalPriceWithShippingFeeCurrency(data, it)
                }
                holder.shippingFeeContainer?.visibility = View.VISIBLE
            } else {
                holder.totalPrice.text = MerchantHelper.getOrderTotalPriceWithCurrency(data)
                holder.shippingFeeContainer?.visibility = View.GONE
            }

            // The QR block and receipt button appear only in order mode for Swish merchant
            // payments, and are hidden otherwise.
            if (isOrder && isSwishMerchantPayment) {
                holder.qrCodeContainer?.visibility = View.VISIBLE
                holder.requestReceiptBtn?.visibility = View.VISIBLE
                // The order is read when the button is clicked, so the latest order passed to
                // setData is sent. Nothing happens if no listener is set.
                holder.requestReceiptBtn?.setOnClickListener {
                    orderModel?.let {
                        if (itemClickListener != null) {
                            itemClickListener!!.onRequestReceipt(it)
                        }
                    }
                }
                orderModel?.orderId?.let {
                    holder.qrCodeOrderNum?.text = String.format(context.getString(R.string.order_num), it)
                }
                orderQRBitmap?.let {
                    holder.qrCodeImage?.setImageBitmap(it)
                }
            }else{
                holder.qrCodeContainer?.visibility = View.GONE
                holder.requestReceiptBtn?.visibility = View.GONE
            }
        }
    }

    private fun onBindViewHolderHeader(holder: MerchantConfirmationHeaderViewHolder) {
        // A merchant sees the customer's name, and a customer sees the merchant's name.
        if (isMerchant) {
            holder.merchantName?.text = orderUser?.name
        } else {
            merchant?.let { merchant -> holder.merchantName?.text = merchant.name }
        }

        if (isOrder) {
            orderModel?.createdTime?.let {
                val orderTime = DateUtils.getDateYYYYMMDDHHMMSS(it)
                holder.createdTime?.text = String.format(context.getString(R.string.order_create_time), orderTime)
            }

        } else {
            holder.createdTime?.text = context.getString(R.string.orders_info)
        }

        // Delivery orders show the shipping block and hide pickup and contact; pickup orders do
        // the reverse.
        if (orderModel?.delivery != null) {
            orderModel?.delivery?.let { delivery ->
                holder.shippingAddress?.text = delivery.address
                holder.shippingPostNumber?.text = delivery.postNumber
                holder.shippingName?.text = delivery.name
                holder.shippingPhoneNumber?.text = delivery.phone
            }

            holder.contactContainer?.visibility = View.GONE
            holder.pickupInfo?.visibility = View.GONE
            holder.shippingInfo?.visibility = View.VISIBLE

        } else {
            // Each pickup field is written only when its value is present.
            pickup?.let { data ->
                holder.pickupAddress?.text = data.location?.address
                holder.pickupLocationInfo?.text = data.info
                data.run {
                    duration?.let {
                        holder.pickupTime?.text = MerchantHelper.getPickUpTimeDurationString(it)
                    }

                    date?.let {
                        holder.pickupDay?.text = DateUtils.getDateEEEEddMMyyyyByLocale(it)
                    }

                }

            }

            holder.contactContainer?.visibility = View.VISIBLE
            holder.pickupInfo?.visibility = View.VISIBLE
            holder.shippingInfo?.visibility = View.GONE

        }

        // The contact number is set in both cases, though its container is visible only for
        // pickup.
        contactNum?.let {
            holder.contactNum?.text = it
        }

    }


    /**
     * Example with 3 products: itemCount is 5, position 0 is the header, 1 to 3 are products and 4
     * is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        // Header first, footer last, products in between
        var isItemExist = false
        // The flag is false only for a non-null empty list. A null list also yields itemCount 2,
        // so position 1 still equals itemCount - 1 and gets the footer.
        isItemExist = when (mItems != null && mItems!!.size == 0) {
            false -> true
            true -> false
        }
        return if (position == 0) {
            TYPE_HEADER
        } else if (isItemExist) {
            if (position == itemCount - 1) TYPE_FOOTER else TYPE_BODY
        } else {
            TYPE_FOOTER
        }
    }


    /**
     * Two is added for the header and footer, so the count is at least 2 even before any data is
     * set.
     */
    override fun getItemCount(): Int {
        var count = 0
        count = if (mItems != null) mItems!!.size else 0
        return count + 2
    }

    /**
     * Implemented by the host to handle a receipt request for the shown order.
     */
    interface ItemClickListener {
        fun onRequestReceipt(orderModel: OrderModel)
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }


}
