/*
 * Runs the home feed screen. It shows posts and top banners from HomeViewModel in the base class's
 * content RecyclerView, and reacts to state it shares with the host activity through
 * MainViewModel: category changes, post additions, refresh requests and tab switches. In onCreate
 * it gets the view models and subscribes. Once the activity exists, it builds the adapter, and
 * every posts or banners emission funnels through postAdapterObserver. User actions on a post open
 * other activities or dialogs. When those return, onActivityResult patches single adapter items
 * from the PostModel held in CacheManager2, which is the handoff between this screen and the edit
 * and detail screens.
 */
package com.valvarix.android.view.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.post.BannerModel
import com.valvarix.android.model.post.BannerType
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.customtabs.CustomTabActivityHelper
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.util.post.PostHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingPostEvent
import com.valvarix.android.util.tracking.TrackingViewBannerEvent
import com.valvarix.android.view.MainActivity
import com.valvarix.android.view.home.adapter.PostAdapter
import com.valvarix.android.view.map.PostLocationActivity
import com.valvarix.android.view.map.PostMapActivity
import com.valvarix.android.view.merchant.MerchantOrderActivity
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.post.CreatePostActivity
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.report.ReportActivity
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.view.widget.dialog.SearchPostDialogFragment
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.home.HomeViewModel

/**
 * The base class calls loadContentsWithEmpty, loadContentsFromHistory, loadMoreAction and
 * stopMiddleAction; each is overridden below to route to HomeViewModel.
 */
class HomeFragment : BaseRefreshContentFragment() {

    /**
     * Scoped to the activity, so every component of the same activity that asks for MainViewModel
     * sees the same LiveData values, such as login state, categories and the post-added flag.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Scoped to this fragment, so its post list lives only as long as the fragment.
     */
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Activity-scoped like mainViewModel, so the media list and index posted here are visible to
     * other components of the same activity.
     */
    private lateinit var imageViewModel: ImageViewModel
    /**
     * Null until initUI runs, so every use goes through ?. and does nothing before then.
     */
    private var homeAdapter: PostAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        imageViewModel = ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        homeViewModel.readCategories()

