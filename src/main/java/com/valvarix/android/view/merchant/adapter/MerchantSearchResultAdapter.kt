/*
 * Shows a list of merchants, each row drawn by a MerchantPreviewCard, and reports a tapped row by
 * the merchant's id. setData seeds the backing list on first use, and every change then goes
 * through updateData, which diffs the old and new lists before replacing the contents.
 */
package com.valvarix.android.view.merchant.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.diff.MerchantDiffCallback
import com.valvarix.android.view.merchant.section.MerchantPreviewCard

class MerchantSearchResultAdapter(private val context: Context) : RecyclerView.Adapter<MerchantSearchResultAdapter.MerchantSearchViewHolder>(){

    private var mClickListener : ItemClickListener? =null
    private var mItems : MutableList<MerchantModel>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only the first call creates the backing list, as a copy of items, and later calls act like
     * updateData. On that first call the diff compares the copy with items itself, so it finds no
     * changes.
     */
    fun setData (items : List<MerchantModel>){
        if(mItems == null) {
            mItems = items.toMutableList()
        }
        updateData(items)
    }

    fun updateData (items:List<MerchantModel>){
        // The diff must run before clear and addAll, because the callback gets the same list
        // object that those calls overwrite. If mItems is still null, the two calls below do
        // nothing and the list stays empty.
        val result = DiffUtil.calculateDiff(MerchantDiffCallback(mItems,items))
        mItems?.clear()
        mItems?.addAll(items)
        result.dispatchUpdatesTo(this)

        // A full change is signalled after the diff updates, so every visible row rebinds as well.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MerchantSearchViewHolder {
        val view : View = mInflater.inflate(R.layout.view_merchant_preview_item,parent,false)
        return MerchantSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MerchantSearchViewHolder, position: Int) {
        val model = mItems!![position]
        holder.preview_card.postObserver(model,true)
    }


    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    fun getItem(position: Int): MerchantModel {
        return mItems!![position]
    }

    fun setClickListener(itemClickListener: ItemClickListener){
        this.mClickListener = itemClickListener
    }


    inner class MerchantSearchViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

        var preview_card :MerchantPreviewCard = itemView.findViewById(R.id.merchant_preview_card)

        init {
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(it: View?) {
                    // A holder with no current position has no item to look up.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val docId = getItem(adapterPosition).id
                    // Merchants with a null id produce no callback.
                    docId?.let {
                        mClickListener?.onItemClick(it)
                    }
                }
            })
        }
    }

    interface ItemClickListener{
        fun onItemClick(docId : String)
    }
}
