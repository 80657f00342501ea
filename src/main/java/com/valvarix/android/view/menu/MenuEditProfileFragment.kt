/*
 * Lets the user edit their profile name, bio and photo. The current user comes from MainViewModel,
 * which is shared across the activity. Saving and uploading go through this fragment's own
 * MenuEditProfileViewModel. Its LiveData results flow back here, where they patch the shared user
 * object, refresh the screen and show a snackbar or error dialog. Picking a photo launches
 * ImagePicker, and the result arrives in onActivityResult, where it is handed to the upload.
 * Tapping the profile photo posts it to the activity-wide ImageViewModel and opens
 * ImageDialogFragment.
 */
package com.valvarix.android.view.menu

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.valvarix.android.R
import com.valvarix.android.model.post.Media
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.widget.UserProfilePhotoView
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.menu.MenuEditProfileViewModel

import java.util.ArrayList

class MenuEditProfileFragment : BaseFragment() {

    /**
     * These default instances only fill the fields until onCreate replaces them with
     * provider-managed ones.
     */
    private var mainViewModel: MainViewModel = MainViewModel()
    private var menuEditProfileViewModel: MenuEditProfileViewModel = MenuEditProfileViewModel()
    private var imageViewModel: ImageViewModel = ImageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The main and image view models are scoped to the activity, so other fragments of the
        // same activity see the same user and media. The edit view model is scoped to this
        // fragment alone.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        imageViewModel = ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
        menuEditProfileViewModel = ViewModelProviders.of(this).get(MenuEditProfileViewModel::class.java)
        activity?.setTitle(getString(R.string.edit_profile))
    }

    /**
     * Runs after onCreateView, so requireView() works in initUI and in the observers set up next.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
        subscribeMainUI(mainViewModel)
        subscribeUI(menuEditProfileViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu_edit_profile, container, false)
    }

    private fun initUI(){
        // Tapping the view with id profile_username_edit opens the photo picker.
        requireView().findViewById<AppCompatTextView>(R.id.profile_username_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                choosePhotoFromGallery()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // shouldHandle checks that this result came from ImagePicker. The chosen images are
        // uploaded at the profile width and height given by integer resources.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)){
            val images = ImagePicker.getImages(data) as ArrayList<Image>
            menuEditProfileViewModel.uploadImages(activity?.contentResolver!!, images,
                resources.getInteger(R.integer.profile_image_width),
                resources.getInteger(R.integer.profile_image_height))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_menu_edit_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                // Both fields are read at the moment Save is tapped, so unsaved edits are captured
                // as typed.
                val username = requireView().findViewById<TextInputEditText>(R.id.profile_username_edittext).text.toString()
                val description = requireView().findViewById<TextInputEditText>(R.id.profile_description_edittext).text.toString()
                saveUserNameAndDescription(username, description)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun choosePhotoFromGallery() {
        // Single-selection mode limited to one image, with a camera option.
        val imagePicker = ImagePicker.create(this)
            .toolbarImageTitle(getString(R.string.image_picker_title))
            .toolbarArrowColor(Color.WHITE)
            .single().limit(1)
            .showCamera(true)
        // Preselects any images the edit view model already holds.
        menuEditProfileViewModel.images.value?.let { imagePicker.origin(it) }
        imagePicker.start()
    }


    private fun saveUserNameAndDescription(username: String, description: String?){
        menuEditProfileViewModel.updateFBStoreUserName(username, description)
    }

    private fun subscribeMainUI(mainViewModel: MainViewModel){
        // Fills the name, bio and photo whenever the shared user changes, and skips null values.
        mainViewModel.userModel.observe(this, Observer {
            if (it != null) {
                requireView().findViewById<TextInputEditText>(R.id.profile_username_edittext).setText(it?.name)
                requireView().findViewById<TextInputEditText>(R.id.profile_description_edittext).setText(it?.bio)
                loadUserImage(it?.profileUrl)
            }
        })
    }

    private fun subscribeUI(menuEditProfileViewModel: MenuEditProfileViewModel){
        // On a successful rename, the name is written into the shared user object directly rather
        // than posted as a new value. The field is updated, a snackbar is shown, and the screen is
        // closed with a back press.
        menuEditProfileViewModel.username.observe(this, object : Observer<String?> {
            override fun onChanged(username: String?) {
                if (username != null){
                    mainViewModel.userModel.value?.name = username
                    requireView().findViewById<TextInputEditText>(R.id.profile_username_edittext).setText(username)
                    showSnackbar(getString(R.string.username_edit_successed))
                    activity?.onBackPressed()
                }
            }
        })
        // On a successful upload, the shared user's profileUrl is updated in place and the photo
        // is redrawn with the new URL.
        menuEditProfileViewModel.userImageUrl.observe(this, object : Observer<String?> {
            override fun onChanged(imageUrl: String?) {
                if (imageUrl != null){
                    mainViewModel.userModel.value?.profileUrl = imageUrl
                    loadUserImage(imageUrl)
                    showSnackbar(getString(R.string.image_upload_successed))
                }
            }
        })
        menuEditProfileViewModel.uploadImageSuccess.observe(this, object : Observer<Boolean?> {
            override fun onChanged(aBoolean: Boolean?) {
                // Only an explicit false shows the error; true and null are ignored.
                if (aBoolean == false) showImageUploadError()
            }
        })
    }

    private fun showImageUploadError(){
        activity?.let {
            AlertDialogBuilderHelper(it)
                .setMessage(getString(R.string.error_upload_image_failed))
                .setOption1Btn(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    }
                })
                .createDialog()
        }
    }

    private fun loadUserImage(imageUrl: String?) {
        // Falls back to an empty id when no user is loaded yet.
        requireView().findViewById<UserProfilePhotoView>(R.id.preview_userprofilephoto).setUserProfilePhotoData(
            mainViewModel.userModel.value?.id?:"", mainViewModel.userModel.value?.name, imageUrl)
        requireView().findViewById<UserProfilePhotoView>(R.id.preview_userprofilephoto).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Wraps the URL in a one-element Media list for the image dialog. postValue
                // delivers it on the main thread later, not at once.
                val media = Media(0, imageUrl)
                val medias = ArrayList<Media>()
                medias.add(media)
                imageViewModel.selectedMedias.postValue(medias)
                openImageDialog()
            }
        })
    }

    private fun openImageDialog(){
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, in which case the transaction is not restored.
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(
                ImageDialogFragment.newInstance(),
                ImageDialogFragment.TAG
            )
            ?.commitAllowingStateLoss()
    }

    private fun showSnackbar(message: String?) {
        // The snackbar is anchored to the container view of this fragment's layout.
        Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.container), message!!, Snackbar.LENGTH_LONG).show()
    }
}
