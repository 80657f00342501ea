/*
 * Shows a full-screen search dialog that looks up merchants as the user types, lists the matches
 * and opens a merchant's profile when one is tapped. onCreate obtains the view model and registers
 * its observers; onViewCreated then builds the list and search box. Each text change is passed to
 * the view model, which publishes loading state, empty state and the merchant list back through
 * its observers. Submitting hides the keyboard, the hardware back key closes the dialog, and
 * closing it logs the last search text as a tracking event.
 */
package com.valvarix.android.view.merchant

import android.app.Dialog
import android.content.Context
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
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingSearchEvent
import com.valvarix.android.view.merchant.adapter.MerchantSearchResultAdapter
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.widget.searchview.BackEventSearchView
import com.valvarix.android.view.widget.searchview.BackEventSearchViewQueryListener
import com.valvarix.android.viewmodel.search.SearchMerchantViewModel

class SearchMerchantDialogFragment : DialogFragment() {
    /**
     * onCreate reassigns this with the instance ViewModelProviders keeps for this fragment, and
     * the query listener reads that instance.
     */
    private var searchMerchantViewModel: SearchMerchantViewModel = SearchMerchantViewModel()
    private var resultAdapter: MerchantSearchResultAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogThemeWithStatusbarWhite)
        // The view model is scoped to this fragment, so it outlives configuration changes while
        // the fragment is kept.
        searchMerchantViewModel = ViewModelProviders.of(this).get(
                SearchMerchantViewModel::class.java)
        // The observers use the fragment's own lifecycle, so LiveData delivers values only once
        // the fragment is started. By then onViewCreated has built the views that the callbacks
        // find through requireView.
        subscribeUI(searchMerchantViewModel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This opens the keyboard with the dialog and resizes the window so the result list stays
        // visible above it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * This runs after the dialog closes, while the fragment's view still exists, so the search box
     * text can be read for the tracking event.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        context?.let {
            GATrackerHelper.LogEvent(it, TrackingSearchEvent(
                    requireView().findViewById<BackEventSearchView>(R.id.search_view).searchText))
        }
    }

    private fun subscribeUI(viewModel: SearchMerchantViewModel) {
        // Loading indicator visibility
        viewModel.isLoading.observe(this, object : Observer<Int> {
            override fun onChanged(integer: Int?) {
                val loadingView = requireView().findViewById<ProgressBar>(R.id.empty_view_loading)
                // The emitted value is a visibility constant used as is, such as View.VISIBLE; a
                // null emission hides the spinner.
                loadingView.visibility = integer ?: View.GONE
            }
        })
        viewModel.showEmptyView.observe(this, object : Observer<Int> {
            override fun onChanged(integer: Int?) {
                val emptyView = requireView().findViewById<AppCompatTextView>(R.id.empty_view)
                emptyView.visibility = integer ?: View.GONE
            }
        })
        // Update results view
        viewModel.merchantmodels.observe(this, object : Observer<List<MerchantModel>> {
            override fun onChanged(t: List<MerchantModel>?) {
                postAdapterObserver(t)
            }
        })
    }

    private fun initUI() {
        // The spinner starts hidden until the view model's loading state says otherwise.
        requireView().findViewById<ProgressBar>(R.id.empty_view_loading).visibility = View.GONE
        val searchRv: RecyclerView = requireView().findViewById(R.id.search_rv)
        searchRv.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(
                searchRv.context,
                DividerItemDecoration.VERTICAL
        )
        val horizontalDivider = ContextCompat.getDrawable(
                searchRv.context,
                R.drawable.section_divider
        ) ?: run { throw NullPointerException() }
        dividerItemDecoration.setDrawable(horizontalDivider)
        searchRv.addItemDecoration(dividerItemDecoration)
        resultAdapter = MerchantSearchResultAdapter(requireActivity())
        searchRv.adapter = resultAdapter
        requireView().findViewById<BackEventSearchView>(R.id.search_view)
                .setBackEventSearchViewQueryListener(object : BackEventSearchViewQueryListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Hide keyboard when submit
                        clearSearchFocus()
                        return false
                    }

                    override fun onQueryTextChange(keyword: String): Boolean {
                        // Update query
                        searchMerchantViewModel.getMerchantByKeyword(keyword)
                        return false
                    }

                    // This is the listener's hook for the hardware back key while the search box
                    // has focus, and it closes the whole dialog.
                    override fun onHardwareBackKeyPressed() {
                        dismiss()
                    }
                })
        // The search box is made focusable before focus is requested; together with
        // SOFT_INPUT_STATE_VISIBLE, the keyboard opens on it straight away.
        requireView().findViewById<BackEventSearchView>(R.id.search_view).setSearchViewFocusable(true)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).setSearchViewFocusableInTouchMode(true)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).requestSearchViewFocus()
    }

    private fun clearSearchFocus() {
        val inputMethodManager = activity?.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The search box's window token tells the input manager which window's keyboard to hide.
        // The 0 passes no hide flags.
        inputMethodManager.hideSoftInputFromWindow(
                requireView().findViewById<BackEventSearchView>(R.id.search_view).searchViewWindowToken,
                0)
        requireView().findViewById<BackEventSearchView>(R.id.search_view).clearSearchViewFocus()
    }

    /**
     * A null list leaves the adapter's current rows unchanged. Each non-null emission replaces the
     * data and sets a new click listener.
     */
    private fun postAdapterObserver(merchants: List<MerchantModel>?) {
        if (merchants != null) {
            resultAdapter?.setData(merchants)
            // Open the merchant profile on item click
            resultAdapter?.setClickListener(object : MerchantSearchResultAdapter.ItemClickListener {
                override fun onItemClick(docId: String) {
                    openMerchantProfileView(docId)
                }
            })
        }
    }

    private fun openMerchantProfileView(merchantId: String) {
        val intent = Intent(activity, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        // The request code tags the profile screen's result so it is returned to this fragment
        // under that code.
        startActivityForResult(intent, Constants.REQUEST_CODE_MERCHANT_PROFILE_VIEW)
    }

}
