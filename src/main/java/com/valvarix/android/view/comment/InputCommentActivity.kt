/*
 * Lets the user write a comment and submits it through InputCommentViewModel, closing with
 * RESULT_OK once the view model reports success. onCreate sets the layout, reads user data,
 * subscribes to the view model's LiveData and then wires the views. Each edit of the text box is
 * sent to validateComment, whose status drives a character counter, while other LiveData show the
 * progress dialog and enable or disable the submit button. If the intent names a user, the box is
 * prefilled with an @mention. A failed submit shows an error dialog that can repeat it, and
 * tapping outside the focused text field clears its focus and hides the keyboard.
 */
package com.valvarix.android.view.comment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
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
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.comment.InputCommentViewModel

class InputCommentActivity : BaseActivity() {

    /**
     * Keys of the intent extras read in initUI; in this code MAX_OF_COMMENT only serves as the
     * denominator of the counter.
     */
    companion object{
        val PARAM_COLLECTION_PATH_ID = "PARAM_COLLECTION_PATH_ID"
        val PARAM_COMMENT_DOC_ID = "PARAM_COMMENT_DOC_ID"
        val MAX_OF_COMMENT = 1000
        val PARAM_TOUID = "PARAM_TOUID"
        val PARAM_TOUSERNAME = "PARAM_TOUSERNAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coment_create)
        supportActionBar?.setTitle(getString(R.string.comment))
        this.inputCommentViewModel = ViewModelProviders.of(this)[InputCommentViewModel::class.java]
        this.inputCommentViewModel.readUserData()
        // LiveData delivers to these observers only once the activity is started, after initUI has
        // built the dialogs they use.
        subscribeUI(inputCommentViewModel)
        initUI()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // Returns true at once, so the Up button acts like Back and the superclass is not
                // called.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun subscribeUI(viewModel: InputCommentViewModel) {
        viewModel.commentValidateStatus.observe(this, Observer {
            when(it) {

                // The counter shows the view model's comment length over the limit, e.g. 42
                // characters gives "42/1000"; a null comment counts as 0.
                EditTextValidationStatus.DEFAULT_0, EditTextValidationStatus.WITHIN_RANGE -> {
                    this.findViewById<AppCompatTextView>(R.id.comment_desc_hint).text =
                        "${viewModel.comment.value?.length ?: 0}/${MAX_OF_COMMENT}"
                    this.findViewById<AppCompatTextView>(R.id.comment_desc_hint).setTextColor(ResourcesCompat.getColor(this.resources, R.color.grey, null))
                }
                // Over the limit the counter text is swapped for an error message in red.
                EditTextValidationStatus.OVER_RANGE -> {
                    this.findViewById<AppCompatTextView>(R.id.comment_desc_hint).text = getString(R.string.description_hint_error)
                    this.findViewById<AppCompatTextView>(R.id.comment_desc_hint).setTextColor(Color.RED)
                }
               else -> {

               }
            }
        })
        viewModel.shouldShowProgressbar.observe(this, Observer {
            // Comparing with true and false means a null value changes nothing, here and in the
            // observers below.
            if (it == true){
                this.progressDialog?.show()
            }
            else if (it == false){
                this.progressDialog?.dismiss()
            }
        })
        viewModel.isActionButtonEnabled.observe(this, Observer {
            if (it == true){
                this.findViewById<AppCompatButton>(R.id.comment_create_btn).isEnabled = true
            }
            else if (it == false){
                this.findViewById<AppCompatButton>(R.id.comment_create_btn).isEnabled = false
            }
        })
        viewModel.createCommentSuccess.observe(this, Observer {
            if (it == true){
                // Tells the caller the comment was created before closing.
                setResult(Activity.RESULT_OK)
                finish()
            }
            else if (it == false){
                // The error dialog lets the user retry the submit.
                this.errorDialog?.show()
            }
        })
    }

    private var inputCommentViewModel : InputCommentViewModel = InputCommentViewModel()
    private var progressDialog : CustomProgressDialog? = null
    private var errorDialog: AlertDialog? = null
    private fun initUI(){
        this.progressDialog = CustomProgressDialog(this)
        // Cancelable, so the user can dismiss the progress dialog while the request runs.
        if (this.progressDialog != null) {
            this.progressDialog!!.setCancelable(true)
        }

        // The positive button clicks the submit button again, sending the current text and the
        // same extras; the negative button only closes.
        errorDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.error_create_post_failed))
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                this.findViewById<AppCompatButton>(R.id.comment_create_btn).performClick()
            }
            .setNegativeButton(android.R.string.no, null)
            .create()

        // A username "user1" gives "@user1 " with a trailing space, and the cursor is put at the
        // end so typing continues after the mention.
        if (!intent.getStringExtra(PARAM_TOUSERNAME).isNullOrEmpty()){
            this.findViewById<AppCompatEditText>(R.id.comment_description).setText("@${intent.getStringExtra(PARAM_TOUSERNAME)} ")
            this.findViewById<AppCompatEditText>(R.id.comment_description).setSelection(this.findViewById<AppCompatEditText>(R.id.comment_description).text?.length ?: 0)
        }

        // The watcher is added after the prefill, so setText above does not reach validateComment;
        // validation starts with the first edit.
        this.findViewById<AppCompatEditText>(R.id.comment_description).addTextChangedListener(object  : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                this@InputCommentActivity.inputCommentViewModel.validateComment(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Lets long text scroll inside the box.
        this.findViewById<AppCompatEditText>(R.id.comment_description).movementMethod = ScrollingMovementMethod()
        // Losing focus hides the keyboard; dispatchTouchEvent clears focus on taps outside the
        // field.
        this.findViewById<AppCompatEditText>(R.id.comment_description).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus){
                val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    (this.findViewById<AppCompatEditText>(R.id.comment_description))
                        .windowToken, 0
                )
            }
        }
        this.findViewById<AppCompatButton>(R.id.comment_create_btn).setOnClickListener {
                    // The collection path falls back to "posts" when the extra is missing; the
                    // document id and user id are passed on as they are, possibly null.
                    this@InputCommentActivity.inputCommentViewModel.createComment(intent.getStringExtra(PARAM_COLLECTION_PATH_ID)?: "posts",intent.getStringExtra(PARAM_COMMENT_DOC_ID), intent.getStringExtra(PARAM_TOUID))
        }

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture is checked; a press outside the focused EditText's
        // visible rectangle clears its focus, which fires the listener that hides the keyboard.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v: View? = currentFocus
            if (v != null && v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }
        // The event is still dispatched, so the tap also reaches the view under it.
        return super.dispatchTouchEvent(ev)
    }

}
