/*
 * Builds map marker icons by inflating a layout, tinting its pin with a category colour and
 * filling its text, then measuring, laying out and drawing the view into an ARGB_8888 bitmap.
 * Three builders share this sequence: a cluster pin with a capped count, a post pin with a
 * shortened or bracket-extracted label, and a merchant pin using the default category.
 */
package com.valvarix.android.util.map.markers

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.setVisibility
import java.util.Locale
import kotlin.math.min

object MapUtils {

    private val bitmap_config = Bitmap.Config.ARGB_8888
    /**
     * Counts above this are shown with a plus sign: 120 gives "99+", while 99 gives "99".
     */
    private var MAX_CLUSTER = 99
    /**
     * The lookbehind and lookahead keep the brackets out of the match, and the greedy group spans
     * from the first 【 to the last 】 on a line.
     */
    private var INFO_REGEX = "(?<=【)(.*)(?=】)"

    fun createCustomClusterMarker(resources: Resources, inflater: LayoutInflater, displayMetrics: DisplayMetrics, category: Category, number: Int): Bitmap {
        val customMarkerView = inflater.inflate(R.layout.view_map_cluster_marker, null)
        // A category without colour data gives a black pin.
        val markerColor = category.colorRGB?.let {
            Color.rgb(
                it.r,
                it.g,
                it.b
            )
        } ?: kotlin.run { Color.rgb(0, 0, 0) }
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_cluster_marker_pin_bg).setBackground(ResourcesCompat.getDrawable(resources, R.drawable.ic_map_pin, null))
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_cluster_marker_pin_bg).setColorFilter(markerColor)
        Locale.getDefault()
        customMarkerView.findViewById<AppCompatTextView>(R.id.map_cluster_marker_num).text = if (number > MAX_CLUSTER) "$MAX_CLUSTER+" else number.toString()
        customMarkerView.layoutParams = ViewGroup.LayoutParams(32, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Measuring and laying out must come before createBitmap, which is sized from
        // measuredWidth and measuredHeight and throws if either is zero.
        customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight, bitmap_config)
        val canvas = Canvas(returnedBitmap)
        customMarkerView.draw(canvas)
        return returnedBitmap
    }

    /**
     * Java callers also get an overload without isMerchant, which then defaults to false.
     */
    @JvmOverloads
    fun createCustomMarker(resources: Resources, inflater: LayoutInflater, displayMetrics: DisplayMetrics, category: Category, info: String?, isMerchant: Boolean = false): Bitmap {
        val customMarkerView = inflater.inflate(R.layout.view_map_marker, null)
        val markerColor = category.colorRGB?.let {
            Color.rgb(
                it.r,
                it.g,
                it.b
            )
        } ?: kotlin.run { Color.rgb(0, 0, 0) }
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_marker_pin_bg).setBackground(ResourcesCompat.getDrawable(resources, R.drawable.ic_map_pin, null))
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_marker_pin_bg).setColorFilter(markerColor)
        Locale.getDefault()

        // The label is the category name plus " : " and at most the first six characters of info,
        // e.g. "Food" and "Hello world" give "Food : Hello ". The prefix is dropped for the name
        // "N/A", and an empty info gives an empty range, so only the prefix remains.
        var infoText = info?.let { "${if (category.name?.name == "N/A") "" else "${category.name?.name} : "}${info.substring(0..min(5, info.length - 1))}" }

        // Text between 【 and 】 takes precedence over the category prefix
        infoText = info?.let { Regex(INFO_REGEX).find(info)?.let { matchResult -> info.substring(matchResult.range) } ?: infoText }

        // A null info falls back to the plain category name, or to an empty string when that is
        // missing too.
        customMarkerView.findViewById<AppCompatTextView>(R.id.map_marker_category).text = infoText ?: (category.name?.name ?: "")
        // The label's visibility follows !isMerchant through the project's setVisibility
        // extension.
        customMarkerView.findViewById<AppCompatTextView>(R.id.map_marker_category).setVisibility(!isMerchant)

        customMarkerView.layoutParams = ViewGroup.LayoutParams(32, ViewGroup.LayoutParams.WRAP_CONTENT)
        customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight, bitmap_config)
        val canvas = Canvas(returnedBitmap)
        customMarkerView.draw(canvas)
        return returnedBitmap
    }

    fun createMerchantCustomMarker(resources: Resources, inflater: LayoutInflater, displayMetrics: DisplayMetrics, info: String?): Bitmap {
        // Merchant pins take their colour and fallback name from the default category instead of a
        // post's category.
        val category = GeneralUtils.getDefaultCategory()
        val customMarkerView = inflater.inflate(R.layout.view_map_marker, null)
        val markerColor = category.colorRGB?.let {
            Color.rgb(
                it.r,
                it.g,
                it.b
            )
        } ?: kotlin.run { Color.rgb(0, 0, 0) }
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_marker_pin_bg).setBackground(ResourcesCompat.getDrawable(resources, R.drawable.ic_map_pin, null))
        customMarkerView.findViewById<AppCompatImageView>(R.id.map_marker_pin_bg).setColorFilter(markerColor)
        Locale.getDefault()

        // Unlike createCustomMarker, info is shown whole, with no six-character cut or bracket
        // extraction, and the label's visibility is left as the layout sets it.
        customMarkerView.findViewById<AppCompatTextView>(R.id.map_marker_category).text = info ?: (category.name?.name ?: "")

        customMarkerView.layoutParams = ViewGroup.LayoutParams(32, ViewGroup.LayoutParams.WRAP_CONTENT)
        customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(customMarkerView.measuredWidth, customMarkerView.measuredHeight, bitmap_config)
        val canvas = Canvas(returnedBitmap)
        customMarkerView.draw(canvas)
        return returnedBitmap
    }
}
