/*
 * Shows one post with a swipeable header of its images, a list that holds the post and its
 * comments, and an input box for writing comments. onCreate gets both ViewModels and attaches the
 * observers, then posts the intent's document id. The postId observer loads the post, the
 * postModel observer builds the header, and the comments observer builds or refreshes the list
 * adapter. Menu items and adapter callbacks go through confirmation dialogs and update local state
 * (likes, bookmark, expired flag) before the matching remote call. imageViewModel is filled with
 * medias and a position before each image dialog opens. Back and delete write the current post
 * model to CacheManager2.
 */
package com.valvarix.android.view.postdetail

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.toolbar.DisableableAppBarLayoutBehavior
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingPostEvent
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.map.PostLocationActivity
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.post.CreatePostActivity
import com.valvarix.android.view.postdetail.adapter.PostDetailAdapter
import com.valvarix.android.view.postdetail.adapter.PostDetailImagePagerAdapter
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.view.widget.inputbox.InputBoxView
import com.valvarix.android.view.widget.inputbox.adapter.InputBoxImageRecylerAdapter
import com.valvarix.android.viewmodel.comment.InputBoxViewModel
import com.valvarix.android.viewmodel.postdetail.PostDetailViewModel

import me.relex.circleindicator.CircleIndicator

class PostDetailActivity : BaseActivity() {
    /**
     * Intent extra keys read in collectBundle. RESULT_DELETE is the result code set just before
     * this screen finishes after a post delete.
     */
    companion object {
        val PARAM_DOCUMENT_ID = "PARAM_DOCUMENT_ID"
        val PARAM_IS_BOOKMARKED = "PARAM_IS_BOOKMARKED"
        val RESULT_DELETE = 3000
    }

    /**
     * Holds the most recent retry dialog, shown when creating a comment fails. Each failure
     * replaces it.
     */
    internal var errorDialog: AlertDialog? = null

