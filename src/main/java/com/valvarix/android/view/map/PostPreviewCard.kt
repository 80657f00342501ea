/*
 * A post preview card built as a FrameLayout that inflates layout_post_preview_card into itself at
 * construction and clears the container's background. After construction, postObserver fills the
 * user name, category chip, timestamp, description, profile photo and image from a PostModel and a
 * Category, loading the image with Glide. setLayoutMargin can be called separately to give the
 * inner container equal margins.
 */
package com.valvarix.android.view.map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.view.widget.UserProfilePhotoView

class PostPreviewCard : FrameLayout {

    /**
     * Read during property initialization, after super has run, so resources is available;
     * setLayoutMargin uses it on all four sides.
     */
    val margin = resources.getDimensionPixelSize(R.dimen.default_padding)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    /**
     * Both constructors call this, so the child views exist before any postObserver call;
     * attachToRoot true makes the inflated layout a child of this card.
     */
    private fun init(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.layout_post_preview_card, this, true)
        findViewById<ConstraintLayout>(R.id.container).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Edits the container's existing layout params in place; the cast throws ClassCastException if
     * they are not MarginLayoutParams.
     */
    fun setLayoutMargin() {
        val cardLayout: ConstraintLayout = findViewById(R.id.container)
        val params =
            cardLayout.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(margin, margin, margin, margin)

    }

    fun postObserver(postModel: PostModel, category: Category) {
        findViewById<AppCompatTextView>(R.id.preview_username).text = postModel.user?.name

        // Text uses full opacity and the background alpha 65 of 255; r=200, g=40, b=40 gives text
        // 0xFFC82828 and background 0x41C82828. With a null colorRGB the chip keeps its previous
        // text and colors.
        if (category?.colorRGB != null) {
            val colorFaded = Color.argb(
                65, category.colorRGB!!.r, category.colorRGB!!.g,
                category.colorRGB!!.b
            )
            val colorNormal = Color.rgb(
                category.colorRGB!!.r, category.colorRGB!!.g,
                category.colorRGB!!.b
            )

            findViewById<AppCompatTextView>(R.id.preview_category).text = category.name?.name
            // mutate() gives this view its own background drawable, so setting its color leaves
            // other views that share the resource unchanged.
            findViewById<AppCompatTextView>(R.id.preview_category).setTextColor(colorNormal)
            (findViewById<AppCompatTextView>(R.id.preview_category).background.mutate() as GradientDrawable).setColor(
                colorFaded
            )
        }

        // timestamp must be non-null, or the !! throws NullPointerException.
        findViewById<AppCompatTextView>(R.id.preview_ts).text =
            DateUtils.getPrettyTimeStampString(postModel.timestamp!!, context.resources)
        findViewById<AppCompatTextView>(R.id.preview_description).text = postModel.info

        // A missing user id is passed as an empty string, while the name and profile URL may be
        // null.
        findViewById<UserProfilePhotoView>(R.id.preview_userprofilephoto).setUserProfilePhotoData(
            postModel.user?.id ?: "", postModel?.user?.name, postModel.user?.profileUrl
        )

        // The first media's URL wins when medias is non-empty: medias [a, b] gives a.url, and an
        // empty or null list gives firstImageUrl.
        val imageUrl = if (postModel.medias != null && postModel.medias?.isNotEmpty() == true) {
            postModel.medias?.get(0)?.url
        } else {
            postModel.firstImageUrl
        }

        // With no usable URL the image is GONE and takes no space; otherwise Glide cross-fades it
        // in, center-cropped with corners rounded by profile_image_radius.
        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(context).load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.profile_image_radius))
                    )
                )
                .into(findViewById<AppCompatImageView>(R.id.preview_image))
            findViewById<AppCompatImageView>(R.id.preview_image).visibility = VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.preview_image).visibility = GONE
        }
    }
}
