/*
 * A ViewPager adapter that shows one Media image per page in a zoomable view. Each page inflates
 * its layout and is added to the container at once, while Glide loads the media url as a bitmap in
 * the background. When the bitmap is ready it is placed in the page's SubsamplingScaleImageView.
 * Pages are matched to their objects by identity.
 */
package com.valvarix.android.view.widget.dialog.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.valvarix.android.R
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.GeneralUtils

import java.io.File

class ImagePagerAdapter(private val context: Context, private val selectedMedias: List<Media>, private var isLocal: Boolean?) : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        lateinit var view : ViewGroup
        view = LayoutInflater.from(context).inflate(R.layout.view_image_item, container, false) as ViewGroup
        val url = selectedMedias[position].url
        url?.let {
            // Recomputed for each page from its url: anything not recognised as a web url is
            // treated as a file path, and Glide is given a File instead of the string.
            isLocal = !GeneralUtils.isWebUrl(it)
            Glide.with(context).asBitmap().load(if (isLocal == true) File(it) else it).apply(RequestOptions().fitCenter()).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    view.findViewById<SubsamplingScaleImageView>(R.id.image_item).setImage(ImageSource.bitmap(resource))
                    view.findViewById<SubsamplingScaleImageView>(R.id.image_item).setDoubleTapZoomDuration(200)
                }
            })
        }
        // The page is attached before its image arrives, and a media item with a null url stays
        // blank.
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return selectedMedias.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself, so the identity check is enough to match
        // them.
        return view === obj
    }
}
