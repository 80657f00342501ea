/*
 * Shows one merchant's profile: a collapsing header of images, a list of details, comments and
 * reviews, and actions to call, text, share, order, review, comment and report. onCreate gets both
 * view models, reads the merchant id from the intent so the view model can load the merchant, and
 * subscribes to its LiveData before it builds the toolbar and list. The observers for reviews, one
 * new review and comments rebuild the adapter from the latest merchant, comments and reviews
 * values, so the list appears only once the merchant value is set. Results from the screens it
 * launches reload comments or reviews, or finish this screen after an order.
 */
package com.valvarix.android.view.merchant.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.toolbar.DisableableAppBarLayoutBehavior
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.comment.InputCommentActivity
import com.valvarix.android.view.map.PostLocationActivity
import com.valvarix.android.view.merchant.MerchantOrderActivity
import com.valvarix.android.view.merchant.profile.adapter.MerchantProfileAdapter
import com.valvarix.android.view.postdetail.adapter.PostDetailImagePagerAdapter
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.merchant.profile.MerchantProfileViewModel
import me.relex.circleindicator.CircleIndicator

class MerchantProfileActivity : BaseActivity() {
    companion object {
        /**
         * Extra key that callers use for the merchant id and that collectBundle reads; the private
         * setter means only this class can reassign it.
         */
        var Param_Merchant_Id = "Param_Merchant_Id"
            private set
    }
    private var profileAdapter: MerchantProfileAdapter? = null
    /**
     * Set eagerly so the property is non-null, then replaced in onCreate by the ViewModelProviders
     * instances, which are kept across configuration changes.
     */
    private var merchantProfileViewModel: MerchantProfileViewModel = MerchantProfileViewModel()
    private var imageViewModel: ImageViewModel = ImageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_profile)
        // Must run before collectBundle and subscribeMainUI. Otherwise the load request and the
        // observers would go to the eager instance, which is thrown away here.
        merchantProfileViewModel = ViewModelProviders.of(this).get(MerchantProfileViewModel::class.java)
        imageViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
        // When the id extra is missing this calls onBackPressed, but the rest of onCreate still
        // runs.
        collectBundle()
        subscribeMainUI(merchantProfileViewModel)
        initToolBar()
        initUI()
        // Runs on every onCreate, so an activity recreated after rotation calls it again.
        merchantProfileViewModel.updateMerchantViewCount()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        // Report and share appear only when the merchant has a phone number. If the merchant has
        // not loaded yet, the value is null and the menu stays empty until onCreateOptionsMenu
        // runs again.
        if (merchantProfileViewModel.merchant.value?.phoneNumber.isNullOrEmpty()) return true
        menuInflater.inflate(R.menu.menu_merchant_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_report -> {
                // The report item opens the same call and SMS dialog as the contact button.
                openContactAlert()
                return true
            }
            R.id.action_share -> {
                merchantProfileViewModel.merchant.value?.also { GeneralUtils.shareMerchant(it, this) }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including each return from a screen this activity launched.
        merchantProfileViewModel.readFBStoreUser()
    }

    //region Private

    private fun subscribeMainUI(viewModel: MerchantProfileViewModel) {
        // A null or empty list collapses and locks the header; see initHeaderImageViewPager.
        viewModel.merchantIcons.observe(this, Observer {
            initHeaderImageViewPager(it)
        })
        // Changes are ignored until the merchant is loaded; a null comments value becomes an empty
        // list in setProfileAdapter.
        viewModel.merchantReviews.observe(this, Observer {
            // Observe only if merchant is loaded
            merchantProfileViewModel.merchant.value?.also { merchant ->
                setProfileAdapter(merchant, merchantProfileViewModel.comments.value, it)
            }
        })
        // Adds a newly posted review at the front. If the list exists but is empty, assigning a
        // new list fires the reviews observer, which rebuilds the adapter. Otherwise the list is
        // changed in place, which LiveData does not report, so the adapter is rebuilt here: [A, B]
        // plus C gives [C, A, B]. If the list is null, the add is skipped.
        viewModel.merchantReview.observe(this, Observer {
            it?.also { review ->
                if (merchantProfileViewModel.merchantReviews.value != null &&
                    merchantProfileViewModel.merchantReviews.value!!.isEmpty()) {
                    // first insert
                    val items: MutableList<MerchantReview> = mutableListOf()
                    items.add(0, review)
                    merchantProfileViewModel.merchantReviews.value = items
                } else {
                    merchantProfileViewModel.merchantReviews.value?.add(0, review)

                    merchantProfileViewModel.merchant.value?.also { merchant ->
                        setProfileAdapter(merchant, merchantProfileViewModel.comments.value, merchantProfileViewModel.merchantReviews.value)
                    }
                }
            }
        })
        // Comments
        viewModel.comments.observe(this, Observer {
            // Observe only if merchant is loaded
            it?.also { items ->
                merchantProfileViewModel.merchant.value?.also { merchant ->
                    setProfileAdapter(merchant, items, merchantProfileViewModel.merchantReviews.value)
                }
            }
        })
    }

    private fun collectBundle() {
        // The merchant is loaded only through the view model; results come back through the
        // observers registered next.
        if (intent.hasExtra(Param_Merchant_Id)) {
            merchantProfileViewModel.getMerchantInfo(intent.getStringExtra(Param_Merchant_Id))
        } else {
            onBackPressed()
        }
    }

    private fun initToolBar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val collapsing = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // A single space keeps the collapsing title blank.
        collapsing.title = " "
    }

    private fun initUI() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.merchant_profile_rv).layoutManager = layoutManager
        // Action Contact
        findViewById<FloatingActionButton>(R.id.action_contact).setOnClickListener {
            openContactAlert()
        }
        // Review Create New Button
        findViewById<AppCompatButton>(R.id.review_create_btn).setOnClickListener {
            openReviewCommentView()
        }
        // Comment Create New Button
        findViewById<AppCompatButton>(R.id.comment_create_btn).setOnClickListener {
            // Does nothing until merchantId is set. The owner id falls back to "" when the
            // merchant is not loaded or findOwnerId returns null.
            merchantProfileViewModel.merchantId.value?.also {
                openInputCommentView(it, merchantProfileViewModel.merchant.value?.findOwnerId() ?: "")
            }
        }
    }
    private fun openReviewCommentView() {
        // Only a true value counts as signed in, so null or false leads to login.
        // MerchantHelper.hasUserReview decides if the user already reviewed this merchant id.
        if (merchantProfileViewModel.isAuthenticated.value == true) {
            merchantProfileViewModel.merchant.value?.id?.also { id ->
                if (MerchantHelper.hasUserReview(id)) {
                    showTooManyReviews()
                } else {
                    openMerchantReviewView()
                }
            }
        } else {
            login()
        }
    }

    /**
     * The adapter is built once and reused. Each call passes fresh data, sets a new listener and
     * sets the RecyclerView adapter again, so every observer can call this freely.
     */
    private fun setProfileAdapter(
        merchantModel: MerchantModel?,
        comments: List<Comment>?,
        reviews: List<MerchantReview>?
    ) {
        merchantModel?.let {
            if (profileAdapter == null) {
                profileAdapter = MerchantProfileAdapter(this)
            }
            // Null comments or reviews become empty lists, so the adapter never receives null.
            profileAdapter?.setData(it, comments ?: arrayListOf(), reviews ?: arrayListOf())
            profileAdapter?.setItemClickListener(object : MerchantProfileAdapter.ItemClickListener {
                override fun onLocationItemClick() {
                    merchantProfileViewModel.merchant.value?.also { merchant ->
                        openLocationView(merchant)
                    }
                }

                override fun onMerchantPurchaseClick() {
                    merchantProfileViewModel.merchant.value?.also { merchant ->
                        merchant.id?.also {
                            // Logs view_merchant_page before the order screen opens, and only when
                            // the merchant has an id.
                            GATrackerHelper.LogEvent(this@MerchantProfileActivity, TrackingMerchantEvent(TrackingEvents.view_merchant_page, merchant))
                            openMerchantOrderView(it)
                        }
                    }
                }

                override fun onShowAllReviews() {
                    openReviewListView()
                }

                override fun onReplyComment(toUid: String, toUserName: String) {
                    merchantProfileViewModel.merchant.value?.also { merchant ->
                        merchant.id?.also {
                            openInputCommentViewToSomeone(it, toUid, toUserName)
                        }
                    }
                }

                override fun onDeleteComment(commentDocumentID: String) {
                    openDeleteCommentAlert(commentDocumentID)
                }

                override fun onReviewItemDelete(reviewId: String) {
                    merchantProfileViewModel.deleteReview(reviewId)
                }

                override fun onCopy(content: String) {
                    GeneralUtils.copyTextToClipboard(this@MerchantProfileActivity, content)
                }

                override fun onReportComment(commentDocumentID: String, commentMessage: String) {
                    // The report is made against the merchant id, with the comment text as its
                    // message.
                    merchantProfileViewModel.merchantId.value?.also { merchantId ->
                        openReportView(merchantId, commentMessage)
                    }
                }

                override fun onReviewItemThumbupAdded(reviewId: String) {
                    merchantProfileViewModel.updateThumbupCounts(reviewId)
                }

                override fun onReviewItemThumbupRepeated() {
                    // Shown when the adapter reports that this review already has the user's
                    // thumbs-up.
                    Snackbar.make(window.decorView.findViewById(android.R.id.content), getString(R.string.thumbup_already), Snackbar.LENGTH_LONG)
                        .show()
                }
            })
            findViewById<RecyclerView>(R.id.merchant_profile_rv).adapter = profileAdapter

            // Scroll to review list
            merchantProfileViewModel.shouldScrollToReview.value?.also {
                if (it) {
                    (findViewById<RecyclerView>(R.id.merchant_profile_rv).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, 0)
                    merchantProfileViewModel.shouldScrollToReview.value = false
                }
            }
        }
    }

    private fun openReportView(docId: String, commentMessage: String?=null) {
        val intent = Intent(this, ReportActivity::class.java)
        intent.putExtra(ReportActivity.PARAM_REPORT_DOC_ID, docId)
        if (commentMessage != null) {
            intent.putExtra(ReportActivity.PARAM_REPORT_COMMENT_MESSAGE, commentMessage)
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_REPORT_VIEW)
    }

    private fun initHeaderImageViewPager(medias: List<Media>?) {
        // The app bar's behavior must be DisableableAppBarLayoutBehavior, or this cast throws
        // ClassCastException.
        val params = findViewById<AppBarLayout>(R.id.appbar).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior as DisableableAppBarLayoutBehavior
        medias?.also {
            // With one image the indicator is GONE; with three it is VISIBLE. An empty or null
            // list collapses the app bar and disables the behavior, so the header cannot be
            // dragged open.
            if (it.isNotEmpty()) {
                findViewById<ViewPager>(R.id.detail_image_vp).adapter = PostDetailImagePagerAdapter(
                    this,
                    it,
                    object : PostDetailImagePagerAdapter.ItemClickListener {
                        override fun onMediaItemClick(medias: List<Media>, position: Int) {
                            // The dialog is created with no arguments; the selected images and
                            // position reach it through imageViewModel, which is scoped to this
                            // activity.
                            imageViewModel.selectedMedias.postValue(medias)
                            imageViewModel.selectedPosition.postValue(position)
                            openImageDialog()
                        }
                    })
                findViewById<CircleIndicator>(R.id.detail_vp_indicator)
                    .setViewPager(findViewById(R.id.detail_image_vp))
                findViewById<CircleIndicator>(R.id.detail_vp_indicator).visibility = if (it.size <= 1) View.GONE else View.VISIBLE
                behavior.isEnabled = true
                findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
            } else {
                behavior.isEnabled = false
                findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, true)
            }
        } ?: run {
            behavior.isEnabled = false
            findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, true)
        }

        // Sets the params object again after its behavior was changed.
        findViewById<AppBarLayout>(R.id.appbar).layoutParams = params
    }

    private fun openImageDialog() {
        supportFragmentManager.also {
            // commitAllowingStateLoss lets the dialog open even after state is saved, but then it
            // may be missing when the activity is restored.
            it.beginTransaction().add(ImageDialogFragment.newInstance(), ImageDialogFragment.TAG).commitAllowingStateLoss()
        }
    }

    /**
     * Does nothing until the merchant is loaded. A null phone number is shown and dialled as "".
     */
    private fun openContactAlert() {
        merchantProfileViewModel.merchant.value?.also { merchant ->
            AlertDialogBuilderHelper(this)
                .setTitle(merchant.name ?: "")
                .setMessage(merchant.phoneNumber ?: "")
                .setOption3Btn(R.string.cancel, DialogInterface.OnClickListener { _, _ -> })
                .setOption1Btn(
                    getString(R.string.call_number),
                    DialogInterface.OnClickListener { _, _ ->
                        GeneralUtils.startPhoneCall(merchant.phoneNumber ?: "", this)
                    })
                .setOption2Btn(getString(R.string.send_sms), DialogInterface.OnClickListener { _, _ ->
                    GeneralUtils.startSms(merchant.phoneNumber ?: "", this)
                })
                .createDialog()
        }
    }

    private fun openMerchantOrderView(merchantId : String) {
        val intent = Intent(this, MerchantOrderActivity::class.java)
        intent.putExtra(MerchantOrderActivity.Param_Merchant_Id, merchantId)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_ORDER_VIEW)
    }

    private fun openMerchantReviewView() {
        supportFragmentManager.also {
            // Added the same way as the image dialog, so it can also open after state is saved.
            it.beginTransaction().add(MerchantReviewDialogFragment(), MerchantReviewDialogFragment.TAG).commitAllowingStateLoss()
        }
    }

    private fun openReviewListView() {
        // The id may be null, in which case the list screen gets a null extra.
        val merchantId = merchantProfileViewModel.merchant.value?.id
        val intent = Intent(this, MerchantReviewsActivity::class.java)
        intent.putExtra(MerchantReviewsActivity.Param_Merchant_Id, merchantId)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_REVIEWS_LIST_VIEW)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A finished order closes this screen too and passes RESULT_OK back to its caller.
        if (requestCode == Constants.REQUEST_CODE_MERCHANT_ORDER_VIEW && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // Comment
        if (requestCode == Constants.REQUEST_CODE_CREATE_COMMENT_VIEW && resultCode == Activity.RESULT_OK) {
            merchantProfileViewModel.merchant.value?.also { merchant ->
                merchant.id?.also { id ->
                    merchantProfileViewModel.getMerchantComments(id)
                    // Scroll to review list
                    merchantProfileViewModel.shouldScrollToReview.value = true
                }
                GATrackerHelper.LogEvent(this@MerchantProfileActivity, TrackingMerchantEvent(TrackingEvents.comment_merchant, merchant))
            }
        }

         // Update review list
        if (requestCode == Constants.REQUEST_CODE_MERCHANT_REVIEWS_LIST_VIEW) {
            merchantProfileViewModel.merchantId.value?.also { merchantId ->
                merchantProfileViewModel.getMerchantReviews(merchantId)
            }
        }
    }

    private fun showTooManyReviews() {
        AlertDialogBuilderHelper(this)
            .setTitle(R.string.too_many_review_title)
            .setMessage(R.string.too_many_reviews_msg)
            .setOption1Btn(R.string.ok, DialogInterface.OnClickListener { _, _ -> })
            .createDialog()
    }

    private fun openLocationView(merchant: MerchantModel) {
        val intent = Intent(this, PostLocationActivity::class.java)
        // Latitude and longitude are null extras when the merchant has no location.
        intent.putExtra(PostLocationActivity.PARAM_LAT, merchant.location?.locationLat)
        intent.putExtra(PostLocationActivity.PARAM_LON, merchant.location?.locationLon)
        intent.putExtra(PostLocationActivity.PARAM_CATEGORY, 2)
        intent.putExtra(PostLocationActivity.PARAM_IS_MERCHANT, true)
        startActivity(intent)
    }

    private fun openInputCommentView(docId: String, toUid: String) {
        // Only a true value opens the comment screen, tied to the merchants collection and this
        // document id; the result comes back as REQUEST_CODE_CREATE_COMMENT_VIEW.
        if (merchantProfileViewModel.isAuthenticated.value == true) {
            startActivityForResult(
                Intent(this, InputCommentActivity::class.java)
                    .putExtra(InputCommentActivity.PARAM_COLLECTION_PATH_ID, "merchants")
                    .putExtra(InputCommentActivity.PARAM_COMMENT_DOC_ID, docId)
                    .putExtra(InputCommentActivity.PARAM_TOUID, toUid),
                Constants.REQUEST_CODE_CREATE_COMMENT_VIEW
            )
        } else {
            login()
        }
    }

    /**
     * Same as openInputCommentView, plus the reply target's username.
     */
    private fun openInputCommentViewToSomeone(docId: String, toUid: String, toUsername: String) {
        if (merchantProfileViewModel.isAuthenticated.value == true) {
            startActivityForResult(
                Intent(this, InputCommentActivity::class.java)
                    .putExtra(InputCommentActivity.PARAM_COLLECTION_PATH_ID, "merchants")
                    .putExtra(InputCommentActivity.PARAM_COMMENT_DOC_ID, docId)
                    .putExtra(InputCommentActivity.PARAM_TOUID, toUid)
                    .putExtra(InputCommentActivity.PARAM_TOUSERNAME, toUsername),
                Constants.REQUEST_CODE_CREATE_COMMENT_VIEW
            )
        } else {
            login()
        }
    }

    private fun deleteCommentView(commentDocId: String) {
        // Any non-null authentication value, true or false, lets the delete go ahead; only null
        // leads to login.
        if (merchantProfileViewModel.isAuthenticated.value != null) {
            // Setting the scroll flag makes the rebuild after the comments reload jump to the
            // second row.
            merchantProfileViewModel.deleteComment(commentDocId)
            // Scroll to review list
            merchantProfileViewModel.shouldScrollToReview.value = true
        } else {
            login()
        }
    }

    private fun openDeleteCommentAlert(commentDocId: String) {
        if (merchantProfileViewModel.isAuthenticated.value != null) {
            // The delete button is tinted holo_red_light; confirming it calls deleteCommentView,
            // and cancel only closes the dialog.
            AlertDialogBuilderHelper(this)
                .setMessage(R.string.delete_post_yes)
                .setOption1Btn(getString(R.string.delete),
                    ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null),
                    DialogInterface.OnClickListener { _, _ ->
                        deleteCommentView(commentDocId)
                    })
                .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                .createDialog()
        } else {
            login()
        }
    }

}
