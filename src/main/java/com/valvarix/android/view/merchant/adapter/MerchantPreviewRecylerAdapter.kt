/*
 * Lays out an order preview list as one header row holding the order note editor, one body row per
 * product, and a final footer row with the order total. Every product is shifted one position by
 * the header: product i sits at adapter position i + 1, and the footer is at itemCount - 1. Body
 * bindings and quantity clicks read mItems with !!, so setData must come first. A plus or minus
 * click changes the product's orderNum in place, redraws that row and the footer, then reports the
 * product to the listener. Note edits go straight to the listener.
 */
package com.valvarix.android.view.merchant.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility

class MerchantPreviewRecylerAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TYPE_BODY: Int = 0
        var TYPE_FOOTER: Int = 1
            private set
        var TYPE_HEADER: Int = 2
            private set
    }

    private var mItems: List<MerchantProduct>? = null
    private var merchantPreviewAdapterListener: MerchantPreviewAdapterListener? = null
    /**
     * Starts false, so the note header stays hidden until setData enables it.
     */
    private var allowOrderNotes: Boolean
    private var merchant: MerchantModel? = null

    private val mInflater: LayoutInflater
    init {
        this.mInflater = LayoutInflater.from(context)
        allowOrderNotes = false
    }
    /**
     * Replaces all rows and redraws every one. A null allowOrderNotes counts as false. The list is
     * kept by reference, so quantity clicks later write into the caller's MerchantProduct objects.
     */
    fun setData(items: List<MerchantProduct>, allowOrderNotes: Boolean?, merchant: MerchantModel) {
        this.mItems = items
        this.allowOrderNotes = allowOrderNotes ?: false
        this.merchant = merchant
        this.notifyDataSetChanged()
    }

    /**
     * Returns an empty list if setData has not yet been called.
     */
    fun getData() : List<MerchantProduct> {
        return mItems ?: ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            val view = mInflater.inflate(R.layout.view_merchant_order_preview_note_item, parent, false)
            // Each text change in the note editor is forwarded to the listener, if one is set.
            holder = MerchantPreviewHeaderViewHolder(view, object : MerchantPreviewHeaderViewHolder.NoteChangeListener {
                override fun onTextChanged(text: String) {
                    merchantPreviewAdapterListener?.onNoteEdited(text)
                }
            })
        } else if (viewType == TYPE_FOOTER) {
            val view = mInflater.inflate(R.layout.view_merchant_order_preview_sum_item, parent, false)
            holder = MerchantPreviewFooterViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.view_merchant_order_preview_item, parent, false)
            holder = MerchantPreviewViewHolder(view, object : MerchantPreviewViewHolder.MerchantProductListener {
                override fun onPlusClicked(position: Int) {
                    // Position 0 is the header, so the product index is position - 1; for example,
                    // a click at position 3 changes mItems[2]. This check also drops the header
                    // position and a NO_POSITION value of -1.
                    if (position > 0) {
                        val product = mItems!![position - 1]
                        // No upper bound is checked here; the plus button is kept disabled once
                        // the quantity reaches stock.
                        product.orderNum += 1
                        // The footer total depends on every quantity, so the last row is redrawn
                        // as well.
                        notifyItemChanged(position)
                        //update footer
                        notifyItemChanged(itemCount - 1)

                        merchantPreviewAdapterListener?.onOrderChanged(product)
                    }
                }

                override fun onMinusClicked(position: Int) {
                    if (position > 0) {
                        val product = mItems!![position - 1]
                        // The quantity never drops below 1 through this button; at 1 the click
                        // does nothing.
                        if (product.orderNum > 1) {
                            product.orderNum -= 1
                            notifyItemChanged(position)
                            //update footer
                            notifyItemChanged(itemCount - 1)

                            merchantPreviewAdapterListener?.onOrderChanged(product)
                        }
                    }
                }

            })
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            TYPE_HEADER -> onBindViewHolderHeader(holder as MerchantPreviewHeaderViewHolder)
            TYPE_FOOTER -> onBindViewHolderFooter(holder as MerchantPreviewFooterViewHolder)
            // Body rows receive the product index, not the adapter position.
            TYPE_BODY -> onBindViewHolderBody(holder as MerchantPreviewViewHolder, position - 1)
        }
    }


    private fun onBindViewHolderHeader(holder: MerchantPreviewHeaderViewHolder) {
        // The note header is visible only when order notes are allowed.
        holder.preview_header?.setVisibility(allowOrderNotes)
    }
    private fun onBindViewHolderBody(holder: MerchantPreviewViewHolder, position: Int) {
        val product = mItems!![position]

        holder.previewOrderNum.text = product.orderNum.toString()
        holder.productName.text = product.name

        //if discount
        // has price on discount check
        // return price with discount
        //else
        // return price
        var price = "${(product.orderNum * product.price )} ${product.currency}"

        // Starts from the undiscounted total; for example, orderNum 3 at price 2.5 shows 7.5
        // followed by the currency.
        holder.productPrice.text = price
        // Colours are reset on every bind so that a recycled row does not keep the discount colour
        // from an earlier product.
        holder.productPrice.setTextColor(AppCompatResources.getColorStateList(context, R.color.clear_blue))

        holder.productPriceUnit.text = "${product.price} ${product.currency} / ${product.unit}"
        holder.productPriceUnit.setTextColor(AppCompatResources.getColorStateList(context, R.color.steel))

        holder.productOrderNum.text= product.orderNum.toString()

        // The discount applies once the quantity reaches minPurchaseNumber, and a null minimum
        // counts as 0, so any quantity qualifies. For example, 3 × 10 × rate 0.8 gives 24 before
        // MerchantHelper.roundDouble, and both price texts then switch to pinkyRed.
        if (product.discount != null && product.orderNum >= (product.discount!!.minPurchaseNumber ?: 0)) {
            price = "${MerchantHelper.roundDouble((product.orderNum * product.price * product.discount!!.rate)).toDouble()} ${product.currency}"
            holder.productPrice.text = price
            holder.productPrice.setTextColor(AppCompatResources.getColorStateList(context, R.color.pinkyRed))
            holder.productPriceUnit.text = "${MerchantHelper.getDiscountedUnitPrice(product.price, product.discount!!.rate)} ${product.currency} / ${product.unit}"
            holder.productPriceUnit.setTextColor(AppCompatResources.getColorStateList(context, R.color.pinkyRed))
        }

        // Plus is disabled once the quantity equals stock; a null available counts as 0, which
        // keeps plus disabled.
        holder.productPlusBtn.isEnabled = isPlusAvailable(product.available ?: 0, product.orderNum)
        // Minus is disabled at quantity 1, which matches the floor in onMinusClicked.
        holder.productMinusBtn.isEnabled = isMinusAvailable(product.orderNum)

    }

    private fun isPlusAvailable(available: Int, orderNum: Int) : Boolean {
        return orderNum < available
    }

    private fun isMinusAvailable(orderNum: Int) : Boolean {
        return orderNum > 1
    }
    private fun onBindViewHolderFooter(holder: MerchantPreviewFooterViewHolder) {

        // Before any data is set, the footer's total text is left unchanged.
        mItems?.apply {
            holder.totalPrice.text = MerchantHelper.getOrderTotalPriceWithCurrency(this)
        }
    }
    override fun getItemViewType(position: Int): Int {
        // With 3 products, itemCount is 5, so position 0 is the header, positions 1 to 3 are
        // bodies and position 4 is the footer. When mItems is null or empty, position 1 is the
        // footer either way.
        return if (position == 0) {
            TYPE_HEADER
        } else {
            var hasProducts = true
            mItems?.apply {
                if (this.size == 0) {
                    hasProducts = false
                }
            }
            if (hasProducts == true) {
                if (position == itemCount - 1) {
                    TYPE_FOOTER
                } else {
                    TYPE_BODY
                }
            } else {
                TYPE_FOOTER
            }
        }
    }

    override fun getItemCount(): Int {
        // Adds 2 for the header and footer, which are present even with no products.
        return (mItems?.size ?: 0) + 2
    }

    /**
     * Without a listener, quantity changes still modify the products but are not reported.
     */
    fun setAdapterListener(merchantPreviewAdapterListener: MerchantPreviewAdapterListener) {
        this.merchantPreviewAdapterListener = merchantPreviewAdapterListener
    }

    interface MerchantPreviewAdapterListener {
        fun onNoteEdited(note: String)
        /**
         * Receives the product after its orderNum has already been changed.
         */
        fun onOrderChanged(item: MerchantProduct)
    }
}
