/*
 * Shows a vertical list of merchant sections, each with a title and a horizontal list of
 * merchants. On each bind it gives the inner list a new PostMerchantRecylerAdapter and forwards
 * taps on those merchants, on "see all" and on the apply button to one ItemClickListener. setData
 * replaces the whole section list and redraws every row, and the apply button appears only under
 * the last section.
 */
package com.valvarix.android.view.merchant.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantSectionModel
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.recyclerview.LastItemMarginLinearDecoration
import com.valvarix.android.view.home.adapter.PostMerchantRecylerAdapter

class MerchantSectionRecylerAdapter(private val context: Context
) : RecyclerView.Adapter<MerchantSectionRecylerAdapter.MerchantSectionViewHolder>() {

    /**
     * This is the caller's list stored by reference rather than copied, and it must be set before
     * any row binds, because onBindViewHolder dereferences it with !!.
     */
    private var mItems: List<MerchantSectionModel>? = null

    private var mClickListener : ItemClickListener? =null
    private var margin = context.resources.getDimensionPixelOffset(R.dimen.default_padding)
    /**
     * One decoration instance, sized from the default_padding dimension in pixels, is shared by
     * every section's horizontal list.
     */
    private var lastItemMargin = LastItemMarginLinearDecoration(margin)
    companion object {

        // This is the merchant count at which "see all" appears. It is readable from outside but
        // can only be changed inside this class.
        var MAX_MERCHANT_ITEMS = 5
            private set
    }

    fun setData(items : List<MerchantSectionModel>){
        mItems = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MerchantSectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_merchant_section_item,parent,false)
        return MerchantSectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: MerchantSectionViewHolder, position: Int) {
        val model = mItems!![position]
        holder.sectionTitle.text = model.name?.name
        if(!model.merchants.isNullOrEmpty()){
            holder.sectionRC.run {
                // A recycled holder keeps its RecyclerView, so the layout manager and adapter are
                // replaced on every bind instead of being reused.
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Removing before adding keeps the shared decoration on this list only once, even
                // when the holder is bound again.
                removeItemDecoration(lastItemMargin)
                addItemDecoration(lastItemMargin)
                adapter = createMerchantAdapter(model.merchants!!)
            }
            holder.sectionContainer.visibility = View.VISIBLE
        }else {
            // A section with a null or empty merchant list hides its container, but "see all" and
            // the apply button below are still set up.
            holder.sectionContainer.visibility = View.GONE
        }

        // Elvis binds tighter than >=, so a null list counts as 0. With MAX_MERCHANT_ITEMS at 5, 3
        // merchants hide "see all" and 5 or more show it.
        setVisibility(holder.sectionSeeAll,model.merchants?.size ?: 0  >= MAX_MERCHANT_ITEMS)
        holder.sectionSeeAll.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View?) {
               // This reports the position captured when the row was bound, not the holder's
               // current adapter position.
               mClickListener?.onSectionSeeAllClick(position)
            }

        })
        // With 4 sections, only position 3 equals size minus 1, so only that row shows the apply
        // button.
        setVisibility(holder.applyContainer,position == mItems?.size?.minus(1) )//if last position
        holder.applyBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View?) {
                mClickListener?.onApplyClick()
            }

        })
    }

    private fun createMerchantAdapter(merchantItems : List<MerchantModel>) : PostMerchantRecylerAdapter{
        val postMerchantRecylerAdapter: PostMerchantRecylerAdapter
                = PostMerchantRecylerAdapter(context)
        postMerchantRecylerAdapter.setData(merchantItems)
        postMerchantRecylerAdapter.setClickListener(object : PostMerchantRecylerAdapter.ItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                // The inner adapter's position indexes merchantItems directly, so the section's
                // own merchant is passed on and the tapped view is ignored.
                mClickListener?.onMerchantItemClick(merchantItems[position])
            }
        })
        return postMerchantRecylerAdapter
    }

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    fun getItem(i: Int): MerchantSectionModel {
        // This throws if no data has been set or if i is out of range.
        return mItems?.get(i)!!
    }

    fun setClickListener(itemClickListener : ItemClickListener){
        this.mClickListener = itemClickListener
    }

    inner class MerchantSectionViewHolder(itemview : View) : RecyclerView.ViewHolder(itemview){
        val sectionContainer : ConstraintLayout = itemview.findViewById(R.id.merchant_section_container)
        val sectionTitle : AppCompatTextView =  itemview.findViewById(R.id.merchant_section_title)
        val sectionRC : RecyclerView = itemview.findViewById(R.id.merchant_section_rc)
        var sectionSeeAll : AppCompatTextView = itemview.findViewById(R.id.merchant_section_seeall)
        var applyContainer : LinearLayoutCompat = itemview.findViewById(R.id.merchant_apply_btn_layout)
        var applyBtn :AppCompatButton = itemview.findViewById(R.id.merchant_apply_next_btn)


    }

    /**
     * Callers get the section position for "see all", the merchant model for merchant taps, and no
     * arguments for apply.
     */
    interface ItemClickListener{
        fun onSectionSeeAllClick(position : Int)
        fun onMerchantItemClick(merchant: MerchantModel)
        fun onItemClick(view: View,position: Int)
        fun onApplyClick()
    }
}
