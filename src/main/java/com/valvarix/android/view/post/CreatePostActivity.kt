/*
 * Runs the screen for creating or editing a post, hosting its step fragments in one frame and
 * reacting to LiveData from a CreateEventViewModel. When the intent carries a post id, the view
 * model loads that post and the content step is shown once postModel emits. Otherwise the category
 * step comes first, and choosing a category adds the content step. Progress, image upload and save
 * results from the view model drive the dialogs, and a successful create or update sets RESULT_OK
 * and closes the activity.
 */
package com.valvarix.android.view.post

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingPostEvent
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.view.widget.CustomProgressDialog
import com.valvarix.android.viewmodel.event.CreateEventViewModel

class CreatePostActivity : BaseActivity() {

    private var progressDialog: CustomProgressDialog? = null

    private var createEventErrorDialog: AlertDialog? = null

    /**
     * Replaced in onCreate by the instance that ViewModelProviders keeps for this activity.
     */
    private var createEventViewModel: CreateEventViewModel = CreateEventViewModel()

    companion object {

        // Intent extra key whose value is the id of the post to edit.
        val Param_Edit_Post_Id = "Param_Edit_Post_Id"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)

        createEventViewModel = ViewModelProviders.of(this).get(CreateEventViewModel::class.java!!)

        // Whether this extra is present decides edit mode versus a new post; both paths then load
        // user data and categories.
        if (intent.hasExtra(Param_Edit_Post_Id)) {
            createEventViewModel.postId.value = intent.getStringExtra(Param_Edit_Post_Id)
            createEventViewModel.readPostModel()
        } else {

            initFragment(CreatePostCategoryFragment(),
                "CreatePostCategoryFragment")
        }

        createEventViewModel.readUserData()
        createEventViewModel.readCategories()

        subscribeMainUI(createEventViewModel)
        initUI()
    }

    private fun initUI() {
        progressDialog = CustomProgressDialog(this)
        // Cancelable, so the user can dismiss the spinner with back.
        progressDialog?.setCancelable(true)

        // Built once and reused. It is shown for both create and update failures, and its Yes
        // button runs createEventAction again with the post image width and height from resources,
        // while No only closes it.
        createEventErrorDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.error_create_post_failed))
            .setPositiveButton(android.R.string.yes) { dialog, which ->

                createEventViewModel.createEventAction(contentResolver, resources.getInteger(R.integer.post_image_width),
                    resources.getInteger(R.integer.post_image_height))
            }
            .setNegativeButton(android.R.string.no, null)
            .create()
    }

    private fun subscribeMainUI(viewModel: CreateEventViewModel) {
        // Every emission, null included, replaces the frame with a fresh content fragment.
        viewModel.postModel.observe(this, object : Observer<PostModel?> {
            override fun onChanged(event: PostModel?) {

                initFragment(CreatePostContentFragment(),
                    "CreatePostContentFragment")
            }
        })


        // Every category emission adds another content fragment through addFragment.
        viewModel.selectedCategory.observe(this, object : Observer<Category> {
            override fun onChanged(event: Category?) {
                addFragment(CreatePostContentFragment(),
                    "CreatePostContentFragment")
            }
        })

        viewModel.shouldShowProgressbar.observe(this, object : Observer<Boolean> {
            override fun onChanged(showProgress: Boolean?) {
                // Only true or false change the dialog; a null value leaves it as it is.
                if (showProgress == true) {
                    progressDialog?.show()
                } else if (showProgress == false) {
                    progressDialog?.dismiss()
                }
            }
        })

        viewModel.uploadImageSuccess.observe(this, object : Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                // Only an explicit false shows the upload error; true and null are ignored.
                if (show == false) {
                    showImageUploadError()
                }
            }
        })


        viewModel.createEventSuccess.observe(this, object : Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                if (show == true) {
                    // A refresh of the post is requested before finishing. The tracking event is
                    // logged only if resultPostModel already holds a post at this moment.
                    viewModel.updatePostModelById()
                    setResult(Activity.RESULT_OK)
                    finish()
                    viewModel.resultPostModel.value?.let {
                        GATrackerHelper.LogEvent(this@CreatePostActivity, TrackingPostEvent(TrackingEvents.create_post, it))

                    }

                } else if (show == false) {
                    createEventErrorDialog?.show()
                }
            }
        })

        viewModel.updateEventSuccess.observe(this, object : Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                if (show == true) {
                    viewModel.updatePostModelById()
                    setResult(Activity.RESULT_OK)
                    finish()

                } else if (show == false) {
                    createEventErrorDialog?.show()
                }
            }
        })
    }

    private fun showImageUploadError() {
        AlertDialogBuilderHelper(this)
            .setMessage(getString(R.string.error_upload_image_failed))!!
            .setOption1Btn(R.string.ok, DialogInterface.OnClickListener { di, i -> })!!
            .createDialog()
    }

    /**
     * With no animations and the pending transactions run right away, the new fragment is in place
     * by the time this method returns.
     */
    fun initFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        supportFragmentManager.executePendingTransactions()

    }

    /**
     * On each touch-down, a focused EditText loses focus when the touch lands outside its visible
     * rectangle, so tapping elsewhere ends editing; the event is still dispatched as usual
     * afterward.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()

                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The toolbar's home (up) button behaves like the back button; every other item goes to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
