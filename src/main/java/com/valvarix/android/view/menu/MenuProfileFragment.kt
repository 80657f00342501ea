/*
 * Shows a user profile: a header with photo, name, bio and a like button with a liked-by count,
 * above a tabbed list of posts. MainViewModel and ImageViewModel are taken from the activity and
 * so shared with it, while ProfileViewModel belongs to this fragment alone. onViewCreated wires
 * the list and click listeners, and onActivityCreated registers observers before asking
 * MainViewModel for user data and categories. Each signed-in user update and each onResume reloads
 * the profile, whose ownership then picks the options menu and tabs. The stored tab position
 * decides which posts query runs, and posts reach the adapter only once categories are loaded.
 */
package com.valvarix.android.view.menu

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.user.UserUtils
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.menu.adapter.MyPostAdapter
import com.valvarix.android.view.menu.likedme.LikedMeUsersActivity
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.view.widget.UserProfilePhotoView
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.menu.ProfileViewModel

class MenuProfileFragment : BaseFragment() {

    companion object {
        /**
         * Argument key for the profile's user id; when it is absent the signed-in uid is used, and
         * when no one is signed in either an empty string is passed on.
         */
        val Param_UserId = "Param_UserId"
    }

    /**
     * These three instances only make the fields non-null; onCreate replaces each with the
     * provider-owned one.
     */
    private var mainViewModel: MainViewModel = MainViewModel()
    private var profileViewModel: ProfileViewModel = ProfileViewModel()
    private var imageViewModel: ImageViewModel = ImageViewModel()

    /**
     * Null until initUI runs in onViewCreated, so the safe calls in postAdapterObserver do nothing
     * for posts that arrive before the view exists.
     */
    private var myPostAdapter: MyPostAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
        // Activity scope means the same instances are used by the activity and anything else it
        // hosts, such as the image dialog opened from the profile photo.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        imageViewModel = ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)

        // Fragment scope gives each profile screen its own user, posts and tab state.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are bound to the fragment's lifecycle and must exist before the reads below
        // post their results.
        subscribeMainUI(mainViewModel)
        subscribeUI(profileViewModel)

