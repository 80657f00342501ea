/*
 * Shows a two-column grid of posts narrowed by a tip, topics or hots filter, with a popup that
 * changes the sort order. In onCreate the fragment arguments are copied into the view model's
 * tipID, title and currentFilter. In onActivityCreated the LiveData observers are registered
 * before readFBStoreUser runs. From then on, a user change or an orderBy change triggers
 * readPostWithEmpty, and each new postModels list is pushed into the adapter. Paging callbacks
 * from BaseRefreshContentFragment map to readPosts with the initial or older refresh type.
 */
package com.valvarix.android.view.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.view.GridSpacingItemDecoration
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.fragment.BaseRefreshContentFragment
import com.valvarix.android.util.setVisibility
import com.valvarix.android.view.home.adapter.TagsFilterPostAdapter
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.viewmodel.home.TagsFilterPostsViewModel

class TagsFilterPostsFragment : BaseRefreshContentFragment() {
    companion object {
        /**
         * Argument keys for this fragment; for topics and hots filters the title from Param_Title
         * is replaced below.
         */
        val Param_Title = "Param_Title"
        val Param_FilterType_Experiences_TipID = "Param_FilterType_Experiences_TipID"
    }

    private var tagsFilterPostAdapter: TagsFilterPostAdapter? = null
    private lateinit var tagsFilterPostsViewModel: TagsFilterPostsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The view model is scoped to this fragment and must be assigned here, because the
        // lateinit field is read from onActivityCreated and every later callback.
        tagsFilterPostsViewModel = ViewModelProviders.of(this).get(TagsFilterPostsViewModel::class.java)
        arguments?.getString(Param_FilterType_Experiences_TipID)?.let {
            tagsFilterPostsViewModel.tipID.value = it
        }

        arguments?.getString(Param_Title)?.let {
            tagsFilterPostsViewModel.title.value = it
        }

        // getInt yields 0 for a missing key and the call yields null when there are no arguments;
        // both fall to the else branch unless a filter constant is 0.
        val filterType = arguments?.getInt(TagsActivity.Param_FilterType)
        when (filterType) {
            TagsActivity.FilterType_Topics -> {
                // Stores the numeric filter code the view model reads along with a fixed localized
                // title.
                tagsFilterPostsViewModel.currentFilter.value = 14
                tagsFilterPostsViewModel.title.value = getString(R.string.tips_topics)
            }
            TagsActivity.FilterType_Hots -> {
                tagsFilterPostsViewModel.currentFilter.value = 12
                tagsFilterPostsViewModel.title.value = getString(R.string.tips_hots)
            }
            else -> {
                // For any other type, currentFilter is cleared and the title stays whatever
                // Param_Title supplied, possibly unset.
                tagsFilterPostsViewModel.currentFilter.value = null
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are attached before the user read, so the userModel change it produces is seen
        // and starts the first post load.
        subscribeMainUI(tagsFilterPostsViewModel)
        tagsFilterPostsViewModel.readFBStoreUser()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // The title is set on resume and again on unhide, because showing a hidden fragment does
        // not call onResume.
        setToolbarTitle(tagsFilterPostsViewModel.title.value)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setToolbarTitle(tagsFilterPostsViewModel.title.value)
        }
    }

