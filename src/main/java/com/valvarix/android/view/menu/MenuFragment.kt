/*
 * Builds the account menu screen: a profile header, a list of settings rows that each open another
 * screen or a web page, and unread badges for orders. The ViewModels are fetched in onCreate,
 * observers are attached in onActivityCreated, and click listeners are set in onViewCreated.
 * readUserData runs then and again on every onResume, and each result reaches the userModel
 * observer, which repaints the header and badges. Unread state lives in CacheManager2 and is
 * cleared when the matching orders screen opens. refreshTabMenuMushroom is then signalled so
 * observers, this fragment included, can redraw. Logout and the results from the feedback and
 * language screens are handled at the end.
 */
package com.valvarix.android.view.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.customtabs.CustomTabActivityHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.MainActivity
import com.valvarix.android.view.menu.appinfo.AppInfoActivity
import com.valvarix.android.view.menu.feedback.FeedbackActivity
import com.valvarix.android.view.menu.language.AppLanguageActivity
import com.valvarix.android.view.menu.likedme.LikedMeUsersActivity
import com.valvarix.android.view.menu.myorders.MyOrdersActivity
import com.valvarix.android.view.menu.myposts.MyPostsActivity
import com.valvarix.android.view.menu.myposts.MyPostsFragment
import com.valvarix.android.view.widget.MushroomView
import com.valvarix.android.view.widget.UserProfilePhotoView
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.MainViewModel

class MenuFragment : BaseFragment() {

