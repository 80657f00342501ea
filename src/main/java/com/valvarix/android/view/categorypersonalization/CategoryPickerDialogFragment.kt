/*
 * Shows an untitled dialog with categories in an expandable list grouped by GroupCategory, and
 * hands the user's choice to the activity-scoped MainViewModel through currentHomeSelectedCategory
 * before closing. onCreate gets both view models, asks CreatePostCategoryViewModel to read
 * categories and starts observing groupCategories. onViewCreated then builds the list by wrapping
 * CreatePostCategoryAdapter in an adapter made by RecyclerViewExpandableItemManager. Each group
 * list that arrives is pushed into that adapter and every group is expanded again. onDestroyView
 * releases the manager and the wrapped adapter.
 */
package com.valvarix.android.view.categorypersonalization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.GroupCategory
import com.valvarix.android.view.post.adapter.CreatePostCategoryAdapter
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.event.CreatePostCategoryViewModel

class CategoryPickerDialogFragment : DialogFragment() {

    /**
     * Kept unwrapped so adapterObserver can give it new data, while the RecyclerView holds
     * mWrappedAdapter.
     */
    private var adapter : CreatePostCategoryAdapter? = null
    private var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager? = null
    private var mWrappedAdapter : RecyclerView.Adapter<*>? = null

    /**
     * Both are replaced in onCreate; mainViewModel comes from the host activity, so a posted
     * category outlives this dialog.
     */
    private var mainViewModel : MainViewModel = MainViewModel()
    private var createPostCategoryViewModel : CreatePostCategoryViewModel = CreatePostCategoryViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogThemeWithStatusbarWhite2)
        this.mainViewModel = ViewModelProviders.of(requireActivity())[MainViewModel::class.java]
        this.createPostCategoryViewModel =
            ViewModelProviders.of(this)[CreatePostCategoryViewModel::class.java]
        this.createPostCategoryViewModel.readCategories(true)

        // With the fragment as owner, values reach the observer only once it is started, after
        // onViewCreated has created the adapter.
        subscribeUI(this.createPostCategoryViewModel)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_category_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI(){
        this.requireView().findViewById<AppCompatImageView>(R.id.dialog_close).setOnClickListener {
            dismissAllowingStateLoss()
        }

        this.requireView().findViewById<AppCompatTextView>(R.id.showall_btn).setOnClickListener {
            // A fresh Category with index -1 is posted in place of a picked one to signal the
            // show-all choice.
            val category = Category()
            category.index = -1
            this.mainViewModel.currentHomeSelectedCategory.postValue(category)
            dismissAllowingStateLoss()
        }


        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        this.requireView().findViewById<RecyclerView>(R.id.category_rv).layoutManager = layoutManager

        //Category List
        mRecyclerViewExpandableItemManager =
            RecyclerViewExpandableItemManager(null /* no saved instance state */)
        // A child click posts that category and closes the dialog.
        adapter = CreatePostCategoryAdapter(requireActivity(), object:
            CreatePostCategoryAdapter.OnChildItemClickListener {
            override fun onItemClick(category: Category) {
                mainViewModel.currentHomeSelectedCategory.postValue(category)
                dismissAllowingStateLoss()
            }
        })
        // The RecyclerView must get the manager's wrapped adapter so group and child rows and
        // expansion are handled; adapter is non-null here as it was just assigned.
        mWrappedAdapter = mRecyclerViewExpandableItemManager?.createWrappedAdapter(adapter!!)
        this.requireView().findViewById<RecyclerView>(R.id.category_rv).adapter = this.mWrappedAdapter

        this.requireView().findViewById<RecyclerView>(R.id.category_rv).setHasFixedSize(false)
        mRecyclerViewExpandableItemManager?.attachRecyclerView(requireView().findViewById(R.id.category_rv))
        // Opens the groups present now; groups that arrive later are opened in adapterObserver.
        mRecyclerViewExpandableItemManager?.expandAll()
    }

    private fun subscribeUI(viewModel : CreatePostCategoryViewModel) {
        viewModel.groupCategories.observe(this, Observer {
            adapterObserver(it)
        })
    }

    private fun adapterObserver(list : List<GroupCategory>?){
        // A null list is ignored and the current rows stay.
        if(list != null){
            adapter?.setData(list)
            mRecyclerViewExpandableItemManager?.expandAll()
        }
    }

    override fun onDestroyView() {
        // Fields are released before super and set to null, so a later onViewCreated builds a new
        // manager and adapter instead of reusing released ones.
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