    private var postDetailAdapter: PostDetailAdapter? = null
    private var progressDialog: CustomProgressDialog? = null
    /**
     * Both view models start as plain instances and are replaced in onCreate by provider-scoped
     * ones. Code that runs before that replacement would use the throwaway objects.
     */
    private var postDetailViewModel = PostDetailViewModel()
    private var imageViewModel = ImageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)
        // ViewModelProviders returns the instance scoped to this activity, so LiveData state
        // survives a configuration change.
        postDetailViewModel = ViewModelProviders.of(this).get(PostDetailViewModel::class.java)
        imageViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
        postDetailViewModel.readUserData()
        // The observers are attached before collectBundle posts postId. postValue delivers on a
        // later main-thread pass, so the postId observer is already in place when the id arrives
        // and triggers readPostModel.
        subscribeMainUI(postDetailViewModel)
        // The same PostDetailViewModel is passed in as an InputBoxViewModel, so the input box and
        // the post screen share one state.
        subscribeMainForInputBoxUI(postDetailViewModel)

        collectBundle()
        initToolBar()
        initUI()
        initInputBox()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // invalidateOptionsMenu (from the isAdmin observer and the expire dialogs) runs this
        // again, so the old items are cleared before inflating.
        menu.clear()
        menuInflater.apply {
            if (postDetailViewModel.isAdmin.value == true) {
                inflate(R.menu.menu_detail_admin, menu)
                // Exactly one of expire or unexpire is visible. A missing post model counts as not
                // expired, so expire is shown.
                val isExpired = postDetailViewModel.postModel.value?.isExpired == true
                menu.findItem(R.id.post_menu_opt_unexpire).isVisible = isExpired
                menu.findItem(R.id.post_menu_opt_expire).isVisible = !isExpired
            } else {
                inflate(R.menu.menu_detail, menu)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.post_menu_opt_edit -> {
                postDetailViewModel.postModel.value?.let { openEditEventView(it) }
                return true
            }
            R.id.post_menu_opt_delete -> {
                // The delete needs both the post id and the author id. A missing id skips the
                // delete. A missing author id throws instead.
                postDetailViewModel.postModel.value?.id?.let {
                    deletePostView(
                        postDetailViewModel.postModel.value?.user?.id ?: throw NullPointerException(),
                        it
                    )
                }
                return true
            }
            R.id.post_menu_opt_share -> {
                postDetailViewModel.postModel.value?.let { GeneralUtils.sharePost(it, this@PostDetailActivity) }
                return true
            }
            R.id.post_menu_opt_report -> {
                postDetailViewModel.postModel.value?.id?.let { openReportPostView(it) }
                return true
            }
            R.id.post_menu_opt_expire -> {
                postDetailViewModel.postModel.value?.id?.let { expirePostView(it) }
                return true
            }
            R.id.post_menu_opt_unexpire -> {
                postDetailViewModel.postModel.value?.id?.let { unexpirePostView(it) }
                return true
            }
            // The toolbar up arrow goes through onBackPressed, so it also saves the post model to
            // the cache.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun subscribeMainUI(viewModel: PostDetailViewModel) {
        // The observer ignores the emitted id. readPostModel reads it from the view model itself.
        viewModel.postId.observe(this, Observer {
            postDetailViewModel.readPostModel()
        })
        // Any value posted here, true or false, opens the removed-content alert.
        viewModel.isNotFound.observe(this, Observer {
            openContentIsRemovedAlert()
        })
        viewModel.postModel.observe(this, Observer {
            // updatePostViewCount runs on every postModel emission unless the post is flagged not
            // found. That includes the reload after an edit.
            if (viewModel.isNotFound.value != true) {
                viewModel.updatePostViewCount()
                initHeaderImageViewPager(it?.medias)
                it?.let { post ->
                    GATrackerHelper.LogEvent(this, TrackingPostEvent(TrackingEvents.view_post, post))
                }
            }
        })
        // The list is rebuilt only when comments emit. If comments arrive while postModel is still
        // null, postAdapterObserver does nothing until the next comments emission.
        viewModel.comments.observe(this, Observer { list ->
            postAdapterObserver(viewModel.postModel.value, list)
        })
        // A change in admin status rebuilds the menu, switching between the admin and normal
        // layouts.
        viewModel.isAdmin.observe(this, Observer { invalidateOptionsMenu() })
        // Every emission shows the failure snackbar, whatever the value.
        viewModel.isChangePostExpiredFailed.observe(this, Observer {
            showSnackbar(getString(R.string.change_post_expire_failed))
        })
    }

    private fun subscribeMainForInputBoxUI(viewModel: InputBoxViewModel) {
        // A null list is ignored. The input box is only told about non-null image lists.
        viewModel.images.observe(this, Observer {
            it?.let {
                findViewById<InputBoxView>(R.id.post_inputbox).setMsgImages(it)
            }
        })
        viewModel.toUserName.observe(this, Observer {
            // A null or empty name is ignored, so it never clears the reply target already shown
            // in the input box.
            if (it?.isNotEmpty() == true) {
                findViewById<InputBoxView>(R.id.post_inputbox).setToUserInfo(it)
            }
        })
        viewModel.commentValidateStatus.observe(this, Observer {
            when (it) {
                EditTextValidationStatus.DEFAULT_0,
                EditTextValidationStatus.WITHIN_RANGE -> {
                    //  -- do nothing here --
                }
                EditTextValidationStatus.OVER_RANGE -> it
            }
        })
        // Calls are null-safe because progressDialog is created in initUI, after these observers
        // are registered.
        viewModel.shouldShowProgressbar.observe(this, Observer {
            when (it) {
                true -> progressDialog?.run { show() }
                false -> progressDialog?.run { dismiss() }
            }
        })
        // Only true and false change the send button. A null value matches neither branch and
        // leaves it as it is.
        viewModel.isActionButtonEnabled.observe(this, Observer {
            when (it) {
                true -> findViewById<AppCompatTextView>(R.id.inputbox_btn_send).isEnabled = true
                false -> findViewById<AppCompatTextView>(R.id.inputbox_btn_send).isEnabled = false
            }
        })
        // true clears the selected images and the text, then hides the keyboard. false opens a
        // retry dialog whose yes button clicks send again, which reruns the send listener below.
        viewModel.createCommentSuccess.observe(this, Observer {
            when (it) {
                true -> {
                    viewModel.images.value = arrayListOf()
                    findViewById<AppCompatEditText>(R.id.inputbox_edittext_msg).text?.clear()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.inputbox_edittext_msg).windowToken, 0)
                }
                false -> {
                    errorDialog = AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.error_create_post_failed))
                        // Specifying ok button and its action it positive button.
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            findViewById<AppCompatTextView>(R.id.inputbox_btn_send).performClick()
                        }
                        // Specifying cancel button and its action it negative button.
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                    errorDialog?.show()
                }
            }
        })
    }

    private fun collectBundle() {
        // extras!! throws if the activity was started with no extras. A missing document id posts
        // a null postId.
        postDetailViewModel.postId.postValue(intent.extras!!.getString(PARAM_DOCUMENT_ID))
        // The bookmark flag defaults to false when the extra is absent.
        postDetailViewModel.isBookmarked.postValue(intent.extras!!.getBoolean(PARAM_IS_BOOKMARKED, false))
    }

    private fun initToolBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = " "
    }

    private fun initUI() {
        // A cancelable progress dialog can be dismissed with back while a comment upload is still
        // running.
        progressDialog = CustomProgressDialog(this)
        progressDialog?.setCancelable(true)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.post_detail_rv).layoutManager = layoutManager
        // The share button does the same as the share menu item and does nothing until the post
        // has loaded.
        findViewById<FloatingActionButton>(R.id.post_detail_share).setOnClickListener {
            postDetailViewModel.postModel.value?.let { GeneralUtils.sharePost(it, this@PostDetailActivity) }
        }
    }

    private fun initInputBox() {
        // The input box writes its text, images and validation into the shared view model.
        findViewById<InputBoxView>(R.id.post_inputbox).inputBoxViewModel = postDetailViewModel
        findViewById<AppCompatImageView>(R.id.inputbox_btn_photo).setOnClickListener {
            choosePhotoFromGallery()
        }
        // Taps on the input box thumbnails work on the local images picked for the comment, not on
        // the post's media.
        findViewById<InputBoxView>(R.id.post_inputbox).imageRecyclerClickListener = object : InputBoxImageRecylerAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val imageLocalList = postDetailViewModel.images.value
                // Each picked image becomes a Media with 0 and its local path. With no images, a
                // null list is posted and the dialog still opens in local mode.
                var mediaLocalList : List<Media>? = null
                if (imageLocalList != null) {
                    mediaLocalList = imageLocalList.map { Media(0, it.path) }
                }
                imageViewModel.selectedPosition.postValue(position)
                imageViewModel.selectedMedias.postValue(mediaLocalList)
                openImageDialog(true)
            }

            override fun onItemDeleteClick(position: Int) {
                val imageList = postDetailViewModel.images.value?.toMutableList()
                // Removes from a copy of the LiveData's list, then sets it so observers see the
                // change. The position must be in range.
                imageList?.removeAt(position)
                postDetailViewModel.images.value = imageList
            }
        }
        findViewById<AppCompatTextView>(R.id.inputbox_btn_send).setOnClickListener {

            // Sending needs a signed-in user. Otherwise the user is sent to log in and nothing is
            // uploaded.
            if (postDetailViewModel.isAuthenticated.value == true) {
                // Before each send, the comment's target user is set to the post author.
                postDetailViewModel.toUserId.value = postDetailViewModel.postModel.value?.user?.id
                // 建立留言
                postDetailViewModel.postId.value?.let {
                    // The comment goes under path "posts" for the current post id. Its images are
                    // scaled to the sizes in the profile_image_width and profile_image_height
                    // resources.
                    postDetailViewModel.createCommentAction(
                        contentResolver = contentResolver,
                        path = "posts",
                        docId = it,
                        desWidth = resources.getInteger(R.integer.profile_image_width),
                        desHeight = resources.getInteger(R.integer.profile_image_height)
                    )
                }
            } else {
                login()
            }
        }
    }

    private fun initHeaderImageViewPager(medias: List<Media>?) {
        // The app bar's layout params are changed in place and reassigned at the end, so the
        // behavior's enabled state takes effect.
        val appbarParams = findViewById<AppBarLayout>(R.id.appbar).layoutParams as CoordinatorLayout.LayoutParams
        // With no media, the app bar behavior is disabled and the bar collapses with animation.
        // The cast throws if the layout sets any other behavior class.
        if (medias.isNullOrEmpty()) {
            (appbarParams.behavior as DisableableAppBarLayoutBehavior).isEnabled = false
            findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, true)
        } else {
            // A new pager adapter is created on each postModel emission. Tapping a header image
            // opens the dialog in remote mode at that position.
            findViewById<ViewPager>(R.id.detail_image_vp).adapter = PostDetailImagePagerAdapter(this, medias, object : PostDetailImagePagerAdapter.ItemClickListener {
                override fun onMediaItemClick(medias: List<Media>, position: Int) {
                    imageViewModel.selectedMedias.postValue(medias)
                    imageViewModel.selectedPosition.postValue(position)
                    openImageDialog(false)
                }
            })
            findViewById<CircleIndicator>(R.id.detail_vp_indicator).setViewPager(findViewById<ViewPager>(R.id.detail_image_vp))
            // The dots show only when there is more than one image. For example, one image gives
            // GONE and three give VISIBLE.
            findViewById<CircleIndicator>(R.id.detail_vp_indicator).visibility = if (medias.size > 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            (appbarParams.behavior as DisableableAppBarLayoutBehavior).isEnabled = true
            findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
        }
        findViewById<AppBarLayout>(R.id.appbar).layoutParams = appbarParams
    }

    /**
     * Does nothing until the post is loaded. The adapter is created once and reused. Each call
     * resets the user id, bookmark state, data and a fresh click listener, then reattaches the
     * adapter to the list.
     */
    private fun postAdapterObserver(postModel: PostModel?, commentList: List<Comment>?) {
        postModel?.let {
            if (postDetailAdapter == null) {
                postDetailAdapter = PostDetailAdapter(this)
            }
            // With no user model the adapter gets an empty id, so no comment is matched to the
            // current user.
            postDetailAdapter?.setUserId(postDetailViewModel.userModel.value?.id ?: "")
            postDetailAdapter?.setUserIsBookmarked(postDetailViewModel.isBookmarked.value ?: false)
            // A null comment list shows the post alone. Null categories throw here.
            postDetailAdapter?.setData(it, commentList ?: arrayListOf(), postDetailViewModel.categories.value ?: throw NullPointerException())
            postDetailAdapter?.setItemClickListener(object : PostDetailAdapter.ItemClickListener {
                override fun onCopy(content: String) {
                    GeneralUtils.copyTextToClipboard(this@PostDetailActivity, content)
                }

                override fun onMerchantVisitClick() {
                    // Opens the merchant profile only when the post author has a non-empty
                    // relatedMerchant.
                    postDetailViewModel.postModel.value?.user?.relatedMerchant?.takeIf { it.isNotEmpty() }?.let { relatedMerchant ->
                        openMerchantProfileView(relatedMerchant)
                    }
                }

                // true asks to expire the post and false asks to unexpire it. Both confirm in a
                // dialog first.
                override fun onExpireClick(isExpired: Boolean) {
                    postDetailViewModel.postId.value?.let { docId ->
                        if (isExpired) {
                            expirePostView(docId)
                        } else {
                            unexpirePostView(docId)
                        }
                    }
                }

                override fun onLikeClick() {
                    likePost()
                }

                override fun onBookmarkClick(isChecked: Boolean) {
                    bookmarkPost(isChecked)
                }

                override fun onCommentClick() {
                }

                override fun onLocationItemClick() {
                    postDetailViewModel.postModel.value?.let {
                        openLocationView(it)
                    }
                }

                // Media tapped inside the list opens the image dialog in remote mode, the default.
                override fun onMediaItemClick(medias: List<Media>, position: Int) {
                    imageViewModel.selectedMedias.postValue(medias)
                    imageViewModel.selectedPosition.postValue(position)
                    openImageDialog()
                }

                // The profile picture is shown as a one-item media list in remote mode. Only
                // selectedMedias is set here.
                override fun onUserImageClick(profileUrl: String) {
                    val singleMedia = Media(0, profileUrl)
                    val mutableList = mutableListOf(singleMedia)
                    imageViewModel.selectedMedias.postValue(mutableList)
                    openImageDialog()
                }

                override fun onDeleteComment(commentDocumentID: String) {
                    openDeleteCommentAlert(commentDocumentID)
                }

                // The report is filed against the post's id, with the comment text passed as an
                // extra. The comment's own id is not sent.
                override fun onReportComment(commentDocumentID: String, commentMessage: String) {
                    postDetailViewModel.postModel.value?.id?.let {
                        openReportPostView(it, commentMessage)
                    }
                }

                // The reply target set here shows in the input box through the toUserName
                // observer.
                override fun onReplyComment(toUid: String, toUserName: String) {
                    postDetailViewModel.toUserId.value = toUid
                    postDetailViewModel.toUserName.value = toUserName
                }
            })
            findViewById<RecyclerView>(R.id.post_detail_rv).adapter = postDetailAdapter
            // A one-shot scroll. Position 1 with offset 0 puts the first item after the post at
            // the top. The flag is reset so later refreshes keep the scroll position.
            if (postDetailViewModel.shouldScrollToReview.value == true) {
                val layoutManager: LinearLayoutManager = findViewById<RecyclerView>(R.id.post_detail_rv).layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(1, 0)
                postDetailViewModel.shouldScrollToReview.value = false
            }
        }
    }

    /**
     * Updates the post locally first, then remotely. Example: totalLikes 5 and already liked gives
     * 4, likedBy[user] = false, row 0 redrawn, then updateLikePostFB(false). A signed-in user with
     * no user model is recorded under an empty id.
     */
    private fun likePost() {
        if (postDetailViewModel.isAuthenticated.value == true) {
            val userId = postDetailViewModel.userModel.value?.id ?: ""
            val isLikedByUser = (postDetailViewModel.postModel.value?.isLikedByUser(userId)) ?: false
            if (isLikedByUser) {
                postDetailViewModel.postModel.value?.totalLikes = postDetailViewModel.postModel.value?.totalLikes?.minus(1)
            } else {
                postDetailViewModel.postModel.value?.totalLikes = postDetailViewModel.postModel.value?.totalLikes?.plus(1)

                postDetailViewModel.postModel.value?.let {
                    GATrackerHelper.LogEvent(this, TrackingPostEvent(TrackingEvents.like_post, it))
                }
            }
            postDetailViewModel.postModel.value?.likedBy?.put(userId, !isLikedByUser)
            postDetailAdapter?.notifyItemChanged(0)
            postDetailViewModel.updateLikePostFB(!isLikedByUser)
        } else {
            login()
        }
    }

    /**
     * Same order as likePost: the view model flag, the adapter's copy and row 0 are updated before
     * the remote call. postValue applies the flag on a later pass, so the adapter is set directly.
     * The event is logged for both checking and unchecking.
     */
    private fun bookmarkPost(isChecked: Boolean) {
        // A user who is not signed in is sent to log in.
        val isAuthenticated = postDetailViewModel.isAuthenticated.value
        if (isAuthenticated == true) {
            postDetailViewModel.isBookmarked.postValue(isChecked)
            postDetailAdapter?.setUserIsBookmarked(isChecked)
            postDetailAdapter?.notifyItemChanged(0)
            postDetailViewModel.updateBookmarkPostFB(isChecked)

            postDetailViewModel.postModel.value?.let {
                GATrackerHelper.LogEvent(this, TrackingPostEvent(TrackingEvents.bookmark_post, it))
            }
        } else {
            login()
        }
    }

    private fun openMerchantProfileView(merchantId: String) {
        val intent = Intent(this, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        // Started for a result with its request code, but onActivityResult has no case for that
        // code.
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

    fun openLocationView(postModel: PostModel) {
        val intent = Intent(this, PostLocationActivity::class.java)
        // Latitude and longitude are passed as they are, so a post without a location sends null
        // extras.
        intent.putExtra(PostLocationActivity.PARAM_LAT, postModel.location?.locationLat)
        intent.putExtra(PostLocationActivity.PARAM_LON, postModel.location?.locationLon)
        intent.putExtra(PostLocationActivity.PARAM_CATEGORY, postModel.category)
        startActivity(intent)
    }

    private fun openReportPostView(docId: String, commentMessage: String? = null) {
        val intent = Intent(this, ReportActivity::class.java)
        intent.putExtra(ReportActivity.PARAM_REPORT_DOC_ID, docId)
        // The comment message extra is added only for comment reports, so ReportActivity can tell
        // them apart from post reports.
        if (commentMessage != null) {
            intent.putExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE, commentMessage)
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_REPORT_VIEW)
    }

    /**
     * After the delete, the scroll flag makes the next comments refresh jump to the comment list.
     */
    private fun deleteCommentView(commentDocId: String) {
        postDetailViewModel.deleteComment(commentDocId)
        postDetailViewModel.shouldScrollToReview.value = true
    }

    private fun openDeleteCommentAlert(commentDocId: String) {
        // Only a null authentication value sends the user to log in. A false value still opens the
        // delete dialog.
        if (postDetailViewModel.isAuthenticated.value != null) {
            AlertDialogBuilderHelper(this).setMessage(R.string.delete_post_yes)
                .setOption1Btn(
                    getString(R.string.delete),
                    ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null),
                    DialogInterface.OnClickListener { dialog, which ->
                        deleteCommentView(commentDocId)
                    })
                .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
                })
                .createDialog()
        } else {
            login()
        }
    }

    /**
     * On confirm the screen always sets RESULT_DELETE and finishes. The cache save and the
     * deletePost call run only when authentication is known (non-null).
     */
    private fun deletePostView(userId: String, docId: String) {
        AlertDialogBuilderHelper(this).setTitle(R.string.delete_post_title)
            .setOption1Btn(
                getString(R.string.delete_post_yes),
                ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null),
                DialogInterface.OnClickListener { dialog, which ->
                    if (postDetailViewModel.isAuthenticated.value != null) {
                        // Caches the post, with its view count raised by one, before the delete
                        // request.
                        saveCurrentPostModel()
                        postDetailViewModel.deletePost(
                            userId, docId
                        )
                    }
                    setResult(RESULT_DELETE)
                    finish()
                })
            .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
            })
            .createDialog()
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity's state is saved,
     * at the cost that the transaction may be lost if the activity is restored.
     */
    private fun openImageDialog(isLocal: Boolean = false) {
        supportFragmentManager.beginTransaction().add(
            ImageDialogFragment.newInstance(isLocal),
            ImageDialogFragment.TAG
        )
            .commitAllowingStateLoss()
    }

    /**
     * The alert has a single OK button. It resets like and bookmark remotely when authentication
     * is known, then closes the screen.
     */
    private fun openContentIsRemovedAlert() {
        AlertDialogBuilderHelper(this).setTitle(R.string.error)
            .setMessage(getString(R.string.post_has_been_removed))
            .setOption1Btn(
                getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                    if (postDetailViewModel.isAuthenticated.value != null) {
                        postDetailViewModel.updateLikePostFB(false)
                        postDetailViewModel.updateBookmarkPostFB(false)
                    }
                    finish()
                })
            .createDialog()
    }

    /**
     * The post is cached before the editor opens with only its id. A post without an id opens
     * nothing. A successful edit is handled in onActivityResult.
     */
    private fun openEditEventView(postModel: PostModel) {
        postModel.id?.let { docId->
            CacheManager2.saveCache(postModel)
            startActivityForResult(
                Intent(this, CreatePostActivity::class.java).putExtra(
                    CreatePostActivity.Param_Edit_Post_Id,
                    docId
                ), Constants.REQUEST_CODE_EDIT_EVENT_VIEW
            )
        }
    }

    /**
     * The local expired flag, row 0 and the menu change before the remote call. A failed call is
     * reported through isChangePostExpiredFailed.
     */
    private fun expirePostView(docId: String) {
        AlertDialogBuilderHelper(this).setTitle(getString(R.string.expire_post_title))
            .setOption1Btn(
                getString(R.string.dialog_ok),
                ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null),
                DialogInterface.OnClickListener { _, _ ->
                    postDetailViewModel.updatePostModelIsExpiredById(true)
                    postDetailAdapter?.notifyItemChanged(0)
                    invalidateOptionsMenu()
                    postDetailViewModel.expirePost(docId, true)
                })
            .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
            })
            .createDialog()
    }

    /**
     * Mirror of expirePostView with false: it clears the expired flag locally, then calls
     * expirePost(docId, false).
     */
    private fun unexpirePostView(docId: String) {
        AlertDialogBuilderHelper(this).setTitle(getString(R.string.unexpire_post_title))
            .setOption1Btn(
                getString(R.string.dialog_ok),
                ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null),
                DialogInterface.OnClickListener { _, _ ->
                    postDetailViewModel.updatePostModelIsExpiredById(false)
                    postDetailAdapter?.notifyItemChanged(0)
                    invalidateOptionsMenu()
                    postDetailViewModel.expirePost(docId, false)
                })
            .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
            })
            .createDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Images picked in ImagePicker replace the view model's local images before the
        // request-code checks.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            postDetailViewModel.updateAllLocalImage(images)
        }
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Constants.REQUEST_CODE_CREATE_COMMENT_VIEW -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The comment count is raised by one locally, and the next list refresh
                    // scrolls to the comments.
                    postDetailViewModel.postModel.value?.totalComments = postDetailViewModel.postModel.value?.totalComments?.plus(1)
                    postDetailViewModel.shouldScrollToReview.value = true

                    postDetailViewModel.postModel.value?.let {
                        GATrackerHelper.LogEvent(this, TrackingPostEvent(TrackingEvents.comment_post, it))
                    }
                }
            }
            Constants.REQUEST_CODE_EDIT_EVENT_VIEW -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The post is reloaded from the view model after an edit. notifyDataSetChanged
                    // redraws the list's current data until the reload emits.
                    postDetailViewModel.readPostModel()
                    postDetailAdapter?.notifyDataSetChanged()
                    showSnackbar(getString(R.string.edit_post_successful))
                }
            }
        }
    }

    /**
     * Picking is capped at InputBoxView.NUM_OF_IMAGES. The images already chosen are passed as
     * origin, so they start out selected.
     */
    private fun choosePhotoFromGallery() {
        ImagePicker.create(this) // Activity or Fragment
            .toolbarImageTitle(getString(R.string.image_picker_title)) // image selection title
            .toolbarArrowColor(Color.WHITE) // Toolbar 'up' arrow color
            .multi() // multi mode (default mode)
            .limit(InputBoxView.NUM_OF_IMAGES)
            .showCamera(true).also {
                postDetailViewModel.images.value?.let { originImage ->
                    it.origin(originImage as java.util.ArrayList<Image>)
                }
            }.start()
    }

    private fun showSnackbar(text: String) {
        // The snackbar is anchored to the window's content view, so it does not need a specific
        // layout id.
        val content: View = window.decorView.findViewById(android.R.id.content)
        Snackbar.make(content, text, Snackbar.LENGTH_LONG).show()
    }

    override fun onBackPressed() {
        // The cache is written before super finishes the activity.
        saveCurrentPostModel()
        super.onBackPressed()
    }

    /**
     * Used on back and before a delete. It raises viewCount by one in the live model, then caches
     * it. A null viewCount stays null.
     */
    private fun saveCurrentPostModel() {
        postDetailViewModel.postModel.value?.let {
            it.viewCount = it.viewCount?.plus(1)
            CacheManager2.saveCache(it)
        }
    }
}