    /**
     * onCreate replaces both with instances scoped to the host activity, so this fragment shares
     * state with anything else that fetches them from that activity.
     */
    private var mainViewModel = MainViewModel()
    private var imageViewModel = ImageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Fetch ViewModel
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        imageViewModel = ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
    }

    /**
     * Observers are registered before the first readUserData call, so the first load is not
     * missed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Update UI based on ViewModel values
        subscribeMainUI(mainViewModel)

        // Refresh user data
        mainViewModel.readUserData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUI runs here because it looks up rows through requireView, which needs the inflated
        // view.
        initUI()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    /**
     * Both observers use the fragment itself as lifecycle owner and find views through
     * requireView, so they rely on being delivered while the fragment's view exists.
     */
    private fun subscribeMainUI(mainViewModel: MainViewModel) {

        // Observe ViewModel
        mainViewModel.userModel.observe(this, Observer<UserModel?> { userModel ->
            // Update profile view
            requireView().findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto)?.setVisibility(View.VISIBLE)
            requireView().findViewById<AppCompatTextView>(R.id.profile_username)?.setVisibility(View.VISIBLE)
            // A null model or field passes null to setText, which leaves the text empty.
            requireView().findViewById<AppCompatTextView>(R.id.profile_username)?.setText(userModel?.name)
            requireView().findViewById<AppCompatTextView>(R.id.profile_userdes)?.setText(userModel?.bio)

            // When totalLikes is null the liked-me badge keeps its previous state. Otherwise 3
            // shows the like_user_num_me text with 3, and 0 or less hides it.
            userModel?.totalLikes?.let { totalLikes ->
                val totalLikesInt = totalLikes.toInt()
                if (totalLikesInt > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.settings_mylikedmes_num)?.setText(getString(R.string.like_user_num_me, totalLikesInt))
                    requireView().findViewById<AppCompatTextView>(R.id.settings_mylikedmes_num)?.setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.settings_mylikedmes_num)?.setVisibility(View.GONE)
                }
            }

            // setVisibility here is the project's Boolean extension. isNullOrBlank already rejects
            // null, so the merchant section shows only when relatedMerchant has a non-whitespace
            // character; "  " hides it.
            requireView().findViewById<LinearLayoutCompat>(R.id.settings_merchant_layout)?.setVisibility(
                (userModel?.relatedMerchant != null &&
                        !userModel?.relatedMerchant.isNullOrBlank()))

            // Update Tab Menu mushroom
            updateMyOrdersMushrooms()
            // Both badges are redrawn on every user update, whether or not the user is a merchant.
            updateMyMerchantOrdersMushrooms()

            // Profile photo
            loadUserImage(userModel)
        })

        // The emitted value is ignored, so any emission, true or false, triggers a redraw. Only
        // the merchant badge is redrawn, and only for merchant users.
        mainViewModel.refreshTabMenuMushroom.observe(this, Observer<Boolean?> {
            // Check current user is merchant or not
            mainViewModel.userModel.value?.let { userModel ->
                if (userModel.relatedMerchant != null &&
                    !userModel.relatedMerchant.isNullOrBlank()) {
                    updateMyMerchantOrdersMushrooms()
                }
            }
        })
    }

    /**
     * Rereading on every resume lets changes made on screens opened from here appear on return.
     */
    override fun onResume() {
        super.onResume()

        // Refresh user data
        mainViewModel.readUserData()
    }

    /**
     * Rows missing from the layout get no listener because of the safe calls. Rows that need the
     * user read userModel at tap time, so a tap before data loads or with a null id does nothing.
     */
    private fun initUI() {

        // edit profile
        requireView().findViewById<AppCompatTextView>(R.id.settings_edit_profile)?.setOnClickListener { _ ->
            openSettingsView()
        }

        // my orders
        requireView().findViewById<AppCompatTextView>(R.id.settings_myorders)?.setOnClickListener { _ ->
            openOrdersView()
        }

        // merchant orders
        requireView().findViewById<AppCompatTextView>(R.id.settings_merchant_orders)?.setOnClickListener { _ ->
            openMerchantOrdersView()
        }

        // my merchant
        requireView().findViewById<AppCompatTextView>(R.id.settings_merchant)?.setOnClickListener { _ ->
            mainViewModel.userModel.value?.let { userModel ->
                userModel.relatedMerchant?.let { relatedMerchant ->
                    activity?.let {
                        // relatedMerchant fills the placeholder in URL_MERCHANT. This check is for
                        // null only, unlike the blank check that controls the section's
                        // visibility.
                        val url = String.format(Constants.URL_MERCHANT, relatedMerchant)
                        CustomTabActivityHelper.openCustomTab(it, url)
                    }
                }
            }
        }

        // my post
        requireView().findViewById<AppCompatTextView>(R.id.settings_mypost)?.setOnClickListener { _ ->
            mainViewModel.userModel.value?.let { userModel ->
                userModel.id?.let { userId ->
                    openMyPostsView(userId, MyPostsFragment.TYPE_POST_MY)
                }
            }
        }

        // my collection
        requireView().findViewById<AppCompatTextView>(R.id.settings_mycollects)?.setOnClickListener { _ ->
            mainViewModel.userModel.value?.let { userModel ->
                userModel.id?.let { userId ->
                    openMyPostsView(userId, MyPostsFragment.TYPE_POST_COLLECTED)
                }
            }
        }

        // my like
        requireView().findViewById<AppCompatTextView>(R.id.settings_mylikes)?.setOnClickListener { _ ->
            mainViewModel.userModel.value?.let { userModel ->
                userModel.id?.let { userId ->
                    openMyPostsView(userId, MyPostsFragment.TYPE_POST_LIKED)
                }
            }
        }

        // app Info
        requireView().findViewById<AppCompatTextView>(R.id.settings_appinfo)?.setOnClickListener { _ ->
            openAppInfoView()
        }

        // logout
        requireView().findViewById<AppCompatTextView>(R.id.settings_logout)?.setOnClickListener { _ ->
            openLogoutConfirmation()
        }

        // my liked me numbers
        requireView().findViewById<AppCompatTextView>(R.id.settings_mylikedmes)?.setOnClickListener { _ ->
            mainViewModel.userModel.value?.let { userModel ->
                userModel.id?.let { userId ->
                    openLikedMeNum(userId)
                }
            }
        }

        // About
        requireView().findViewById<AppCompatTextView>(R.id.settings_about)?.setOnClickListener { _ ->
            activity?.let {
                // Custom tabs need an Activity, so a tap after the fragment detaches does nothing.
                CustomTabActivityHelper.openCustomTab(it, Constants.URL_ABOUT)
            }
        }

        // Support
        requireView().findViewById<AppCompatTextView>(R.id.settings_support)?.setOnClickListener { _ ->
            activity?.let {
                CustomTabActivityHelper.openCustomTab(it, Constants.URL_PRIVACY_POLICY)
            }
        }

        // T&C
        requireView().findViewById<AppCompatTextView>(R.id.settings_tc)?.setOnClickListener { _ ->
            activity?.let {
                CustomTabActivityHelper.openCustomTab(it, Constants.URL_TC)
            }
        }

        // App feedback
        requireView().findViewById<AppCompatTextView>(R.id.settings_feedback)?.setOnClickListener { _ ->
            openFeedback()
        }

        // App language
        requireView().findViewById<AppCompatTextView>(R.id.settings_language)?.setOnClickListener { _ ->
            openLanguage()
        }
    }

    private fun openLanguage() {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(
            Intent(context, AppLanguageActivity::class.java),
            Constants.REQUEST_CODE_SETTINGS_APP_LANGUAGE_VIEW)
    }

    private fun openAppInfoView() {
        val appInfoIntent = Intent(context, AppInfoActivity::class.java)
        // Through context?, the launch is skipped while the fragment is detached.
        context?.startActivity(appInfoIntent)
    }

    private fun updateMyOrdersMushrooms() {
        (CacheManager2.readInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0) ?: 0).let { mushNum ->
            requireView().findViewById<MushroomView>(R.id.settings_myorders_mush_num)?.setMushroom(
                mushNum, true)
        }
    }

    private fun updateMyMerchantOrdersMushrooms() {
        // This key holds a boolean flag here, not a count; false hides the merchant badge.
        val hasUnread = CacheManager2.readBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, false)
        requireView().findViewById<MushroomView>(R.id.settings_my_merchant_orders_mush_num)?.setVisibility(hasUnread)
    }

    private fun openMyPostsView(userId: String, postType: Int) {
        // postType is one of the MyPostsFragment TYPE_POST constants passed by the row listeners.
        val myPostsIntent = Intent(context, MyPostsActivity::class.java)
        myPostsIntent.putExtra(MyPostsActivity.Param_UserId, userId)
        myPostsIntent.putExtra(MyPostsActivity.Param_PostType, postType)
        context?.startActivity(myPostsIntent)
    }

    private fun openLikedMeNum(userId: String) {
        val likedMeNumIntent = Intent(context, LikedMeUsersActivity::class.java)
        likedMeNumIntent.putExtra(LikedMeUsersActivity.Param_UserId, userId)
        context?.startActivity(likedMeNumIntent)
    }

    /**
     * A missing id is passed as an empty string. The zoom listener is attached only when
     * profileUrl is non-empty.
     */
    fun loadUserImage(userModel: UserModel?) {
        // Load user photo
        requireView().findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto)?.setUserProfilePhotoData(userModel?.id ?: "", userModel?.name, userModel?.profileUrl)

        // Image onclick action
        if (userModel?.profileUrl?.isNotEmpty() == true) {
            requireView().findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto)?.setOnClickListener {
                val media = Media(0, userModel.profileUrl)
                val medias: MutableList<Media> = mutableListOf()
                medias.add(media)

                // Store images needed to show
                imageViewModel.selectedMedias.postValue(medias)

                openImageDialog()
            }
        }
    }

    private fun openImageDialog() {
        // commitAllowingStateLoss lets the dialog be added even after the activity saved its
        // state, at the cost that this transaction may be dropped on restore.
        activity?.supportFragmentManager?.beginTransaction()?.let { fragmentTransaction ->
            ImageDialogFragment.newInstance().also { imageDialog ->
                fragmentTransaction.add(imageDialog, ImageDialogFragment.TAG).commitAllowingStateLoss()
            }
        }
    }

    private fun openSettingsView() {
        // Launched through the activity, so this result goes to the activity's onActivityResult,
        // not to this fragment's.
        activity?.startActivityForResult(
            Intent(context, MySettingsActivity::class.java),
            Constants.REQUEST_CODE_SETTINGS_VIEW)
    }

    /**
     * The count is zeroed before the screen opens, so returning to the menu shows no badge until a
     * new order is cached.
     */
    private fun openOrdersView() {
        // Update mushroom after click orders
        CacheManager2.storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0)
        mainViewModel.refreshTabMenuMushroom.value = true

        activity?.startActivity(Intent(context, MyOrdersActivity::class.java))
    }

    /**
     * The flag is cleared even when the user has no merchant. The signal and navigation happen
     * only when relatedMerchant is non-null.
     */
    private fun openMerchantOrdersView() {
        // Update mushroom after click merchant orders
        CacheManager2.storeBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, false)

        mainViewModel.userModel.value?.let { userModel ->
            userModel.relatedMerchant?.let { relatedMerchant ->
                mainViewModel.refreshTabMenuMushroom.value = true

                val merchantOrdersViewIntent = Intent(context, MyOrdersActivity::class.java)
                // The same orders screen is reused, and the merchant id extra selects the
                // merchant's orders.
                merchantOrdersViewIntent.putExtra(MyOrdersActivity.PARAM_MERCHANTID, relatedMerchant)
                activity?.startActivity(merchantOrdersViewIntent)
            }
        }
    }

    private fun openFeedback() {
        startActivityForResult(
            Intent(activity, FeedbackActivity::class.java),
            Constants.REQUEST_CODE_CREATE_FEEDBACK_VIEW)
    }

    private fun openLogoutConfirmation() {
        activity?.let { activity ->
            AlertDialogBuilderHelper(activity)
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_alert_message)
                .setOption1Btn(R.string.cancel) { _, _ -> }
                .setOption2Btn(R.string.log_out, ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null)) { _, _ ->
                    logout()
                }.createDialog()
        }
    }

    /**
     * Firebase sign-out happens first, then the ViewModel flags change, so observers see a
     * signed-out user. The cache is cleared and AuthUI signed out only while an activity is
     * attached.
     */
    private fun logout() {
        // Log out
        FirebaseAuth.getInstance().signOut()

        // Trigger logout view updating
        mainViewModel.isAuthenticated.value = false
        mainViewModel.isLoggedOut.value = true
        activity?.let { activity ->
            CacheManager2.logout()
            CacheManager2.logout()
            mainViewModel.refreshTabMenuMushroom.value = true

            // The completion listener is empty, so the AuthUI sign-out result is not checked.
            AuthUI.getInstance()
                .signOut(activity)
                .addOnCompleteListener {
                }
        }
    }

    /**
     * Only requests started from this fragment arrive here. The settings request is sent to the
     * activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.REQUEST_CODE_CREATE_FEEDBACK_VIEW) {
            // Any other result, such as cancelling the feedback screen, shows nothing.
            if (resultCode == Activity.RESULT_OK) {
                activity?.let { activity ->
                    AlertDialogBuilderHelper(activity)
                        .setMessage(getString(R.string.feedback_confirm_msg))
                        .setOption1Btn(R.string.ok) { _, _ -> }
                        .createDialog()
                }
            }
        }
        else if (requestCode == Constants.REQUEST_CODE_SETTINGS_APP_LANGUAGE_VIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK from the language screen, the current activity is finished and a
                // fresh MainActivity is started, so the whole UI is built again. A cancelled
                // result keeps the current screen.
                activity?.finish()
                activity?.startActivity(Intent(activity,  MainActivity::class.java))
            }
        }
    }
}