        mainViewModel.readUserData()
        mainViewModel.readCategories()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_profile, container, false)
    }

    private fun subscribeUI(viewModel: ProfileViewModel) {
        viewModel.posts.observe(this, Observer {
            postAdapterObserver(it)
        })

        // Reveals the header and list, fills name and bio, and shows a zero count until
        // numOfLikedUser replaces it. It then reruns the posts query for the stored tab (0 if
        // unset), so the list follows whichever user was just loaded.
        viewModel.userModel.observe(this, Observer { userModel ->
            view!!.findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto).visibility = View.VISIBLE
            view!!.findViewById<AppCompatTextView>(R.id.profile_username).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.profile_posts).visibility = View.VISIBLE

            view!!.findViewById<AppCompatTextView>(R.id.profile_username).text = userModel?.name
            view!!.findViewById<AppCompatTextView>(R.id.profile_userdes).text = userModel?.bio
            view!!.findViewById<AppCompatTextView>(R.id.profile_liked_me_num).text = getString(R.string.like_user_num, 0)

            loadUserImage(userModel)

            onTabSelected(profileViewModel.selectedTabPosition.value ?: 0)
        })

        // Null counts as not owner. invalidateOptionsMenu makes onCreateOptionsMenu run again and
        // pick the owner or other-user menu.
        viewModel.isOwner.observe(this, Observer {
            initUserOptionTabs(it ?: false)
            activity?.invalidateOptionsMenu()
        })

        viewModel.showEmptyView.observe(this, Observer {
            // Comparing with true treats a null value as false, which hides the view.
            view!!.findViewById<AppCompatTextView>(R.id.empty_view).visibility = if (it == true) View.VISIBLE else View.GONE
        })

        viewModel.isLoading.observe(this, Observer {
            view!!.findViewById<ProgressBar>(R.id.empty_view_loading).visibility = if (it == true) View.VISIBLE else View.GONE
        })

        viewModel.isLikedUser.observe(this, Observer { isLikedUser ->
            isLikedUser?.let{
                updateLikedMeUI(it)
            }
        })

        // A positive count shows the text, worded for the owner or a visitor; for example, 3 on
        // one's own profile uses like_user_num_me with 3. Zero hides the text.
        viewModel.numOfLikedUser.observe(this, Observer { numOfLikedUser ->
            numOfLikedUser?.let {
                if(it > 0) {
                    view!!.findViewById<AppCompatTextView>(R.id.profile_liked_me_num).text =
                            if(viewModel.isOwner.value == true) {
                                getString(R.string.like_user_num_me, it)
                            } else {
                                getString(R.string.like_user_num, it)
                            }
                    view!!.findViewById<AppCompatTextView>(R.id.profile_liked_me_num).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.profile_liked_me_num).visibility = View.GONE
                }
            }
        })

        viewModel.isLikeMeButtonVisible.observe(this, Observer { isVisible ->
            isVisible?.let { visible ->
                view!!.findViewById<ConstraintLayout>(R.id.profile_liked_me).setVisibility(visible)
            }
        })
    }

    // Reloads the profile; without a user id argument the signed-in user's profile is shown
    private fun subscribeMainUI(viewModel: MainViewModel) {
        // The emitted user is not used; any emission simply triggers a profile reload.
        viewModel.userModel.observe(this, Observer { userModel ->
            profileViewModel.readUserModel(arguments?.getString(Param_UserId)
                ?: FirebaseAuth.getInstance().currentUser?.uid ?: "")
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the profile after returning from settings, the
        // liked-by list or a post.
        profileViewModel.readUserModel(arguments?.getString(Param_UserId)
            ?: FirebaseAuth.getInstance().currentUser?.uid ?: "")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Before the profile loads, isOwner is null and the other-user menu is inflated; the
        // isOwner observer later invalidates the menu so this runs again.
        if(profileViewModel.isOwner.value == true) {
            inflater.inflate(R.menu.menu_menu_profile, menu)
        } else {
            inflater.inflate(R.menu.menu_menu_profile_other, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                openSettingsView()
                return true
            }
            R.id.action_blacklist_report -> {
                openBlackListAndReportDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openSettingsView() {
        var intent = Intent(context, MySettingsActivity::class.java)
        // Started through the activity, so the result is delivered to the activity's
        // onActivityResult rather than this fragment's.
        activity?.startActivityForResult(intent, Constants.REQUEST_CODE_SETTINGS_VIEW)
    }

    private fun initUI() {
        // When signed in, the signed-in user's model is passed to likeUser; when the model is
        // still null nothing happens. When signed out, login runs instead, and the host must be a
        // BaseActivity or the cast throws.
        view!!.findViewById<ConstraintLayout>(R.id.profile_liked_me).setOnClickListener {
            if(mainViewModel.isAuthenticated.value == true) {
                mainViewModel.userModel.value?.let {
                    profileViewModel.likeUser(it)
                }
            } else {
                (activity as BaseActivity).login()
            }
        }

        // Does nothing until the profile's userId has been loaded.
        view!!.findViewById<AppCompatTextView>(R.id.profile_liked_me_num).setOnClickListener() {
            profileViewModel.userId.value?.let {
                openLikedMeNum(it)
            }
        }

        view!!.findViewById<RecyclerView>(R.id.profile_posts).let {
            it.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            val dividerItemDecoration = DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(it.context, R.drawable.section_divider)!!)
            it.addItemDecoration(dividerItemDecoration)
            // Created once per view; activity!! requires the fragment to be attached at this
            // point.
            myPostAdapter = MyPostAdapter(activity!!)
            it.adapter = myPostAdapter
        }
    }

    /**
     * Switches the icon, both backgrounds and the label between the liked and not-liked looks.
     */
    private fun updateLikedMeUI(isLikedUser: Boolean) {
        if(isLikedUser) {
            view!!.findViewById<FrameLayout>(R.id.profile_liked_icon_layout).background = resources.getDrawable(R.drawable.round_blue_bg)
            view!!.findViewById<AppCompatImageView>(R.id.profile_liked_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_common_heart_selected))
            view!!.findViewById<ConstraintLayout>(R.id.profile_liked_me).background = resources.getDrawable(R.drawable.bg_transparent_only)
            view!!.findViewById<AppCompatTextView>(R.id.profile_liked_text).text = getString(R.string.like_user_yes)
        } else {
            view!!.findViewById<FrameLayout>(R.id.profile_liked_icon_layout).background = resources.getDrawable(R.drawable.bg_transparent_only)
            view!!.findViewById<AppCompatImageView>(R.id.profile_liked_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_common_heart_blue_default))
            view!!.findViewById<ConstraintLayout>(R.id.profile_liked_me).background = resources.getDrawable(R.drawable.bg_4_round_blue_light)
            view!!.findViewById<AppCompatTextView>(R.id.profile_liked_text).text = getString(R.string.like_user_no)
        }
    }

    private fun openLikedMeNum(userId: String) {
        val intent = Intent(this.context, LikedMeUsersActivity::class.java)
        intent.putExtra(LikedMeUsersActivity.Param_UserId, userId)
        this.context?.startActivity(intent)
    }

    /**
     * The owner gets three tabs whose order matches indices 0 to 2 in onTabSelected. Others get
     * one hidden tab, so only index 0 can be reached.
     */
    private fun initUserOptionTabs(isOwner: Boolean) {
        if(isOwner) {
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).removeAllTabs()
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).addTab(view!!.findViewById<TabLayout>(R.id.profile_useroptions).newTab().setText(R.string.my_posts))
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).addTab(view!!.findViewById<TabLayout>(R.id.profile_useroptions).newTab().setText(R.string.saved))
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).addTab(view!!.findViewById<TabLayout>(R.id.profile_useroptions).newTab().setText(R.string.like))
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).removeAllTabs()
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).addTab(view!!.findViewById<TabLayout>(R.id.profile_useroptions).newTab().setText(getString(R.string.posts)))
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).setTabMode(TabLayout.MODE_SCROLLABLE)
            view!!.findViewById<TabLayout>(R.id.profile_useroptions).visibility = View.GONE
        }

        // Restores the stored tab; getTabAt returns null for an index that is out of range (e.g. 2
        // on a one-tab bar), so nothing changes. The listener is added afterwards, so this select
        // does not start a query; the userModel observer does that.
        view!!.findViewById<TabLayout>(R.id.profile_useroptions).getTabAt(profileViewModel.selectedTabPosition.value ?: 0)?.select()

        view!!.findViewById<TabLayout>(R.id.profile_useroptions).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                this@MenuProfileFragment.onTabSelected(tab.position)
            }
        })
    }

    // Tab 0: the user's posts, 1: bookmarked posts, 2: liked posts
    private fun onTabSelected(selectedPosition: Int) {
        // Stored in the view model so the choice survives tab rebuilds and the reloads on resume.
        profileViewModel.selectedTabPosition.value = selectedPosition
        when(selectedPosition) {
            // A null userId is sent as an empty string.
            0 -> profileViewModel.readFBStoreUserPostsById(profileViewModel.userId.value ?: "")
            1 -> profileViewModel.readFBStoreBookmarkedPostsById()
            2 -> profileViewModel.readFBStoreLikedPostsById()
        }
    }

    /**
     * The click listener is attached only for a non-empty photo URL. A click posts one Media with
     * index 0 to the shared ImageViewModel before the dialog is opened.
     */
    fun loadUserImage(userModel: UserModel?) {
        view!!.findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto).setUserProfilePhotoData(userModel?.id ?: "", userModel?.name, userModel?.profileUrl)
        userModel?.profileUrl?.let {
            if(it.isNotEmpty()) {
                view!!.findViewById<UserProfilePhotoView>(R.id.profile_userprofilephoto).setOnClickListener {
                    imageViewModel.selectedMedias.postValue(arrayListOf(Media(0, userModel?.profileUrl)))
                    openImageDialog()
                }
            }
        }
    }

    private fun postAdapterObserver(posts: List<PostModel>?) {
        posts?.let {
            // Posts arriving before categories are dropped; this observer is the only caller, so
            // they are shown only when posts emit again.
            if(mainViewModel.categories.value != null) {
                myPostAdapter?.setData(it, mainViewModel.categories.value!!)

                // Replaced on every emission; the listener only forwards the clicked document id.
                myPostAdapter?.setClickListener(object: MyPostAdapter.ItemClickListener {
                    override fun onItemClick(postModelDocId: String) {
                        openPostDetailView(postModelDocId)
                    }
                })
            }
        }
    }

    fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(this@MenuProfileFragment.context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // Bookmark state is read from MainViewModel when the detail screen opens.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, mainViewModel.checkPostIsBookmarked(postModelDocId))
        startActivity(intent)
    }

    private fun openImageDialog() {
        activity?.let {
            it.supportFragmentManager?.let {
                it.beginTransaction()?.let {
                    val dialog = ImageDialogFragment.newInstance()
                    // commitAllowingStateLoss lets the dialog open even after state was saved, at
                    // the cost that it may not be restored.
                    it.add(dialog, ImageDialogFragment.TAG)
                        ?.commitAllowingStateLoss()
                }

            }
        }
    }

    /**
     * Offers three buttons: cancel does nothing, block adds the profile's userId (or an empty
     * string) to the blacklist, and report opens ReportActivity for that id.
     */
    private fun openBlackListAndReportDialog() {
        activity?.let {
            AlertDialogBuilderHelper(it)
                .setTitle(R.string.blacklist)
                .setOption3Btn(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->  })
                .setOption1Btn(R.string.block_user_posts, DialogInterface.OnClickListener { dialogInterface, _ ->
                    UserUtils.addUserToBlackList(profileViewModel.userId.value ?: "")
                    // The confirmation opens as soon as addUserToBlackList returns.
                    openAddUserToBlackListFinishedDialog()
                })
                .setOption2Btn(R.string.report, DialogInterface.OnClickListener { dialogInterface, _ ->
                    openReportView(profileViewModel.userId.value ?: "")
                })
                .createDialog()
        }
    }

    private fun openAddUserToBlackListFinishedDialog() {
        activity?.let {
            AlertDialogBuilderHelper(it)
                .setTitle(R.string.blacklist)
                .setMessage(R.string.block_user_posts_success)
                .setOption1Btn(it.getString(R.string.dialog_ok), DialogInterface.OnClickListener { dialogInterface, _ ->  })
                .createDialog()
        }
    }

    /**
     * The comment message is added only when given; the one call here never passes it.
     */
    private fun openReportView(docId: String, commentMessage: String? = null) {
        val intent = Intent(this.activity, ReportActivity::class.java)
        intent.putExtra(ReportActivity.PARAM_REPORT_DOC_ID, docId)
        commentMessage?.let {
            intent.putExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE, it)
        }
        // Unlike settings, this is started from the fragment, so its result returns to this
        // fragment.
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_REPORT_VIEW)
    }
}