        // The observers use the fragment as lifecycle owner. LiveData delivers values only once
        // the owner is started, which comes after onActivityCreated, so homeAdapter already exists
        // when the first values arrive.
        subscribeMainUI(mainViewModel)
        subscribeHomeUI(homeViewModel)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreate because the content RecyclerView must already exist.
        initUI()
    }

    override fun onResume() {
        super.onResume()

        // A null or false flag triggers a check for new posts and then sets the flag to false. A
        // true flag skips the check; the flag stays true and the isPostAdded observer reloads the
        // list instead.
        if (mainViewModel.isPostAdded.value != true) {
            homeViewModel.checkPostForNew()
            mainViewModel.isPostAdded.value = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns true for the two items handled here and defers everything else to the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_search -> {
            openSearchView()
            true
        }
        R.id.action_map -> {
            openMapView()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    private fun initUI() {
        getContentRecyclerView().apply {
            val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            // The !! throws if the section_divider drawable cannot be resolved.
            itemDecoration.setDrawable(
                    ContextCompat.getDrawable(context, R.drawable.section_divider)!!
            )
            addItemDecoration(itemDecoration)

            // activity!! throws if the fragment is detached at this point.
            homeAdapter = PostAdapter(activity!!)
            getContentRecyclerView().adapter = homeAdapter
            adapter = homeAdapter
            // Setting every animation duration to zero makes inserts, removals and in-place
            // updates show at once. itemAnimator can be null, hence the safe calls.
            itemAnimator?.changeDuration = 0
            itemAnimator?.addDuration = 0
            itemAnimator?.removeDuration = 0
            itemAnimator?.moveDuration = 0
        }
    }

    private fun subscribeMainUI(viewModel: MainViewModel) {
        // Any tab-change emission halts a fling, so the list does not keep scrolling while hidden.
        viewModel.isChangeTab.observe(this, Observer<Boolean> {
            getContentRecyclerView().stopScroll()
        })

        viewModel.currentHomeSelectedCategory.observe(this, Observer { category ->
            if (activity != null) {
                // Marks the refresh as not done before reloading, so postAdapterObserver leaves
                // the empty-state view alone until the new category's posts finish loading. A null
                // category becomes index -1, which postAdapterObserver treats as showing tags.
                homeViewModel.isRefreshingDone.value = false
                showProgressbar()
                homeViewModel.setSelectedCategory(category?.index ?: -1)
                homeViewModel.onCategoryFilterChange()
            }
        })

        // The emitted value is ignored; every emission shows the failure snackbar.
        viewModel.isChangePostExpiredFailed.observe(this, Observer {
            val message = getString(R.string.change_post_expire_failed)
            showSnackbar(message)
        })

        viewModel.isPostAdded.observe(this, Observer<Boolean> { isPostRecentlyAdded ->
            if (isPostRecentlyAdded == true) {
                // A new post reloads the list from scratch rather than checking for new posts;
                // this pairs with the skip in onResume.
                loadContentsWithEmpty()
            }
        })

        viewModel.refreshHomeView.observe(this, Observer<Boolean> {
            // Only refreshes while attached to an activity, since the refresh touches views.
            if (activity != null) startRefreshing()
        })
    }


    private fun subscribeHomeUI(viewModel: HomeViewModel) {
        // Banners and posts arrive separately. Each observer pairs its new value with the latest
        // value of the other, so the adapter is rebuilt whichever one arrives first.
        viewModel.postTops.observe(this, Observer<List<BannerModel>> { postTops ->
            postAdapterObserver(viewModel.postModels.value, postTops)
        })

        viewModel.postModels.observe(this, Observer<List<PostModel>> { posts ->
            postAdapterObserver(posts, viewModel.postTops.value)
        })

        // Only true stops the spinner; false and null are ignored.
        viewModel.isRefreshingDone.observe(this, Observer<Boolean> { isDone ->
            if (isDone == true) {
                stopRefreshing()
            }
        })

        viewModel.shouldShowNewPostBubble.observe(this, Observer<Boolean> { isRecentNewPostAdded ->
            if (isRecentNewPostAdded != null) {
                // A null value is ignored, so only an explicit true or false shows or hides the
                // new-post button.
                shouldShowShowNewBtn(isRecentNewPostAdded)
            }
        })

        // Any non-null value, true or false, reloads the cached PostModel into the adapter.
        viewModel.shouldUpdatePostViewCount.observe(this, Observer<Boolean> { update ->
            if (update != null) {
                updateAdapterWithPostModel()
            }
        })
    }



    /**
     * Does nothing while posts is null. Banners may be null and are passed through unchanged. Both
     * listeners are replaced with new objects on every emission.
     */
    private fun postAdapterObserver(posts: List<PostModel>?, postTops: List<BannerModel>?) {
        if (posts != null) {
            // The user id is set only when logged in; a missing id becomes the empty string.
            if (mainViewModel.isAuthenticated.value ?: false) {
                homeAdapter?.setUserId(mainViewModel.userModel.value?.id ?: "")
            }

            // The empty-state toggle waits for the refresh to finish, so a list that is still
            // loading is not shown as empty.
            if (homeViewModel.isRefreshingDone.value == true) {
                setContentVisibility(posts.isEmpty())
            }

            // Data is pushed only after categories have loaded. Until then posts are not shown,
            // and a later emission must deliver them again. Tags are shown only for category -1.
            mainViewModel.categories.value?.let {
                homeAdapter?.setData(items = posts, topItems = postTops, cloudCategories = it,
                        shouldShowTags = homeViewModel.currentSelectedCategory.value == -1)
            }

            homeAdapter?.setTopBannerClickListener(object : PostAdapter.TopBannerItemClickListener {
                override fun onFilterClicked(filterType: Int) {
                    openTagsFilterView(filterType)
                }

                override fun onTopBannerItemClick(banner: BannerModel) {
                    openBanner(banner)
                }
            })

            homeAdapter?.setClickListener(object : PostAdapter.ItemClickListener {
                override fun onMediaItemClick(
                    postModel: PostModel,
                    medias: List<Media>,
                    selectedIndex: Int
                ) {
                    // postValue queues both updates for the main thread instead of setting them
                    // immediately.
                    imageViewModel.selectedMedias.postValue(medias)
                    imageViewModel.selectedPosition.postValue(selectedIndex)
                    homeViewModel.updatePostViewCount(postModel)
                    openImageDialog()
                }

                override fun onItemClick(view: View, postModelDocId: String) {
                    openPostDetailView(postModelDocId)
                }

                override fun onShowMoreMessageItemClick(postModelDocId: String) {
                    openPostDetailView(postModelDocId)
                }

                override fun onMenuOptReportClick(postModelDocId: String) {
                    openReportView(postModelDocId)
                }

                override fun onMenuOptShareClick(postModel: PostModel) {
                    // activity!! throws if the fragment is detached when the share item is tapped.
                    GeneralUtils.sharePost(postModel, activity!!)
                }

                override fun onLocationItemClick(postModel: PostModel) {
                    openLocationView(postModel)
                }

                override fun onLikeItemClick(postModel: PostModel, isLike: Boolean) {
                    updateLikePost(postModel, isLike)
                }

                override fun onMenuOptDeleteClick(postModel: PostModel) {
                    deletePostView(postModel)
                }

                override fun onMenuOptEditClick(postModel: PostModel) {
                    openEditEventView(postModel)
                }

                override fun onMenuOptExpiredClick(postModelDocId: String, isExpired: Boolean) {
                    // The flag says which dialog to show: true asks to expire the post, false asks
                    // to restore it.
                    if (isExpired) {
                        expirePostView(postModelDocId)
                    } else {
                        unexpirePostView(postModelDocId)
                    }
                }

                override fun onOpenMerchantPage(merchantId: String) {
                    openMerchantOrderView(merchantId)
                }

                override fun onCopy(content: String) {
                    GeneralUtils.copyTextToClipboard(context, content)
                }
            })
        }
    }

    private fun openEditEventView(postModel: PostModel) {
        // Does nothing for a post without an id. The whole model is cached before launch, and
        // updateAdapterWithPostModel reads it back on RESULT_OK.
        postModel.id?.let {
            CacheManager2.saveCache(postModel)
            startActivityForResult(
                    Intent(activity, CreatePostActivity::class.java)
                            .putExtra(CreatePostActivity.Param_Edit_Post_Id, it),
                    Constants.REQUEST_CODE_EDIT_EVENT_VIEW
            )
        }
    }

    /**
     * The confirm button sends the delete and at once removes the row locally, without waiting for
     * the outcome. Missing user or post ids are sent as empty strings.
     */
    private fun deletePostView(postModel: PostModel) {
        if (activity != null) {
            AlertDialogBuilderHelper(activity!!)
                    .setTitle(R.string.delete_post_title)
                    .setOption1Btn(getString(R.string.delete_post_yes), ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null), DialogInterface.OnClickListener { _, _ ->
                        mainViewModel.deletePost(postModel.user?.id ?: "", postModel.id ?: "")
                        homeAdapter?.deleteItem(postModel)
                    })
                    .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                    .createDialog()
        }
    }

    private fun expirePostView(docId: String) {
        if (activity != null) {
            AlertDialogBuilderHelper(activity!!)
                    .setTitle(getString(R.string.expire_post_title))
                    .setOption1Btn(getString(R.string.dialog_ok), ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null), DialogInterface.OnClickListener { _, _ ->
                        mainViewModel.expirePost(docId, true)
                        // Mirrors the request in the adapter right away. If no adapter item has
                        // that id, only the request is sent.
                        val itemById = homeAdapter?.getItemById(docId)
                        if (itemById != null) {
                            itemById.isExpired = true
                            homeAdapter?.updateItem(itemById)
                        }
                    })
                    .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                    .createDialog()
        }
    }

    private fun unexpirePostView(docId: String) {
        if (activity != null) {
            AlertDialogBuilderHelper(activity!!)
                    .setTitle(getString(R.string.unexpire_post_title))
                    .setOption1Btn(getString(R.string.dialog_ok), ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null), DialogInterface.OnClickListener { _, _ ->
                        mainViewModel.expirePost(docId, false)
                        // Same pattern as expirePostView with the flag set to false.
                        val itemById: PostModel? = homeAdapter?.getItemById(docId)
                        if (itemById != null) {
                            itemById.isExpired = false
                            homeAdapter?.updateItem(itemById)
                        }
                    })
                    .setOption2Btn(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                    .createDialog()
        }
    }

    /**
     * Guests are sent to login, and the cast requires the host activity to be MainActivity.
     * Analytics records only likes, not unlikes.
     */
    fun updateLikePost(postModel: PostModel, isLike: Boolean) {
        if (mainViewModel.isAuthenticated.value == true) {
            mainViewModel.updateLikePostFB(postModel, isLike)
            if (isLike) {
                GATrackerHelper.LogEvent(context, TrackingPostEvent(TrackingEvents.like_post, postModel))
            }
        } else {
            (activity as MainActivity).login()
        }
    }

    fun openLocationView(postModel: PostModel) {
        val intent = Intent(context, PostLocationActivity::class.java)
        intent.putExtra(PostLocationActivity.PARAM_LAT, postModel.location?.locationLat)
        intent.putExtra(PostLocationActivity.PARAM_LON, postModel.location?.locationLon)
        // The category is passed along with the coordinates. A post with no location passes nulls
        // for both coordinates.
        intent.putExtra(PostLocationActivity.PARAM_CATEGORY, postModel.category)
        startActivity(intent)
    }

    fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark state is computed here and passed in, so the detail screen starts with the
        // current value.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, mainViewModel.checkPostIsBookmarked(postModelDocId))
        startActivityForResult(intent, Constants.REQUEST_CODE_POST_DETAIL_VIEW)
    }

    private fun openReportView(docId: String) {
        if (mainViewModel.isAuthenticated.value == true) {
            startActivityForResult(
                    Intent(activity, ReportActivity::class.java).putExtra(ReportActivity.PARAM_REPORT_DOC_ID, docId),
                    Constants.REQUEST_CODE_CREATE_REPORT_VIEW
            )
        } else {
            (activity as MainActivity).login()
        }
    }

    private fun openImageDialog() {
        // If there is no activity nothing happens. commitAllowingStateLoss lets the commit go
        // through even after the activity state has been saved.
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(ImageDialogFragment.newInstance(), ImageDialogFragment.TAG)
        }?.commitAllowingStateLoss()
    }

    private fun openSearchView() {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(SearchPostDialogFragment(), SearchPostDialogFragment.TAG)
        }?.commitAllowingStateLoss()
    }

    private fun openMapView() {
        val intent = Intent(context, PostMapActivity::class.java)
        // Passes the current category index, which may be -1 or null.
        intent.putExtra(PostMapActivity.PARAM_CATEGORY, homeViewModel.currentSelectedCategory.value)
        startActivity(intent)
    }

    /**
     * Does nothing when content is null. For URL banners, a case-sensitive match on
     * merchantsocialshare opens the merchant profile, and any other URL opens a custom tab. For
     * POST banners, content is used as the post document id. Other types open nothing but are
     * still tracked.
     */
    private fun openBanner(banner: BannerModel) {
        banner.content?.run {
            if (banner.type == BannerType.URL.value) {
                if (this.contains("merchantsocialshare", false)) {
                    // substringAfter keeps the text after the share URL prefix; for example, the
                    // prefix followed by abc yields abc. If the prefix is absent, it returns the
                    // whole content.
                    openMerchantProfileView(this.substringAfter(Constants.URL_MERCHANT_SHARE_WITHOUT_PARAM))
                } else {
                    CustomTabActivityHelper.openCustomTab(activity!!, this)
                }
            } else if (banner.type == BannerType.POST.value) {
                openPostDetailView(this)
            }

            // A missing title is logged as an empty name and a missing type as an empty string.
            GATrackerHelper.LogEvent(activity, TrackingViewBannerEvent(banner.title?.name
                    ?: "", banner.type ?: ""))
        }
    }

    /**
     * Each branch relies on the other screen having left the affected post in CacheManager2.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.REQUEST_CODE_EDIT_EVENT_VIEW) {
            if (resultCode == Activity.RESULT_OK) {
                updateAdapterWithPostModel()
                showSnackbar(getString(R.string.edit_post_successful))
            }
        } else if (requestCode == Constants.REQUEST_CODE_POST_DETAIL_VIEW) {
            // The detail screen deleted the post, so the cached copy identifies the row to remove.
            // If the cache is empty, nothing changes.
            if (resultCode == PostDetailActivity.RESULT_DELETE) {
                val postModel = CacheManager2.loadCache<PostModel>(PostModel::class.java)
                if (postModel != null) {
                    homeAdapter?.deleteItem(postModel)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A normal back press may still have changed the post, for example its likes, so
                // the cached copy replaces the row.
                updateAdapterWithPostModel()
            }
        } else if (requestCode == Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK from the merchant profile sets the refreshTabMenuMushroom flag;
                // other results are ignored.
                mainViewModel.refreshTabMenuMushroom.value = true
            }
        }
    }

    /**
     * Does nothing when the cache is empty; otherwise the cached post replaces the matching
     * adapter item.
     */
    private fun updateAdapterWithPostModel() {
        val postModel = CacheManager2.loadCache<PostModel>(PostModel::class.java)
        if (postModel != null) {
            homeAdapter?.updateItem(postModel)
        }
    }

    private fun showSnackbar(text: String) {
        // The !! throws if there is no activity or window, so this must run while attached.
        val view = activity?.window?.decorView?.findViewById<View>(android.R.id.content)!!
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Returning true makes the base class keep requesting older pages through loadMoreAction and
     * loadContentsFromHistory.
     */
    override fun shouldBeEndlessContent(): Boolean {
        return true
    }

    override fun loadContentsFromHistory() {
        homeViewModel.readPosts(REFRESH_TYPE_OLDER)
    }

    override fun loadContentsWithEmpty() {
        homeViewModel.readPosts(REFRESH_TYPE_INITIAL)
    }

    override fun initContentRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * Mutates the current list in place and re-posts it. For example, [a, b] becomes [a, b,
     * placeholder]. A second call sees a last item with a null id and adds nothing, so at most one
     * placeholder exists. A null or empty list is re-posted unchanged.
     */
    override fun loadMoreAction() {
        val oldValue = homeViewModel.postModels.value
        // An empty post at the end serves as the load-more placeholder
        if (oldValue != null && oldValue.isNotEmpty() && !oldValue.last().id.isNullOrEmpty()) {
            oldValue.add(PostModel())
        }
        homeViewModel.postModels.postValue(oldValue)
    }

    override fun stopMiddleAction(position: Int) {
        // The position is the adapter's, whose header comes first. getOrNull ignores positions
        // beyond the current list. The placeholder has a null id, so it is skipped too.
        homeViewModel.postModels.value?.getOrNull(position - PostAdapter.BODY_INDEX)?.run {
            // Each post id counts at most once: the viewed-id check fails on later stops once
            // addViewedPostIds has recorded it. A negative index, such as a header position, also
            // yields null from getOrNull.
            if (this.id != null && !PostHelper.hasViewedPostIds(this.id!!)) {
                homeViewModel.updatePostViewCount(this)
                PostHelper.addViewedPostIds(this.id!!)
            }
        }
    }

    /**
     * The result is handled in onActivityResult under REQUEST_CODE_MERCHANT_PROFILE_VIEW.
     */
    private fun openMerchantProfileView(merchantId: String) {
        val intent = Intent(activity, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

    private fun openMerchantOrderView(merchantId: String) {
        val intent = Intent(activity, MerchantOrderActivity::class.java)
        intent.putExtra(MerchantOrderActivity.Param_Merchant_Id, merchantId)
        // onActivityResult has no branch for REQUEST_CODE_MERCHANT_ORDER_VIEW, so this screen's
        // result has no effect here.
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_ORDER_VIEW)
    }

    private fun openTagsFilterView(filterType: Int) {
        // filterType is passed through unchanged from the banner's filter click.
        val intent = Intent(activity, TagsActivity::class.java)
        intent.putExtra(TagsActivity.Param_FilterType, filterType)
        startActivity(intent)
    }
}
