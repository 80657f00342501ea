/*
 * Renders a compact post card for the menu lists: a category chip tinted from the category's
 * colour, a relative timestamp, the description and an optional rounded thumbnail. Both
 * constructors inflate the same layout into this FrameLayout. postObserver fills it from a
 * PostModel and a Category each time a row is bound, and setLayoutMargin can pad the inner
 * container.
 */
package com.valvarix.android.view.menu

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.time.DateUtils
import kotlinx.android.synthetic.main.layout_post_preview_card_menu.view.*

class PostPreviewCardMenu : FrameLayout {
    // Read once per instance from the default padding dimension, in pixels, and applied to all
    // four sides by setLayoutMargin.
    val margin: Int =
        resources.getDimensionPixelSize(R.dimen.default_padding)

    constructor(context: Context) : super(context) {
        initUI(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initUI(context)
    }

    private fun initUI(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_post_preview_card_menu, this, true)
        // The layout is inflated with attachToRoot true, so the synthetic view ids resolve under
        // this view; the container starts fully transparent.
        container.setBackgroundColor(0)
    }

    fun setLayoutMargin() {
        // Assumes the container's layout params are MarginLayoutParams; they are edited in place
        // rather than replaced.
        val layoutParams: ViewGroup.MarginLayoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(margin, margin, margin, margin)
    }


    fun postObserver(postModel: PostModel, category: Category) {
        val colorRGB = category.colorRGB
        if (colorRGB != null) {
            // Alpha 65 of 255 gives a light tint of the category colour for the chip background,
            // e.g. r=200, g=40, b=40 becomes ARGB (65, 200, 40, 40), while the text uses the same
            // colour fully opaque.
            val colorFaded = Color.argb(
                /*alpha = */65,
                /*red = */colorRGB.r,
                /*green = */colorRGB.g,
                /*blue = */colorRGB.b
            )
            val colorNormal = Color.rgb(
                /*red = */colorRGB.r,
                /*green = */colorRGB.g,
                /*blue = */colorRGB.b)

            preview_category.text = category.name?.name
            preview_category.setTextColor(colorNormal)
            (preview_category.background as GradientDrawable)
                .setColor(colorFaded)

        }
        // timestamp must be non-null here or the !! throws.
        preview_ts.text = DateUtils.getPrettyTimeStampString(postModel.timestamp!!, context.resources)
        preview_description.text = postModel.info
        // The first media item's URL wins; firstImageUrl is used only when medias is null or
        // empty.
        val imageUrl = if (postModel.medias.isNullOrEmpty()) postModel.firstImageUrl else postModel.medias?.get(0)?.url
        // A null or empty URL hides the thumbnail, so the card collapses without an image slot.
        if (imageUrl.isNullOrEmpty()) {
            preview_image.visibility = View.GONE
        } else {
            Glide.with(context)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelOffset(
                    R.dimen.profile_image_radius))))
                .into(preview_image)

            // Reset to visible because a reused card may have been hidden for an earlier post
            // without an image.
            preview_image.visibility = View.VISIBLE
        }
    }


}
