/*
 * A full-screen dialog that searches posts as the user types and lists the matches, and opens a
 * post's detail screen when one is tapped. In onCreate it takes MainViewModel from the host
 * activity, for categories and bookmark state, and SearchPostViewModel for itself. It then starts
 * a category read and subscribes to the search results. onViewCreated builds the list and the
 * search field, and each text change asks SearchPostViewModel for matches. Results reach the
 * adapter through the postModel observer, together with the activity's categories. The observers
 * look up views with requireView(), so they rely on the view existing when they fire.
 */
package com.valvarix.android.view.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingSearchEvent
import com.valvarix.android.view.menu.adapter.MyPostAdapter
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.widget.searchview.BackEventSearchView
import com.valvarix.android.view.widget.searchview.BackEventSearchViewQueryListener
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.search.SearchPostViewModel

class SearchPostDialogFragment : DialogFragment() {
    private var myPostAdapter : MyPostAdapter? = null
    /**
     * Both view models start as plain instances and are replaced in onCreate by provider-scoped
     * ones, before any observer or listener uses them.
     */
    private var mainViewModel = MainViewModel()
    private var searchPostViewModel = SearchPostViewModel()

    companion object {
        val TAG: String = "SearchPostDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.DialogThemeWithStatusbarWhite)
        // Scoped to the activity, so categories and bookmark checks use the same instance the host
        // activity holds rather than a copy private to this dialog.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        searchPostViewModel = ViewModelProviders.of(this).get(SearchPostViewModel::class.java)
        // Categories must be loaded before results can be shown, because postAdapterObserver skips
        // setData while the categories value is null.
        mainViewModel.readCategories()
        subscribeUI(searchPostViewModel)
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Opens the keyboard together with the dialog and resizes the window, so the result
            // list shrinks above the keyboard instead of being covered.
            window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Logs the search field's text as it stands when the dialog closes, so the last keyword
        // typed is the one tracked.
        GATrackerHelper.LogEvent(context, TrackingSearchEvent(requireView().findViewById<BackEventSearchView>(R.id.search_view).searchText))
    }

    private fun subscribeUI(viewModel : SearchPostViewModel){
        viewModel.isLoading.observe(this, Observer {
            // The LiveData carries a visibility constant, and a null value hides the spinner.
            requireView().findViewById<ProgressBar>(R.id.empty_view_loading).visibility = it ?: View.GONE
        })
        viewModel.showEmptyView.observe(this, Observer {
            requireView().findViewById<AppCompatTextView>(R.id.empty_view).visibility = it ?: View.GONE
        })
        viewModel.postModel.observe(this, Observer {
            postAdapterObserver(it)
        })
    }

    private fun initUI(){
        requireView().findViewById<ProgressBar>(R.id.empty_view_loading).visibility = View.GONE
        // The list and its adapter are set up only while an activity is attached; otherwise
        // myPostAdapter stays null and results are ignored.
        activity?.let {
            requireView().findViewById<RecyclerView>(R.id.search_rv).apply {
                layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
                val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                // The default divider is replaced only when the section_divider drawable resolves.
                ContextCompat.getDrawable(context, R.drawable.section_divider)?.let { d -> itemDecorator.setDrawable(d) }
                addItemDecoration(itemDecorator)
                myPostAdapter = MyPostAdapter(it)
                adapter = myPostAdapter
            }
        }

        requireView().findViewById<BackEventSearchView>(R.id.search_view).setBackEventSearchViewQueryListener(
                object : BackEventSearchViewQueryListener {
                    // Submitting only hides the keyboard, since results already follow each
                    // keystroke; returning false leaves the default handling in place.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        clearSearchFocus()
                        return false
                    }
                    // Every change, including clearing the field, starts a new keyword query.
                    override fun onQueryTextChange(keyword: String): Boolean {
                        searchPostViewModel.getPostByKeyword(keyword)
                        return false
                    }

                    override fun onHardwareBackKeyPressed() {
                        dismiss()
                    }
        })

        // Making the field focusable and requesting focus lets the soft input state set in
        // onCreateDialog bring up the keyboard on open.
        requireView().findViewById<BackEventSearchView>(R.id.search_view).setSearchViewFocusable(true)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).setSearchViewFocusableInTouchMode(true)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).requestSearchViewFocus()
    }

    private fun clearSearchFocus() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().findViewById<BackEventSearchView>(R.id.search_view).searchViewWindowToken, 0)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).clearSearchViewFocus()
    }

    private fun postAdapterObserver(posts: List<PostModel>?) {
        posts?.let {
            // If categories have not arrived yet, this batch of posts is not shown; a later
            // emission displays results once categories exist.
            mainViewModel.categories.value?.let { categories -> myPostAdapter?.setData(it, categories) }
            myPostAdapter?.setClickListener(object: MyPostAdapter.ItemClickListener{
                override fun onItemClick(postModelDocId: String) {
                    openPostDetailView(postModelDocId)
                }

            })
        }
    }

    fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark flag is read from MainViewModel when the item is tapped, so it reflects the
        // state at that moment.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, mainViewModel.checkPostIsBookmarked(postModelDocId))
        startActivity(intent)
    }
}
