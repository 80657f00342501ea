/*
 * Collects a report text and an email address, checks both through ReportViewModel on every edit,
 * and submits the report for the document id passed in the intent. onCreate loads user data and
 * puts the app version and an optional comment message into the view model. It then subscribes the
 * observers, and after that initUI builds the dialogs and listeners. The observers drive the
 * screen from LiveData: a counter or error hint, the progress dialog, the create button's enabled
 * state, an invalid-email alert and the submit outcome. A tap outside the focused EditText clears
 * its focus.
 */
package com.valvarix.android.view.report

import android.content.Context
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvarix.android.R
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.report.ReportViewModel

class ReportActivity : BaseActivity() {
    companion object {
        var PARAM_REPORT_DOC_ID = "PARAM_REPORT_DOC_ID"

        var PARAM_REPORT_COMMENT_DOC_ID = "PARAM_REPORT_COMMENT_DOC_ID"

        var PARAM_REPORT_COMMENT_MESSAGE = "PARAM_REPORT_COMMENT_MESSAGE"

        /**
         * Used here only in the counter text, so 250 typed characters read as 250/1000; whether
         * the text is over range comes from the view model's reportValidateStatus.
         */
        var MAX_OF_REPORT: Int = 1000
    }

    private var progressDialog: CustomProgressDialog? = null
    private var errorDialog: AlertDialog? = null
    /**
     * Replaced in onCreate by the provider-scoped instance, which all listeners and observers then
     * use.
     */
    private var reportViewModel = ReportViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_coment_create)

        supportActionBar?.title = getString(R.string.report)

        // The provider keeps one ReportViewModel per activity scope, so its LiveData values
        // persist across configuration changes.
        reportViewModel = ViewModelProviders.of(this)[ReportViewModel::class.java]
        reportViewModel.readUserData()

        // A version of 2.3.1 with version code 45 gives "2.3.1 (45)".
        reportViewModel.appVersion.value = GeneralUtils.getVersion(this) + " (" + GeneralUtils.getVersionCode(this) + ")"

        // Without this extra, reportCommentMessage keeps whatever value the view model already
        // holds.
        if(intent.hasExtra(PARAM_REPORT_COMMENT_MESSAGE)) {
            reportViewModel.reportCommentMessage.value = intent.getStringExtra(PARAM_REPORT_COMMENT_MESSAGE)
        }
        // Observers receive values only once the activity is started, which happens after initUI
        // has created progressDialog and errorDialog.
        subscribeUI(reportViewModel)

        initUI()
    }

    private fun subscribeUI(viewModel: ReportViewModel) {
        viewModel.reportValidateStatus.observe(this, Observer {
            when(it) {
                EditTextValidationStatus.DEFAULT_0, EditTextValidationStatus.WITHIN_RANGE -> {
                    // A null report counts as 0, so an empty form shows 0/1000 in grey.
                    findViewById<AppCompatTextView>(R.id.comment_desc_hint).text = StringBuilder()
                            .append(viewModel.report.value?.length ?: 0)
                            .append('/')
                            .append(MAX_OF_REPORT)
                            .toString()
                    findViewById<AppCompatTextView>(R.id.comment_desc_hint).setTextColor(ResourcesCompat.getColor(resources, R.color.grey, null))
                }
                EditTextValidationStatus.OVER_RANGE -> {
                    findViewById<AppCompatTextView>(R.id.comment_desc_hint).text = getString(R.string.description_hint_error)
                    findViewById<AppCompatTextView>(R.id.comment_desc_hint).setTextColor(Color.RED)
                }
            }
        })

        viewModel.shouldShowProgressbar.observe(this, Observer {
            // A null value matches neither branch and leaves the dialog as it is.
            if(it == true) {
                progressDialog?.show()
            } else if(it == false) {
                progressDialog?.dismiss()
            }
        })

        viewModel.isActionButtonEnabled.observe(this, Observer {
            // A null value leaves the button unchanged.
            if(it == true) {
                findViewById<AppCompatButton>(R.id.comment_create_btn).isEnabled = true
            } else if(it == false) {
                findViewById<AppCompatButton>(R.id.comment_create_btn).isEnabled = false
            }
        })

        viewModel.shouldShowEmailInvalid.observe(this, Observer {
            if(it == true) {
                createInvalidEmailError()
            }
        })

        viewModel.createReportSuccess.observe(this, Observer {
            if(it == true) {
                // True returns RESULT_OK to the caller and closes; false keeps the form and offers
                // a retry.
                setResult(RESULT_OK)
                finish()
            } else if(it == false) {
                errorDialog?.show()
            }
        })
    }

    private fun initUI() {
        progressDialog = CustomProgressDialog(this)
        progressDialog?.setCancelable(true)

        // The positive button retries by clicking the create button, which calls createReport
        // again with the same document id.
        errorDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.error_create_post_failed))
                .setPositiveButton(android.R.string.yes
                ) { _, _ ->
                    findViewById<AppCompatButton>(R.id.comment_create_btn).performClick()
                }
                .setNegativeButton(android.R.string.no, null)
                .create()

        findViewById<AppCompatEditText>(R.id.comment_email).visibility = View.VISIBLE

        findViewById<AppCompatEditText>(R.id.comment_email).requestFocus()

        // Each watcher passes both fields' current text, so validateReport always gets the full
        // pair no matter which field changed.
        findViewById<AppCompatEditText>(R.id.comment_email).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                reportViewModel.validateReport(findViewById<AppCompatEditText>(R.id.comment_description).text.toString(),
                        text.toString())
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int){
                // no-op
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }
        })

        findViewById<AppCompatEditText>(R.id.comment_description).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                reportViewModel.validateReport(text.toString(),
                        findViewById<AppCompatEditText>(R.id.comment_email).text.toString())
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int){
                // no-op
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }
        })

        findViewById<AppCompatEditText>(R.id.comment_description).hint = getString(R.string.report_description_hint)

        // Enabling scrolling in EditText
        findViewById<AppCompatEditText>(R.id.comment_description).movementMethod = ScrollingMovementMethod()

        // Hiding IME on focus change (moving focus between EditText fields)
        findViewById<AppCompatEditText>(R.id.comment_description).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Only the description field hides the keyboard when it loses focus; the email
                // field has no such listener.
                val imm = this@ReportActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.comment_description).windowToken, 0)
            }
        }

        findViewById<AppCompatButton>(R.id.comment_create_btn).setOnClickListener {
            // If the extra is missing, getStringExtra returns null, and that null is passed on
            // unchanged.
            reportViewModel.createReport(intent.getStringExtra(PARAM_REPORT_DOC_ID))
        }
    }

    /**
     * Only ACTION_DOWN is checked. The event always goes on to super, so the tapped view still
     * gets it after focus is cleared.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus

            if (v != null && v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)

                // With a visible rect of (0,300)-(1080,500), a tap at (540,800) lies outside, so
                // the field loses focus; for the description field this also hides the keyboard.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each true emission builds and shows a new dialog with a fixed message; both buttons only
     * dismiss it.
     */
    private fun createInvalidEmailError() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage("请输入正确的Email")
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show()
    }
}
