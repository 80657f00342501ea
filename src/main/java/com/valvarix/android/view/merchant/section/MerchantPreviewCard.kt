/*
 * Shows one merchant as a card. The constructors inflate a layout into this FrameLayout and clear
 * its container's background. postObserver then fills the name, description, rating bar, rating
 * count or address, and a preview image from a MerchantModel, so it must run after construction.
 * setLayoutMargin is separate and only changes the container's margin values.
 */
package com.valvarix.android.view.merchant.section

import android.content.Context
import android.graphics.Color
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
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.setVisibility
import kotlinx.android.synthetic.main.layout_merchant_preview_card.view.*

import java.text.NumberFormat

class MerchantPreviewCard : FrameLayout {

    /**
     * Read once at construction from default_padding, in pixels, and applied to all four sides by
     * setLayoutMargin.
     */
    val margin = resources.getDimensionPixelSize(R.dimen.default_padding)

    constructor(context: Context) : super(context) {
        initUI(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initUI(context)
    }

    private fun initUI(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing true attaches the inflated layout to this card, so the synthetic view references
        // below resolve against it.
        layoutInflater.inflate(R.layout.layout_merchant_preview_card, this, true)
        container.setBackgroundColor(Color.TRANSPARENT)
    }

    fun setLayoutMargin() {
        val layoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(margin, margin, margin, margin)
    }

    fun postObserver(merchantModel: MerchantModel, showLocation: Boolean = false) {
        merchant_username.text = merchantModel.name
        merchant_userdes.text = merchantModel.info
        merchant_rate_num.text = merchantModel.totalRatings.toString()
        updateAverageRatings(merchantModel.rating.toFloat())
        // Replaces the plain count set just above with the formatted totalnum_ratings string.
        updateRatingNum(merchantModel)
        // The count and the address share this spot: showLocation true hides the count and allows
        // the address, which needs a non-empty address to be flagged visible.
        merchant_rate_num.setVisibility(showLocation.not())
        merchant_location.setVisibility(showLocation && merchantModel.location?.address.isNullOrEmpty().not())
        merchant_location.text = merchantModel.location?.address.toString()
        // The first media image wins; the cover image is used only when there are no medias
        val imageUrl = if (merchantModel.medias.isNullOrEmpty().not()) {
            merchantModel.medias?.get(0)?.url
        } else {
            merchantModel.coverImageUrl
        }
        // Glide center-crops first and then rounds the corners by profile_image_radius; without
        // any URL the image view is hidden and nothing is loaded.
        if (imageUrl.isNullOrEmpty().not()) {
            Glide.with(context).load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().transforms(CenterCrop(),
                            RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.profile_image_radius))))
                    .into(preview_image)
            preview_image.visibility = View.VISIBLE
        } else {
            preview_image.visibility = View.GONE
        }
    }

    private fun updateAverageRatings(averageRating: Float) {
        merchant_rate_bar.rating = averageRating
        val nf = NumberFormat.getNumberInstance()
        nf.minimumFractionDigits = 1
        nf.maximumFractionDigits = 1
        // Rounds to one decimal for display: 3.67 formats as "3.7", parses back to 3.7f and prints
        // "3.7", and 4 prints "4.0". Where the locale writes a comma, "3,7" fails toFloat, so the
        // unrounded value's toString is shown instead.
        merchant_avg_rate.text = try {
            nf.format(averageRating).toFloat().toString()
        } catch (exception: NumberFormatException) {
            averageRating.toString()
        }

    }

    private fun updateRatingNum(merchantModel: MerchantModel) {
        val ratingNum = resources.getString(R.string.totalnum_ratings, merchantModel.totalRatings)
        merchant_rate_num.text = ratingNum
    }

}
