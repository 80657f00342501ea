/*
 * Shows a user's avatar as an initial letter on a tinted background with an image loaded over the
 * network on top, and can open that user's profile screen when tapped. Construction inflates the
 * layout and reads the XML attributes in init. Callers then pass id, name and URL through
 * setUserProfilePhotoData, which fills the initial and then the image. The id and name stored
 * there are what a later tap sends to tracking and to the profile screen, so data should be set
 * before the view is clicked.
 */
package com.valvarix.android.view.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valvarix.android.R
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingViewUserEvent
import com.valvarix.android.view.menu.UserProfileActivity

class UserProfilePhotoView : FrameLayout {

    /**
     * Each constructor calls init only in its body, after Kotlin has already run the property
     * initializers below, so values read from attributes are not reset to their defaults.
     */
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        View.inflate(getContext(), R.layout.view_user_profile_photo, this)

        attrs?.let {
            getContext().obtainStyledAttributes(it, R.styleable.UserProfilePhotoView).apply {
                if (hasValue(R.styleable.UserProfilePhotoView_itemRadius)) {
                    itemRadius = getDimensionPixelOffset(R.styleable.UserProfilePhotoView_itemRadius, 0)
                }

                if (hasValue(R.styleable.UserProfilePhotoView_isOpenProfile)) {
                    isOpenProfile = getBoolean(R.styleable.UserProfilePhotoView_isOpenProfile, false)
                }

                if (hasValue(R.styleable.UserProfilePhotoView_userName)) {
                    userName = getString(R.styleable.UserProfilePhotoView_userName)!!
                }

                if (hasValue(R.styleable.UserProfilePhotoView_userImageDrawable)){
                    userImageDrawable = getInteger(R.styleable.UserProfilePhotoView_userImageDrawable, R.drawable.ic_account_circle_black_48dp)
                }

                recycle()
            }
        }

        // Only the XML attribute enables tapping, and nothing else in the class attaches a click
        // listener.
        if (isOpenProfile) {
            setOnClickListener {
                openUserProfileView()
            }
        }
    }

    private var itemRadius: Int = 0
    private var isOpenProfile: Boolean = false
    private var userId: String? = null

    private var userName: String = ""

    private var userImageDrawable: Int = R.drawable.ic_account_circle_black_48dp

    /**
     * 유저 프로파일 photo 정보를 설정한다.
     */
    fun setUserProfilePhotoData(userId: String, username /*전체 이름 */: String?, profileUrl: String?, isRound: Boolean? = false) {
        // userId is read only by openUserProfileView; until this runs, a tap sends a null id to
        // the profile screen and an empty one to tracking.
        this.userId = userId

        userName = username ?: ""

        setUserShortName(username, isRound)
        setUserImage(profileUrl, isRound)
    }


    fun setUserShortName(username /*전체 이름 */: String?, isRound: Boolean? = false) {
        userName = username ?: ""
        findViewById<AppCompatTextView>(R.id.post_userimage_text)!!.text = getShortName(username)

        // A null isRound counts as not round; the chosen background is mutated before tinting so
        // the color filter does not spread to other views sharing that drawable's state.
        val bgDrawableRes = if (isRound == true) R.drawable.bg_4_round_round_black else R.drawable.bg_4_round_black

        (findViewById<AppCompatTextView>(R.id.post_userimage_text))!!.background = ResourcesCompat.getDrawable(context.resources, bgDrawableRes, null)
        (findViewById<AppCompatTextView>(R.id.post_userimage_text))!!.background.mutate().setColorFilter(getShortNameBGColor(username), PorterDuff.Mode.SRC_OVER)
    }

    fun setUserImage(profileUrl: String?, isRound: Boolean? = false) {
        // isRound likewise picks which corner radius Glide applies, with null behaving as false.
        val userImageSizeRes = if (isRound == true) R.dimen.profile_image_round_radius else R.dimen.profile_image_radius

        // A null or empty URL skips Glide and shows the transparent drawable directly; a failed
        // load ends on the same drawable through error(), and corners are rounded after the center
        // crop.
        if (profileUrl != null && profileUrl.isNotEmpty()) {
            Glide.with(context).load(profileUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(
                    RequestOptions()
                        .transforms(CenterCrop(), RoundedCorners(context.resources.getDimensionPixelOffset(userImageSizeRes)))
                        .error(R.drawable.bg_transparent)
                ).into((findViewById<AppCompatImageView>(R.id.post_userimage)))
        } else {
            findViewById<AppCompatImageView>(R.id.post_userimage).setImageDrawable(context.resources.getDrawable(R.drawable.bg_transparent))
        }
    }

    fun setUserImageRes(imageRes: Int) {
        findViewById<AppCompatImageView>(R.id.post_userimage).setImageDrawable(context.resources.getDrawable(imageRes))
    }

    /**
     * 유저 이미지 클릭시 [UserProfileActivity] 활성화
     */
    private fun openUserProfileView() {
        // Logs the view-user event before launching the profile screen, with the user id as the
        // only extra.
        context.let { context ->
            GATrackerHelper.LogEvent(context, TrackingViewUserEvent(userName, userId ?: ""))

            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra(UserProfileActivity.Param_UserId, userId)
            context.startActivity(intent)
        }
    }

    /**
     * Returns just the first character of the first non-blank word: "  Jane Doe " trims to "Jane
     * Doe", splits to ["Jane", "Doe"], and the loop returns "J" after the first word; null, empty
     * and all-space names give "".
     */
    private fun getShortName(fullName: String?): String {
        fullName?.let {
            val trimmedName: String = it.trim { it <= ' ' }
            val splitNames: List<String>

            // Repeated spaces leave empty entries, e.g. "A  B" gives ["A", "", "B"]; the blank
            // check inside the loop skips them.
            splitNames = trimmedName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            var shortName = ""
            for (name in splitNames) {
                if (name.trim { it <= ' ' }.isNotEmpty()) {
                    shortName += name.substring(0, 1)
                }

                if (shortName.length == 1) {
                    return shortName
                }
            }
            return shortName
        }

        return ""
    }

    /**
     * The name argument does not affect the result; the primary color is turned into hex text and
     * parsed back, e.g. 0xFF3F51B5 becomes "#ff3f51b5" and the same value again.
     */
    private fun getShortNameBGColor(fullName: String?): Int {
        return Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.colorPrimary)))
    }
}
