/*
 * Shows category groups in an expandable list with every group expanded, so the user can pick a
 * category for a new post. The activity-scoped CreateEventViewModel supplies the user model, and
 * its VIP flag drives a category read in the fragment-scoped CreatePostCategoryViewModel. The
 * resulting group list goes into the adapter, and all groups are expanded again. A child tap posts
 * the chosen Category to the shared model. The expandable item manager and the wrapped adapter are
 * built when the view is created and released when it is destroyed.
 */
package com.valvarix.android.view.post

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.GroupCategory
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.post.adapter.CreatePostCategoryAdapter
import com.valvarix.android.viewmodel.event.CreateEventViewModel
import com.valvarix.android.viewmodel.event.CreatePostCategoryViewModel

class CreatePostCategoryFragment : BaseFragment() {

    /**
     * These instances are replaced in onCreate before any use.
     */
    private var createEventViewModel = CreateEventViewModel()
    private var createPostCategoryViewModel = CreatePostCategoryViewModel()
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null
    private var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager? = null
    private var adapter: CreatePostCategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope gives this fragment the same user model and selectedCategory as any other
        // fragment of the activity that asks for CreateEventViewModel.
        createEventViewModel =
            ViewModelProviders.of(requireActivity()).get(CreateEventViewModel::class.java)
        createPostCategoryViewModel =
            ViewModelProviders.of(this).get(CreatePostCategoryViewModel::class.java)
        // Both view models must be assigned before this call, because its observer calls
        // readCategories on createPostCategoryViewModel.
        subscribeMainUI(createEventViewModel)
        subscribeUI(createPostCategoryViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_post_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()

    }

    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.choose_category)

    }

    /**
     * Hide and show transactions do not call onResume, so the title is set again here when the
     * fragment becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            activity?.title = getString(R.string.choose_category)
        }
    }

    private fun initUI() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.category_rv).layoutManager = layoutManager
        mRecyclerViewExpandableItemManager =
            RecyclerViewExpandableItemManager(null)
        adapter = CreatePostCategoryAdapter(activity!!,
            object : CreatePostCategoryAdapter.OnChildItemClickListener {
                override fun onItemClick(category: Category) {
                    createEventViewModel.selectedCategory.postValue(category)
                }
            })

        mWrappedAdapter = mRecyclerViewExpandableItemManager?.createWrappedAdapter(adapter!!)
        view!!.findViewById<RecyclerView>(R.id.category_rv).adapter = mWrappedAdapter  // requires *wrapped* adapter
        view!!.findViewById<RecyclerView>(R.id.category_rv).setHasFixedSize(false)

        mRecyclerViewExpandableItemManager?.attachRecyclerView(view!!.findViewById(R.id.category_rv))
        // This covers data already in the adapter, and adapterObserver repeats it for lists that
        // arrive later.
        mRecyclerViewExpandableItemManager?.expandAll()

    }

    private fun subscribeMainUI(viewModel: CreateEventViewModel) {
        viewModel.userModel.observe(this, Observer {
            // A null user is read as non-VIP, and each new user value starts a fresh read.
            createPostCategoryViewModel.readCategories(it?.isVip ?: false)
        })
    }

    private fun subscribeUI(viewModel: CreatePostCategoryViewModel) {
        viewModel.groupCategories.observe(this, Observer {
            adapterObserver(it)
        })
    }

    private fun adapterObserver(groupCategories: List<GroupCategory>?) {

        // A null list is ignored, so the adapter keeps its previous data.
        groupCategories?.run {
            adapter?.setData(groupCategories)
            mRecyclerViewExpandableItemManager?.expandAll()

        }
    }

    /**
     * Releasing and nulling both fields lets a recreated view build a fresh manager and wrapper in
     * initUI.
     */
    override fun onDestroyView() {
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager?.release()
            mRecyclerViewExpandableItemManager = null
        }
        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter)
            mWrappedAdapter = null
        }
        super.onDestroyView()
    }
}
