/*
 * Supplies one page per Media item to a ViewPager. Each page shows an image that Glide loads from
 * the media URL with centre cropping. Pages are created in instantiateItem, added to the container
 * and returned as their own key. isViewFromObject checks that key by equality, and destroyItem
 * removes the page again.
 */
package com.valvarix.android.view.postdetail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.post.Media

class PostDetailImagePagerAdapter(private val context: Context, private val selectedMedias: List<Media>, private var clickListener: ItemClickListener) : PagerAdapter() {
    interface ItemClickListener {
        fun onMediaItemClick(medias: List<Media>, position: Int)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false, so the explicit addView below is the only attach.
        val itemView = layoutInflater.inflate(R.layout.view_post_detail_image_item, container, false) as ViewGroup

        val url = selectedMedias[position].url
        // A null url skips loading and leaves the image view as the layout draws it; the page is
        // still added and still clickable.
        url?.let {
            val imageView = itemView.findViewById<AppCompatImageView>(R.id.image_item)
            Glide.with(context)
                .asBitmap()
                .load(it)
                .apply(RequestOptions().centerCrop())
                .into(imageView)
        }

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hands over the whole list together with the page index, not only the tapped
                // item.
                clickListener.onMediaItemClick(selectedMedias, position)
            }
        })

        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // The page count follows the list size; an empty list gives zero pages.
        return selectedMedias.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
