/*
 * Shows banner pages in a ViewPager, one per item in the list given to setData. Each page inflates
 * its layout, loads the banner image with Glide (centre-crop, cross-fade), sets the title text,
 * and reports taps by page position to the listener. The page view itself is the key object, so
 * isViewFromObject compares by equality and destroyItem removes that view.
 */
package com.valvarix.android.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.post.BannerModel

import me.grantland.widget.AutofitTextView

class PostTopBannerRecylerAdapter(private val context: Context) :
    PagerAdapter() {

    /**
     * Stays null until setData runs, and getCount then returns 0, so the pager requests no pages.
     */
    private var mItems: List<BannerModel>? = null


    // attach data source
    fun setData(items: List<BannerModel>) {
        // The caller's list is kept as it is, not copied, and notifyDataSetChanged makes the pager
        // rebuild its pages from it.
        this.mItems = items
        this.notifyDataSetChanged()
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.view_post_header_container_item,
            collection, false
        ) as ViewGroup

        val item = mItems!![position]

        Glide.with(context).load(item.imageUrl)
            .apply(RequestOptions().transforms(CenterCrop()))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<AppCompatImageView>(R.id.post_header_image))

        val title: AutofitTextView = itemView.findViewById(R.id.post_header_title)
        title.text = item.title?.name

        itemView.setOnClickListener {
            // The position is captured when the page is created, but the listener is read at tap
            // time, so a listener set later still receives the click.
            mClickListener?.onItemClick(position)
        }

        // The pager expects instantiateItem to add the view to the container itself.
        collection.addView(itemView)
        return itemView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View?)
    }

    override fun getCount(): Int {
        return if (mItems != null) mItems!!.size else 0
    }

    // ClickListener
    private var mClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }
}
