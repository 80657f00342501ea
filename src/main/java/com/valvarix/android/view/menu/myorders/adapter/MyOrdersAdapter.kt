/*
 * Binds a list of orders to rows in a RecyclerView, one order per row. A caller passes the orders
 * and a merchant flag through setData, which redraws the whole list. Each bind fills the row from
 * one OrderModel and shows either its delivery block or its pickup block. Row clicks go from the
 * view holder back through the adapter, which turns the position into the order at that position
 * and hands it to the registered ItemClickListener.
 */
package com.valvarix.android.view.menu.myorders.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.merchant.OrderStatuses
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.time.DateUtils

class MyOrdersAdapter(private val context: Context) : RecyclerView.Adapter<MyOrderViewHolder>() {

    /**
     * Replaced as a whole by setData and never changed in place, so the holders' click listeners
     * always read the current list.
     */
    private var mItems: List<OrderModel> = listOf()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: MyOrdersAdapter.ItemClickListener? = null
    /**
     * When true, rows show the ordering user; when false, they show the merchant.
     */
    private var isMerchant: Boolean = false


    /**
     * isMerchant defaults to false, so a call that leaves it out switches rows back to the
     * merchant view. notifyDataSetChanged rebinds every visible row.
     */
    fun setData(items: List<OrderModel>, isMerchant: Boolean = false) {
        mItems = items
        this.isMerchant = isMerchant
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOrderViewHolder {
        val view = mInflater.inflate(R.layout.view_myorder_item, parent, false)
        // Looks up mItems at click time, not at creation, so a reused holder reports the order it
        // currently shows. Clicks are dropped when no listener is set or the list is empty.
        val listener = object : MyOrderViewHolder.ItemClickListener {
            override fun onItemClick(position: Int) {
                mClickListener?.apply {
                    if (mItems.isNotEmpty()) {
                        onItemClick(mItems[position])
                    }
                }
            }
        }
        return MyOrderViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: MyOrderViewHolder, position: Int) {
        // Holders are recycled, so every branch below must set both the shown and the hidden
        // views; otherwise a row keeps the layout of an order bound earlier.
        val model = mItems[holder.adapterPosition]

        if (isMerchant) {
            holder.merchantName.text = model.user?.name
            // An empty id is passed when the order has no user.
            holder.merchantIcon.setUserProfilePhotoData(model.user?.id ?: "", model.user?.name, model.user?.profileUrl)
        } else {
            holder.merchantName.text = model.merchant?.name
            holder.merchantIcon.setUserImageRes(R.drawable.ic_display_cooks)
        }

        // An order with delivery data shows the shipping block, and every other order shows the
        // pickup block.
        if (model.delivery != null) {
            model.delivery?.apply {
                holder.shippingAddress.text = address
                holder.shippingName.text = name
                holder.shippingPhone.text = phone
                holder.shippingPostNumber.text = postNumber
            }
            holder.shippingAddress.visibility = View.VISIBLE
            holder.shippingAddressTitle.visibility = View.VISIBLE
            holder.shippingName.visibility = View.VISIBLE
            holder.shippingNameTitle.visibility = View.VISIBLE
            holder.shippingPhone.visibility = View.VISIBLE
            holder.shippingPhoneTitle.visibility = View.VISIBLE
            holder.shippingPostNumber.visibility = View.VISIBLE

            //Hide pickup details
            holder.orderAddressTitle.visibility = View.GONE
            holder.orderDateTitle.visibility = View.GONE
            holder.orderTimeTitle.visibility = View.GONE
            holder.orderAddress.visibility = View.GONE
            holder.orderDate.visibility = View.GONE
            holder.orderTime.visibility = View.GONE

        } else { //pickup
            model.pickup?.apply {
                // Date and time text are set only when the pickup has them.
                date?.let {
                    holder.orderDate.text = DateUtils.getDateEEEEddMMyyyyByLocale(it)
                }
            }
            model.pickup?.apply {
                duration?.let {
                    holder.orderTime.text = MerchantHelper.getPickUpTimeDurationString(it)
                }
            }
            holder.orderAddress.text = model.pickup?.location?.address

            //Hide delivery details
            holder.shippingAddress.visibility = View.GONE
            holder.shippingAddressTitle.visibility = View.GONE
            holder.shippingName.visibility = View.GONE
            holder.shippingNameTitle.visibility = View.GONE
            holder.shippingPhone.visibility = View.GONE
            holder.shippingPhoneTitle.visibility = View.GONE
            holder.shippingPostNumber.visibility = View.GONE

            //show pickup details
            holder.orderAddressTitle.visibility = View.VISIBLE
            holder.orderDateTitle.visibility = View.VISIBLE
            holder.orderTimeTitle.visibility = View.VISIBLE
            holder.orderAddress.visibility = View.VISIBLE
            holder.orderDate.visibility = View.VISIBLE
            holder.orderTime.visibility = View.VISIBLE
        }

        // The info text comes from pickup for both delivery and pickup orders.
        holder.orderInfo.text = model.pickup?.info

        // The status must not be null, because !! throws. It is lowercased and mapped to a string
        // and a colour resource.
        holder.orderStatus.text = context.getString(OrderStatuses.fromStatus(model.status!!.toLowerCase()).stringRes)
        holder.orderStatus.setTextColor(ContextCompat.getColor(context, OrderStatuses.fromStatus(model.status).color))

        model.orderId?.apply {
            // The order id is put into the order_num format string, for example giving a label
            // that includes the id.
            holder.orderNum.text = String.format(context.getString(R.string.order_num), this)
        }

    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Throws for a position outside 0 until getItemCount().
     */
    fun getItem(position: Int): OrderModel {
        return mItems[position]
    }

    /**
     * Only one listener is kept, and each call replaces the one before.
     */
    fun setClickListener(itemClickListener: MyOrdersAdapter.ItemClickListener) {
        mClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(orderModel: OrderModel)
    }



}
