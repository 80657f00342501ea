/*
 * Shows a dialog where the user rates a merchant, writes a review and chooses whether to post it
 * anonymously, then sends it through a review view model owned by this fragment. Merchant id, name
 * and the posted review pass through a profile view model shared with the host activity. The
 * observers are registered in onCreate, but the progress and error dialogs are only built in
 * initUI from onViewCreated. Until then each observer call reaches a null dialog through ?. and
 * does nothing. On success the new review is copied into the shared model and the dialog closes;
 * on failure an error dialog offers to send again.
 */
package com.valvarix.android.view.merchant.profile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvarix.android.R
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.merchant.profile.MerchantProfileViewModel
import com.valvarix.android.viewmodel.merchant.profile.MerchantReviewViewModel

class MerchantReviewDialogFragment : DialogFragment() {

    /**
     * Placeholder instances; onCreate replaces both with provider-scoped ones before any observer
     * or click can use them.
     */
    private var merchantProfileViewModel: MerchantProfileViewModel = MerchantProfileViewModel()
    private var merchantReviewViewModel: MerchantReviewViewModel = MerchantReviewViewModel()
    private var progressDialog: CustomProgressDialog? = null
    private var errorRatingDialog: AlertDialog? = null
    private var errorDialog: AlertDialog? = null

    companion object {
        val TAG: String = "MerchantReviewDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogThemeWithStatusbarWhite2)

        // Scoped to the activity, so this instance is the same one the merchant profile screen
        // reads and writes.
        merchantProfileViewModel = ViewModelProviders.of(activity!!).get(MerchantProfileViewModel::class.java)

        // Scoped to this fragment, so the review request state lives only as long as the dialog.
        merchantReviewViewModel = ViewModelProviders.of(this).get(MerchantReviewViewModel::class.java)

        subscribeUI(merchantReviewViewModel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // show the keyboard and resize the layout for it
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.dialog_fragment_reivew, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    private fun subscribeUI(viewModel: MerchantReviewViewModel) {
        // Each observer acts only on true or false; a null value matches neither branch and
        // changes nothing.
        viewModel.shouldShowProgressbar.observe(this, Observer {
            when {
                it == true ->
                    progressDialog?.show()
                it == false ->
                    progressDialog?.dismiss()
            }
        })

        viewModel.shouldShowRatingError.observe(this, Observer {
            when {
                it == true ->
                    errorRatingDialog?.show()
                it == false ->
                    errorRatingDialog?.dismiss()
            }
        })

        viewModel.createReviewSuccess.observe(this, Observer {
            when {
                it == true -> {
                    // The review is copied before dismissing because the fragment-scoped review
                    // model is cleared with the dialog.
                    merchantProfileViewModel.shouldScrollToReview.value = true
                    // set the merchantReview on profile view model
                    merchantProfileViewModel.merchantReview.value = merchantReviewViewModel.merchantReview.value
                    // State-loss dismissal lets the dialog close even if the result arrives after
                    // the host has saved its state.
                    dismissAllowingStateLoss()
                }
                it == false ->
                    errorDialog?.show()
            }
        })
    }

    private fun initUI() {
        progressDialog = CustomProgressDialog(context!!).apply {
            setCancelable(true)
        }

        // Built here and not in onCreate because it needs the context and the inflated view; the
        // Yes button replays the send click, so a retry reads the current rating, switch and text
        // again.
        errorDialog = AlertDialog.Builder(context!!)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.error_create_new_review))
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    // send the review again
                    view!!.findViewById<AppCompatTextView>(R.id.send_btn).performClick()
                }
                .setNegativeButton(android.R.string.no, null)
                .create()

        errorRatingDialog = AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.alert_set_rating_merchant))
                .setNegativeButton(android.R.string.ok, null)
                .create()

        // set the title
        merchantProfileViewModel.merchant.value?.let { merchant ->
            merchant.name?.let {
                view!!.findViewById<AppCompatTextView>(R.id.title).text = it
            }

        }

        // set the click listener for view
        view!!.findViewById<AppCompatImageView>(R.id.dialog_close).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<AppCompatTextView>(R.id.send_btn).setOnClickListener {
            // Nothing is sent while the shared merchant id is null, for example before the profile
            // has loaded.
            merchantProfileViewModel.merchantId.value?.let {
                // The rating bar's Float becomes a Double, so 4.5 stars is sent as 4.5.
                merchantReviewViewModel.getReview(it,
                        view!!.findViewById<AppCompatRatingBar>(R.id.rate).rating.toDouble(),
                        view!!.findViewById<SwitchCompat>(R.id.review_anonymous_switch).isChecked,
                        view!!.findViewById<AppCompatEditText>(R.id.review_input).text.toString())
            }
        }
    }
}
