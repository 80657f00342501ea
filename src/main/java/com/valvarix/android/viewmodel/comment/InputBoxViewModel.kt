/*
 * Backs a comment input box in which a comment can carry text, images or both. validateComment and
 * validateImage each set their own validity flag and then recompute isActionButtonEnabled from the
 * two. createCommentAction proceeds only when that flag is true: if images are selected, it
 * uploads them all before writing the comment, and otherwise it writes the comment at once.
 * Progress and the result are reported through shouldShowProgressbar and createCommentSuccess.
 */
package com.valvarix.android.viewmodel.comment

import android.content.ContentResolver
import android.net.Uri
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.esafirm.imagepicker.model.Image
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.widget.inputbox.InputBoxView
import com.valvarix.android.viewmodel.BaseViewModel

open class InputBoxViewModel: BaseViewModel() {

    var comment: MutableLiveData<String> = MutableLiveData()
    var isActionButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()
    var shouldShowProgressbar: MutableLiveData<Boolean> = MutableLiveData()
    var createCommentSuccess: MutableLiveData<Boolean> = MutableLiveData()
    var commentValidateStatus: MutableLiveData<Int> = MutableLiveData()
    var images: MutableLiveData<List<Image>> = MutableLiveData()
    var toUserName: MutableLiveData<String> = MutableLiveData()
    var toUserId: MutableLiveData<String> = MutableLiveData()
    var isCommentValid: MutableLiveData<Boolean> = MutableLiveData()
    var isImageValid: MutableLiveData<Boolean> = MutableLiveData()
    val shouldScrollToReview = MutableLiveData<Boolean>()

    /**
     * The button flag doubles as the submit gate; if no validation has run yet, the null value
     * counts as invalid.
     */
    private fun isValid(): Boolean {
        return isActionButtonEnabled.value ?: false
    }

    fun validateComment(text: String?) {
        comment.value = text.toString()
        // Length is measured after trimming, so "  hi " gives 2 (WITHIN_RANGE) and whitespace-only
        // text gives 0 (DEFAULT_0).
        when (comment.value?.trim()?.length) {
            in -1..0  -> {
                isCommentValid.value = false;
                commentValidateStatus.value = EditTextValidationStatus.DEFAULT_0
            }
            in 1..InputBoxView.MAX_OF_COMMENT -> {
                isCommentValid.value = true;
                commentValidateStatus.value = EditTextValidationStatus.WITHIN_RANGE
            }
            else -> {
                isCommentValid.value = false;
                commentValidateStatus.value = EditTextValidationStatus.OVER_RANGE
            }
        }
        // Recompute the combined flag so that images selected earlier can still enable the button.
        validateImageAndComment()
    }

    fun validateImage() {
        // A null list (nothing picked yet) and an empty list both count as no image.
        isImageValid.value = !(images.value.isNullOrEmpty())
        validateImageAndComment()
    }

    private fun validateImageAndComment() {
        // Either source is enough: empty text with two images enables the button, and so does
        // valid text with no images.
        isActionButtonEnabled.value = (isCommentValid.value?.compareTo(true) == 0) || isImageValid.value == true
    }

    fun createCommentAction(contentResolver: ContentResolver, path: String, docId: String, desWidth: Int, desHeight: Int) {
        if (isValid()) {
            shouldShowProgressbar.value = true
            // The scroll request is raised before any network work starts, so the view can react
            // while the upload is still running.
            shouldScrollToReview.value = true
            val commentModel = getCommentModel()
            if(images.value != null && images.value!!.isNotEmpty()) {
                uploadImages(contentResolver, commentModel, images.value, path, docId, desWidth, desHeight)
            } else {
                createComment(path, docId, commentModel)
            }
        } else {
            // Re-assert the disabled state when a submit arrives without passing validation.
            isActionButtonEnabled.value = false
        }
    }

    private fun getCommentModel(): Comment {
        // The author is read from the cache at submit time, not when the view model is created.
        val user = CacheManager2.loadCache(UserModel::class.java)
        val comment = Comment()
        comment.message = this.comment.value
        // Stored as whole seconds in a Double, so 12_345 ms becomes 12.0.
        comment.timestamp = (System.currentTimeMillis() / 1000).toDouble()
        comment.user = user
        comment.toUid = toUserId.value
        // Starts empty and is replaced only after every image upload has succeeded.
        comment.medias = listOf()
        return comment
    }

    /**
     * Starts one upload per image without waiting, so all uploads run at once. The listeners share
     * count and medias, so media order follows completion order rather than selection order.
     * Building the path throws if no user is signed in.
     */
    private fun uploadImages(contentResolver: ContentResolver, commentModel: Comment, imgs: List<Image>?, path: String, docId: String, desWidth: Int, desHeight: Int) {
        var count = 0
        var medias = ArrayList<Media>()
        imgs?.forEach {
            FireStoreApiImplementation.uploadImage(
                contentResolver = contentResolver,
                image = it,
                desWidth = desWidth,
                desHeight = desHeight,
                path = "images/${FirebaseAuth.getInstance().currentUser?.uid ?: throw NullPointerException()}/"
            ).addOnCompleteListener(object: OnCompleteListener<Uri> {
                override fun onComplete(task: Task<Uri>) {
                    if(task.isSuccessful) {
                        count++
                        val media = Media(1, task.result.toString())
                        medias.add(media)
                        // Create the comment once every image has been uploaded
                        if(count == imgs.size) {
                            commentModel.medias = medias
                            createComment(path, docId, commentModel)
                        }
                    } else {
                        // Each failed upload reports failure on its own, so several failures set
                        // the same result more than once.
                        shouldShowProgressbar.value = false
                        createCommentSuccess.value = false
                    }
                }
            })
        }
    }

    private fun createComment(path: String, docId: String, commentModel: Comment) {
        // Both outcomes hide the progress bar, so the view always leaves its loading state.
        FireStoreApiImplementation.createComment(path, docId, commentModel)
            .addOnSuccessListener { documentReference: DocumentReference? ->
                shouldShowProgressbar.value = false
                createCommentSuccess.value = true
            }
            .addOnFailureListener { e: Exception ->
                Log.w("CreateComment", "Error adding document", e)
                shouldShowProgressbar.value = false
                createCommentSuccess.value = false
            }
    }

    fun updateAllLocalImage(localImages: List<Image>) {
        // postValue may be called from any thread, but it applies the value later. A validateImage
        // call made straight after it can still see the old list.
        images.postValue(localImages)
    }
}
