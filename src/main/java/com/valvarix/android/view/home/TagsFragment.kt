/*
 * Shows a two-column grid of tips, where tapping one opens posts filtered by that tip.
 * TagsViewModel is obtained in onCreate, the grid and adapter are built in onViewCreated, and
 * onActivityCreated then subscribes to the view model's tip list and empty-state flag before
 * calling readTips. Emitted lists flow into the adapter, and a tap adds a TagsFilterPostsFragment
 * through the hosting BaseActivity.
 */
package com.valvarix.android.view.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.esafirm.imagepicker.view.GridSpacingItemDecoration
import com.valvarix.android.R
import com.valvarix.android.model.tips.TipModel
import com.valvarix.android.util.setVisibility
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.home.adapter.TagsAdapter
import com.valvarix.android.viewmodel.home.TagsViewModel

class TagsFragment: BaseFragment() {

    private lateinit var tagsViewModel: TagsViewModel
    private var tagsAdapter: TagsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        tagsViewModel = ViewModelProviders.of(this).get(TagsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_filter_tips, container, false)

    /**
     * This runs after onViewCreated in the fragment lifecycle, so initUI has already created
     * tagsAdapter by the time the subscribed list delivers data.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        subscribeMainUI(tagsViewModel)
        tagsViewModel.readTips()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun subscribeMainUI(viewModel: TagsViewModel) {
        // getting tips list
        viewModel.tipModels.observe(this, object: Observer<List<TipModel>> {
            override fun onChanged(tipModels: List<TipModel>?) {
                tipsAdapterObserver(tipModels!!)
            }
        })

        // handling empty text, hided in data loaded
        viewModel.isEmptyView.observe(this, object: Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                // The empty text and the spinner both take the flag, and the list takes its
                // negation. A null emission is ignored.
                show?.let {
                    requireView().findViewById<AppCompatTextView>(R.id.empty_view).setVisibility(it)
                    requireView().findViewById<ProgressBar>(R.id.empty_view_loading).setVisibility(it)
                    requireView().findViewById<RecyclerView>(R.id.tips_recyclerview).setVisibility(!it)
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle(getString(R.string.tips_experiences))
    }

    /**
     * onResume does not run when a hidden fragment is shown again, so the title is also set here
     * when hidden becomes false.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setToolbarTitle(getString(R.string.tips_experiences))
        }
    }

    private fun initUI() {
        // setting filtered tip items
        with(requireView().findViewById<RecyclerView>(R.id.tips_recyclerview)) {
            val spacing = resources.getDimensionPixelOffset(R.dimen.default_padding)
            // The span count of 2 here must match the 2 given to the spacing decoration so the
            // offsets line up with the columns.
            layoutManager = GridLayoutManager(requireContext(), 2)
            addItemDecoration(GridSpacingItemDecoration(2, spacing, true))
            tagsAdapter = TagsAdapter(requireContext())
            adapter = tagsAdapter
        }
    }

    private fun tipsAdapterObserver(tipModels: List<TipModel>) {
        // Each new list replaces the adapter's data and installs a fresh click listener. If the
        // view has not been built yet, both safe calls do nothing.
        tagsAdapter?.setData(tipModels)
        tagsAdapter?.setClickListener(object : TagsAdapter.ItemClickListener {
            override fun onItemClick(tipsModel: TipModel) {
                openTagsFilterPostsView(tipsModel)
            }
        })
    }

    private fun openTagsFilterPostsView(tipsModel: TipModel) {
        // open view with posts filtered by the selected tip
        var tagsFilterPostsFragment = TagsFilterPostsFragment()
        var mBundle = Bundle()
        mBundle.putInt(TagsActivity.Param_FilterType, TagsActivity.FilterType_Experiences)
        // The title falls back to an empty string when the tip has no name or its nested name is
        // null.
        mBundle.putString(TagsFilterPostsFragment.Param_Title, tipsModel.name?.name ?: "")
        mBundle.putString(TagsFilterPostsFragment.Param_FilterType_Experiences_TipID, tipsModel.id)
        tagsFilterPostsFragment.arguments = mBundle
        (activity as? BaseActivity)?.addFragment(tagsFilterPostsFragment, "TagsFilterPostsFragment")

    }
 }
