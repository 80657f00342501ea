/*
 * Collects feedback text and an email address and submits them through FeedbackViewModel. The text
 * watchers on both fields send the current pair to validateReport. Its LiveData outputs drive the
 * character counter, whether the submit button is enabled, and an invalid-email dialog. The submit
 * button calls createReport: a progress flag shows or hides a progress dialog, and the result
 * either closes the activity with RESULT_OK or shows an error dialog whose yes button submits
 * again.
 */
package com.valvarix.android.view.menu.feedback

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.menu.feedback.FeedbackViewModel
import kotlinx.android.synthetic.main.activity_coment_create.*

class FeedbackActivity : BaseActivity() {

    // Replaced in onCreate by the activity-scoped ViewModel, which holds the field state that the
    // observers render.
    private var reportViewModel = FeedbackViewModel()
    private var progressDialog: CustomProgressDialog? = null
    private var errorDialog: AlertDialog? = null

    companion object {
        /**
         * Length limit shown as the counter's denominator; it can be written only inside this
         * class, through the private setter.
         */
        var MAX_OF_FEEDBACK = 500
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coment_create)

        supportActionBar?.title = getString(R.string.feedback)
        reportViewModel = ViewModelProviders.of(this).get(FeedbackViewModel::class.java)
        reportViewModel.readUserData()
        // Version name and code, as "1.2.0 (12)", are placed in the ViewModel next to the user
        // data read just above.
        reportViewModel.appVersion.value = GeneralUtils.getVersion(this) + " (" + GeneralUtils.getVersionCode(this) + ")"

        // Observers only receive values once the activity is started, and by then initUI has
        // created the dialogs they use.
        subscribeUI(reportViewModel)
        initUI()
    }

    private fun subscribeUI(viewModel: FeedbackViewModel) {
        viewModel.reportValidateStatus.observe(this, Observer { validateStatus ->
            when (validateStatus) {
                // The counter shows the current length against the limit: 120 characters gives
                // "120/500", and a null report counts as 0.
                EditTextValidationStatus.DEFAULT_0, EditTextValidationStatus.WITHIN_RANGE -> {
                    comment_desc_hint.text = StringBuilder().append(viewModel.report.value?.length ?: 0).append("/")
                        .append(MAX_OF_FEEDBACK)
                        .toString()
                    comment_desc_hint.setTextColor(resources.getColor(R.color.grey))
                }

                // Past the limit, the counter is replaced by an error message in red.
                EditTextValidationStatus.OVER_RANGE -> {
                    comment_desc_hint.text = getString(R.string.feedback_hint_error)
                    comment_desc_hint.setTextColor(Color.RED)
                }
            }
        })

        viewModel.shouldShowProgressbar.observe(this, Observer {
            when (it) {
                // A null value matches neither branch and leaves the dialog as it is.
                true -> progressDialog?.show()
                false -> progressDialog?.dismiss()
            }
        })

        viewModel.isActionButtonEnabled.observe(this, Observer {
            when(it) {
                true -> comment_create_btn.isEnabled = true
                false -> comment_create_btn.isEnabled = false
            }
        })

        viewModel.shouldShowEmailInvalid.observe(this, Observer {
            // Only true opens a dialog, and each true opens a new one.
            if (it == true) createInvalidEmailError()
        })

        // On success, returns RESULT_OK to the caller and closes; on failure, the error
        // dialog is shown.
        viewModel.createReportSuccess.observe(this, Observer {
            when(it) {
                true -> { setResult(Activity.RESULT_OK); finish() }
                false -> { errorDialog?.show() }
            }
        })
    }

    private fun initUI() {
        progressDialog = CustomProgressDialog(this)
        // The user can cancel the progress dialog; this does not change the ViewModel's progress
        // flag.
        progressDialog?.setCancelable(true)

        errorDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.error_feedback_failed))
            .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, p1: Int) {
                    // Retries by running the submit button's click handler again.
                    comment_create_btn.performClick()
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create()


        comment_email.setVisibility(View.VISIBLE)

        comment_email.requestFocus()
        comment_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Validation always gets both fields, the description first and then the email, so
                // a change in either field checks the pair again.
                reportViewModel.validateReport(comment_description.getText().toString(), text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Initial counter, shown before any status arrives; an empty report reads "0/500".
        comment_desc_hint.text = StringBuilder().append(reportViewModel.report.value?.length ?: 0).append("/")
            .append(MAX_OF_FEEDBACK)
            .toString()
        comment_description.setHint(getString(R.string.feedback_description_hint))
        // Lets long text scroll inside the field.
        comment_description.setMovementMethod(ScrollingMovementMethod())
        comment_description.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Hides the keyboard once the description loses focus, for example when
                // dispatchTouchEvent clears its focus.
                if (!hasFocus) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    imm.hideSoftInputFromWindow(comment_description.getWindowToken(), 0)
                }
            }
        }
        comment_description.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                reportViewModel.validateReport(s.toString(), comment_email.getText().toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        comment_create_btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {

                reportViewModel.createReport()
            }
        })

    }

    // Clears focus from an EditText when the user touches outside of it
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if(ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus

            if (v != null && v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)

                // Raw coordinates are screen-based, like the global visible rect, so both values
                // are in the same space.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }
        // The event always goes on to normal dispatch, so the view that was touched still receives
        // it.
        return super.dispatchTouchEvent(ev)
    }


    // Builds and shows a fresh dialog on each call; both buttons only dismiss it.
    private fun createInvalidEmailError() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage("请输入正确的Email")
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.no, null).create().show()
    }

}
