/*
 * Holds a profile-edit form's state as LiveData and writes edits to Firestore through
 * FireStoreApiImplementation, but only while a user is signed in. Name and description go out as
 * two separate writes, and each one updates its own LiveData on its own. Image upload is a
 * two-step chain: each picked image is uploaded under a per-user path, and a successful upload's
 * download URI is then written as the profile image and published in userImageUrl.
 */
package com.valvarix.android.viewmodel.menu

import android.content.ContentResolver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.esafirm.imagepicker.model.Image
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.model.firestore.FireStoreApiImplementation

class MenuEditProfileViewModel : ViewModel(){

    /**
     * Null here and in the next two fields means the last Firestore write for that value failed.
     */
    var username  = MutableLiveData<String>()
    var userDescription = MutableLiveData<String>()
    var userImageUrl  = MutableLiveData<String>()

    var images = MutableLiveData<List<Image>>()
    var uploadImageSuccess = MutableLiveData<Boolean>()

    fun updateFBStoreUserName(name:String,description:String?){
        val mAuth = FirebaseAuth.getInstance()
        if(mAuth.currentUser != null){
            FireStoreApiImplementation.updateUserUsername(name)
                .addOnSuccessListener{
                    username.value = name
                }
                .addOnFailureListener{
                    username.value = null
                }
            // A null description is saved as an empty string, but on success the original,
            // possibly null, value is the one published.
            FireStoreApiImplementation.updateUserUserDescription(description ?: "")
                .addOnSuccessListener {
                    userDescription.value = description
                }
                .addOnFailureListener {
                    userDescription.value = null
                }
        }
    }

    fun uploadImages(contentResolver:ContentResolver,images: List<Image>?,desWidth:Int,desHeight:Int) {
        // A null list does nothing. Each image uploads and completes on its own, so with several
        // images the last successful one to finish decides userImageUrl. With no signed-in user,
        // building the path throws NullPointerException before the upload starts.
        images?.forEach { it ->
            FireStoreApiImplementation.uploadImage(contentResolver,it,desWidth,desHeight,
                    path = "images/${FirebaseAuth.getInstance().currentUser?.uid?:throw NullPointerException()}/")
                    .addOnCompleteListener { it ->
                        if(it.isSuccessful){
                            val downloadUri = it.result
                            updateFBStoreUserImage(downloadUri.toString())
                        }else{
                            // Only upload failures touch this flag; a failed profile write shows
                            // up as null in userImageUrl instead.
                            uploadImageSuccess.value = false
                        }
                    }
        }
    }

    /**
     * Does nothing if the user signed out between the upload and this call.
     */
    private fun updateFBStoreUserImage(imageUrl:String){
        val mAuth = FirebaseAuth.getInstance()
        if(mAuth.currentUser != null){
            FireStoreApiImplementation.updateUserProfileImage(imageUrl)
                .addOnSuccessListener{
                    userImageUrl.value = imageUrl
                }
                .addOnFailureListener{
                    userImageUrl.value = null
                }
        }
    }
}
