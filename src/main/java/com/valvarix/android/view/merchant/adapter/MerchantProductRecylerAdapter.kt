/*
 * Feeds a RecyclerView with one header row for merchant-wide shipping and discount, followed by
 * one row per product. Position 0 is always the header, so a product row at adapter position p
 * reads mItems[p - 1], and getItemCount adds one for the header. setData and setMerchantData each
 * store their data and redraw the whole list. Plus and minus clicks change the product's orderNum
 * in place, rebind that row so its price and buttons update, and then tell the listener registered
 * through setAdapterListener.
 */
package com.valvarix.android.view.merchant.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility

import kotlin.math.roundToInt

class MerchantProductRecylerAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Callbacks to the hosting screen; onOrderChanged receives the product after its orderNum has
     * already been changed, and isPlus gives the direction.
     */
    interface MerchantProductAdapterListener{
        fun onOrderChanged(item:MerchantProduct, isPlus:Boolean)
        fun onMediaItemClick(medias:List<Media>, position: Int)

    }

    private val mInflater : LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until setData; getItemCount then reports only the header row, so no body row is bound
     * without items.
     */
    private var mItems :List<MerchantProduct>? = null
    /**
     * Null until setMerchantData; until then header binding leaves the header views as inflated.
     */
    private var merchant :MerchantModel? = null
    private var merchantProductAdapterListener :MerchantProductAdapterListener? = null

    /**
     * View type ids that onCreateViewHolder and onBindViewHolder match against.
     */
    companion object{
        val TYPE_BODY = 0
        var TYPE_HEADER = 2
    }

    fun setMerchantData(merchant: MerchantModel){
        this.merchant = merchant
        notifyDataSetChanged()
    }

    fun setData(items:List<MerchantProduct>){
        mItems = items
        notifyDataSetChanged()
    }

    fun getData():List<MerchantProduct>{
        // Before setData this returns an empty list rather than null.
        return mItems ?: ArrayList()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            TYPE_BODY
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when(viewType){
            TYPE_BODY ->{
                val view = mInflater.inflate(R.layout.view_merchant_order_product_item,parent,false)
                viewHolder = MerchantProductViewHolder(view,object : MerchantProductViewHolder.MerchantProductListener{
                    override fun onImageClicked(position: Int) {
                        // Negative positions are ignored; subtracting 1 skips the header, so
                        // adapter position 3 reads mItems[2].
                        if(position>=0){
                            val medias = mItems!![position-1].medias
                            if(medias!=null)
                                // The product's media are opened at index 0; products without
                                // media do nothing.
                                merchantProductAdapterListener?.onMediaItemClick(medias,0)
                        }
                    }

                    override fun onPlusClicked(position: Int) {
                        if(position >= 0){
                            val product = mItems!![position - 1]
                            // The shared product object is changed in place, so getData and the
                            // listener both see the new count.
                            product.orderNum =  product.orderNum + 1
                            // Rebinding re-checks the discount threshold and the button states
                            // with the new count.
                            notifyItemChanged(position)
                            merchantProductAdapterListener?.onOrderChanged(product,true)
                        }
                    }

                    override fun onMinusClicked(position: Int) {
                        if(position >= 0){
                            val product = mItems!![position - 1]
                            // Same path as plus, one lower; the minus button is disabled at 0 by
                            // onBindBodyViewHolder.
                            product.orderNum =  product.orderNum - 1
                            notifyItemChanged(position)
                            merchantProductAdapterListener?.onOrderChanged(product,false)
                        }
                    }

                })
            }
            TYPE_HEADER ->{
                val view = mInflater.inflate(R.layout.view_merchant_order_product_discount_item,parent,false)
                viewHolder = MerchantProductHeaderViewHolder(view)
            }
            else ->{
                val view = mInflater.inflate(R.layout.view_merchant_order_product_discount_item,parent,false)
                viewHolder = MerchantProductHeaderViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            TYPE_HEADER ->{
                onBindHeaderViewHolder(holder as MerchantProductHeaderViewHolder)
            }
            TYPE_BODY ->{
                // The adapter position is turned into a list index before binding.
                onBindBodyViewHolder(holder as MerchantProductViewHolder,position-1)
            }
        }
    }

    private fun onBindHeaderViewHolder(holder: MerchantProductHeaderViewHolder){
        merchant?.let {
            // The outer container shows when either offer is active; each inner container follows
            // its own offer.
            holder.merchant_header_container.setVisibility(it.hasActiveDiscount()||it.hasActiveShipping())
            holder.discountContainer.setVisibility(it.hasActiveDiscount())
            holder.shippingContainer.setVisibility(it.hasActiveShipping())

            holder.shippingFee.text = "${it.shipping?.fee} ${it.shipping?.currency}"
            holder.shippingInfo.text = it.shipping?.note
        }
    }
    private fun onBindBodyViewHolder(holder:MerchantProductViewHolder,position:Int){
        // position is already a list index here, with the header removed.
        val product = mItems!![position]

        holder.productOriginPrice.text = "${product.price} ${product.currency}"
        // The original price starts hidden and struck through; it is shown only once a discount
        // threshold is met.
        holder.productOriginPrice.visibility = View.GONE
        holder.productOriginPrice.paintFlags = holder.productOriginPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // The colour is reset on every bind because holders are reused and an earlier discounted
        // row may have turned it red.
        holder.productPrice.setTextColor(AppCompatResources.getColorStateList(context,R.color.clear_blue))
        holder.productName.text = product.name
        holder.productInfo.text = product.info
        // A null availability counts as 0 and shows the empty-products text.
        holder.productAvailability.text = if((product.available?:0)>0)context.getString(R.string.available_product,product.available) else context.getString(R.string.empty_products)
        holder.productPrice.text = "${product.price} ${product.currency}"
        holder.productUnit.text = "/ ${product.unit}"

        //product order
        holder.productOrderNum.text = product.orderNum.toString()


        //discount
        holder.productDiscountDesc.setVisibility(product.discount!=null)

        // Hidden by default so a reused holder does not keep an old media count.
        holder.productIconNum.visibility = View.GONE

        product.discount?.let {
            val discountRate = it.discountRate?:0.0
            // discountRate is a price multiplier turned into percent off, for example 0.85 gives
            // 15% and a null rate gives 100%.
            val discountPercent = ((1-discountRate)*100).roundToInt()
            holder.productDiscountDesc.text = context.getString(R.string.product_discount_des,it.minPurchaseNumber,"${discountPercent}%")
            // A null minimum counts as 0, so any count qualifies; with a minimum of 3, orderNum 2
            // stays blue and 3 shows the discounted price in red beside the struck original.
            if((product.orderNum)>=(it.minPurchaseNumber?:0)){
                holder.productOriginPrice.visibility = View.VISIBLE
                // MerchantHelper works out the shown unit price from the product price and the
                // discount's rate field.
                holder.productPrice.text = "${MerchantHelper.getDiscountedUnitPrice(product.price, it.rate)} ${product.currency}"
                holder.productPrice.setTextColor(AppCompatResources.getColorStateList(context,R.color.pinkyRed))
            }else{
                holder.productOriginPrice.visibility = View.GONE
                holder.productPrice.setTextColor(AppCompatResources.getColorStateList(context,R.color.clear_blue))
            }
        }

        //Load Media Icon
        val url = product.medias?.firstOrNull()?.url
        // A null or empty first-media URL shows the app logo instead.
        if(!url.isNullOrEmpty()){
            Glide.with(context)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions()
                            .transforms(CenterCrop(),
                                    RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.profile_image_radius))
                            ).error(R.drawable.bg_transparent))
                    .into(holder.productIcon)
            val numberMedia = product.medias?.size?:0
            // The count badge appears only when there is more than one media item.
            if(numberMedia > 1) {
                holder.productIconNum.text = numberMedia.toString()
                holder.productIconNum.visibility = View.VISIBLE
            }
        }else{
            holder.productIcon.setImageResource(R.drawable.icon_logo)
        }

        //Set Buttons
        val available = product.available?:0
        // Plus stays enabled while orderNum is below availability, for example with 5 available it
        // is enabled up to 4 and disabled at 5; a null availability disables it.
        holder.productPlusBtn.isEnabled = isPlusAvailable(available,product.orderNum)
        // Minus is disabled at 0.
        holder.productMinusBtn.isEnabled = isMinusAvailable(product.orderNum)
    }

    /**
     * Always counts one header row, even when no items or merchant have been set.
     */
    override fun getItemCount(): Int =
            1 + (mItems?.size?:0) // 1 for header


    /**
     * Until a listener is set, order changes and media taps are not reported, though counts still
     * change.
     */
    fun setAdapterListener(merchantProductAdapterListener: MerchantProductAdapterListener){
        this.merchantProductAdapterListener =merchantProductAdapterListener
    }

    private fun isPlusAvailable(available:Int, orderNum: Int):Boolean{
        return orderNum< available
    }

    private fun isMinusAvailable(orderNum: Int):Boolean{
        return orderNum>0
    }
}
