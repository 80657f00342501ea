/*
 * Backs a text-only comment screen. readUserData loads the cached author into userModel,
 * validateComment sets isActionButtonEnabled directly from the trimmed length, and createComment
 * writes the comment only while that flag is true. Progress and the result are reported through
 * shouldShowProgressbar and createCommentSuccess.
 */
package com.valvarix.android.viewmodel.comment

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.firestore.DocumentReference
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.comment.InputCommentActivity

class InputCommentViewModel: ViewModel() {

    var comment: MutableLiveData<String> = MutableLiveData()
    var isActionButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()
    var shouldShowProgressbar: MutableLiveData<Boolean> = MutableLiveData()
    var createCommentSuccess: MutableLiveData<Boolean> = MutableLiveData()
    var commentValidateStatus: MutableLiveData<Int> = MutableLiveData()
    var userModel: MutableLiveData<UserModel> = MutableLiveData()

    fun readUserData() {
        val userModel = CacheManager2.loadCache(UserModel::class.java)
        // postValue applies the user later, so createComment must not run until userModel has been
        // set.
        this.userModel.postValue(userModel)
    }

    private fun isValid(): Boolean {
        // A null flag, meaning no validation has run yet, blocks submission.
        return isActionButtonEnabled.value ?: false
    }

    fun validateComment(text: String?) {
        comment.value = text.toString()
        // Trimmed length decides the state, so "  a " counts as 1 and whitespace-only text
        // disables the button.
        when (comment.value?.trim()?.length) {
            in -1..0  -> { isActionButtonEnabled.value = false; commentValidateStatus.value = EditTextValidationStatus.DEFAULT_0 }
            in 1..InputCommentActivity.MAX_OF_COMMENT -> { isActionButtonEnabled.value = true; commentValidateStatus.value = EditTextValidationStatus.WITHIN_RANGE }
            else -> { isActionButtonEnabled.value = false; commentValidateStatus.value = EditTextValidationStatus.OVER_RANGE }
        }
    }

    /**
     * Public entry point; the private overload below with a Comment argument does the actual
     * write.
     */
    fun createComment(path: String, postDocId: String, toUid: String) {
        if (isValid()) {
            shouldShowProgressbar.value = true
            createComment(path, postDocId, getCommentModel(toUid))
        } else {
            isActionButtonEnabled.value = false
        }
    }

    private fun getCommentModel(toUid: String): Comment {
        val comment = Comment()
        comment.message = this.comment.value
        comment.timestamp = (System.currentTimeMillis()/1000).toDouble()
        // The author comes from userModel, so it is null if readUserData has not yet delivered a
        // value.
        comment.user = this.userModel.value
        comment.toUid = toUid
        return comment
    }

    private fun createComment(path: String, postDocId: String, commentModel: Comment) {
        // The success and failure listeners both clear the progress bar and report the outcome
        // through createCommentSuccess.
        FireStoreApiImplementation.createComment(path, postDocId, commentModel)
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

}
