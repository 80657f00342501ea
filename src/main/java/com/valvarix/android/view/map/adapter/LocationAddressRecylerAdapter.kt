/*
 * Shows a list of location search results, one formatted address per row, and reports row taps to
 * an optional listener. The caller supplies the list through setData; each row inflates Android's
 * built-in single-text layout and binds the result's formatted_address to it. The ViewHolder
 * registers itself as each row's click handler and forwards the tapped view and its position to
 * the listener.
 */
package com.valvarix.android.view.map.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.model.locationsearch.Result

class LocationAddressRecylerAdapter(private val context: Context) : RecyclerView.Adapter<LocationAddressRecylerAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mItems: List<Result>? = null
    private var mClickListener: ItemClickListener? = null

    /**
     * Replaces the whole list and redraws every row, since no per-item change information is
     * passed.
     */
    fun setData(items: List<Result>) {
        mItems = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // android.R.layout.simple_list_item_1 holds a single TextView with id android.R.id.text1,
        // which the ViewHolder looks up.
        val view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = mItems!![position]
        holder.myView.text = result.formatted_address
    }

    override fun getItemCount(): Int {
        return mItems!!.size
    }

    fun getItem(id: Int): Result {
        return mItems!![id]
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var myView: TextView = itemView.findViewById(android.R.id.text1)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Uses adapterPosition so the reported index matches the row's current place in the
            // list. Taps are dropped while no listener has been set.
            if (mClickListener != null) mClickListener!!.onItemClick(view,  adapterPosition)
        }
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