    private fun subscribeMainUI(viewModel: TagsFilterPostsViewModel) {
        viewModel.userModel.observe(this, object : Observer<UserModel> {
            override fun onChanged(userModel: UserModel?) {
                // Any user update, including null, reloads the posts from an empty list.
                tagsFilterPostsViewModel.readPostWithEmpty()
            }
        })

        viewModel.postModels.observe(this, object : Observer<List<PostModel>> {
            override fun onChanged(list: List<PostModel>?) {
                // A null list value would throw here.
                postAdapterObserver(list!!)
            }
        })

        viewModel.isRefreshingDone.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // Only true ends the refresh indicator; false and null are ignored.
                if (it == true) {
                    stopRefreshing()
                }
            }
        })

        viewModel.orderBy.observe(this, object : Observer<String> {
            override fun onChanged(it: String?) {
                // Each order change reloads from empty; any value other than the two listed keys,
                // null included, shows the timestamp label.
                tagsFilterPostsViewModel.readPostWithEmpty()

                requireView().findViewById<AppCompatTextView>(R.id.filterbar_orderby).text = when (it) {
                    "viewCount" -> getString(R.string.orderby_view)
                    "totalComments" -> getString(R.string.orderby_comments)
                    else -> getString(R.string.orderby_ts)
                }
            }
        })
    }

    private fun initUI() {
        getContentRecyclerView().apply {
            val largePadding = resources.getDimensionPixelOffset(R.dimen.default_padding)
            // The span of 2 matches the GridLayoutManager set in initContentRecyclerView; true
            // adds spacing on the outer edges too.
            addItemDecoration(GridSpacingItemDecoration(2, largePadding, true))

            tagsFilterPostAdapter = TagsFilterPostAdapter(requireContext())
            adapter = tagsFilterPostAdapter

            // Zero durations make list replacements and the appended placeholder item appear
            // without animation.
            itemAnimator?.changeDuration = 0
            itemAnimator?.addDuration = 0
            itemAnimator?.removeDuration = 0
            itemAnimator?.moveDuration = 0
        }

        // filterbar
        requireView().findViewById<ConstraintLayout>(R.id.filterbar).setVisibility(true)
        // A menu choice posts a new orderBy value, and the orderBy observer then reloads the list
        // and updates this label.
        requireView().findViewById<AppCompatTextView>(R.id.filterbar_orderby).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                createPopupMenuBuilder(requireContext(), v!!).run {
                    setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(it: MenuItem?): Boolean {
                            when (it!!.itemId) {
                                R.id.filter_orderby_ts -> tagsFilterPostsViewModel.orderBy.postValue("timestamp")
                                R.id.filter_orderby_view -> tagsFilterPostsViewModel.orderBy.postValue("viewCount")
                                R.id.filter_orderby_comment -> tagsFilterPostsViewModel.orderBy.postValue("totalComments")
                            }
                            // Every item click, matched or not, is reported as handled.
                            return true
                        }
                    })
                    show()
                }
            }
        })
    }

    /**
     * PostList
     */
    private fun postAdapterObserver(posts: List<PostModel>) {
        // show empty view
        if (tagsFilterPostsViewModel.isRefreshingDone.value == true) setContentVisibility(posts.isEmpty())
        // The empty view is toggled only once a refresh has finished, so an empty list mid-load
        // shows no empty state. The adapter gets the whole list and a fresh click listener on each
        // update.
        tagsFilterPostAdapter?.setData(posts)
        tagsFilterPostAdapter?.setClickListener(object : TagsFilterPostAdapter.ItemClickListener {
            override fun onItemClick(postModelDocId: String) {
                openPostDetailView(postModelDocId)
            }
        })
    }

    override fun loadContentsFromHistory() {
        // Older fetches the next page; initial (below) starts over.
        tagsFilterPostsViewModel.readPosts(REFRESH_TYPE_OLDER)
    }

    override fun loadContentsWithEmpty() {
        tagsFilterPostsViewModel.readPosts(REFRESH_TYPE_INITIAL)
    }

    override fun initContentRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.run { layoutManager = GridLayoutManager(activity, 2) }
    }

    override fun loadMoreAction() {
        tagsFilterPostsViewModel.apply {
            postModels.value?.let {
                // Appends one blank PostModel as a placeholder only if the last item has an id.
                // For example, [a, b] becomes [a, b, blank], while a second call sees the blank
                // last item and adds nothing. An empty list gets no placeholder.
                if (it.isNotEmpty() && !(it.last().id.isNullOrEmpty())) {
                    it.add(PostModel())
                }
            }
            // Reposting the same list notifies the observers, so the adapter receives the
            // placeholder.
            postModels.postValue(postModels.value)
        }
    }

    /**
     * No action is needed here for this list.
     */
    override fun stopMiddleAction(position: Int) {
    }

    private fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark flag is computed now from the view model and passed along with the document
        // id.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, tagsFilterPostsViewModel.checkPostIsBookmarked(postModelDocId))

        startActivityForResult(intent, Constants.REQUEST_CODE_POST_DETAIL_VIEW)
    }

    fun createPopupMenuBuilder(context: Context, v: View): PopupMenu {
        val popupMenu = PopupMenu(context, v)
        // The inflated menu's item ids are the three handled in the filter bar's click listener.
        popupMenu.menuInflater.inflate(R.menu.menu_filter_orderby_popup, popupMenu.menu)
        return popupMenu
    }

    override fun shouldBeEndlessContent(): Boolean {
        // Always true for this fragment, so BaseRefreshContentFragment treats the list as endless.
        return true
    }
}
