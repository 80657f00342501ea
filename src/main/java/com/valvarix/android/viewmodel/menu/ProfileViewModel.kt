/*
 * Backs a profile screen by loading one user's model, working out whether the viewer owns it, and
 * keeping like counts and a post list in LiveData. readUserModel must run first, because ownership
 * is computed from the userId it sets. The three post readers share one Firestore listener slot,
 * and each maps its snapshots into the same posts, isLoading and showEmptyView fields. likeUser
 * changes local like state at once and then writes it to Firestore. onCleared removes whichever
 * listener is still live.
 */
package com.valvarix.android.viewmodel.menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.user.UserModel

class ProfileViewModel : ViewModel() {
    var userId = MutableLiveData<String>()
    var userModel = MutableLiveData<UserModel>()
    var isOwner  = MutableLiveData<Boolean>()

    var selectedTabPosition = MutableLiveData<Int>()

    var posts = MutableLiveData<List<PostModel>>()
    var isLoading = MutableLiveData<Boolean>()
    var showEmptyView = MutableLiveData<Boolean>()

    var isLikedUser = MutableLiveData<Boolean>()
    var numOfLikedUser = MutableLiveData<Int>()

    var isLikeMeButtonVisible = MutableLiveData<Boolean>()

    var postsRegister: ListenerRegistration? = null

    fun readUserModel(uid:String) {
        // An empty uid is ignored and leaves every field unchanged.
        if(!uid.isEmpty()){
            userId.value = uid
            isOwner.value = checkIsOwner()
            // Hides the like-me button on one's own profile.
            isLikeMeButtonVisible.value = isOwner.value?.not()
            FireStoreApiImplementation.getUserById(uid)
                .addOnCompleteListener {
                    if (it.isSuccessful && it.result != null) {
                        // The document is mapped to UserModel and tagged with its id. For a
                        // missing document, toObject returns null, so userModel becomes null.
                        userModel.value = it.result?.toObject(UserModel::class.java)?.withId(it.result?.id?:throw NullPointerException())
                        // A signed-out viewer is checked with an empty id.
                        isLikedUser.value = userModel.value?.isLikedByUser(FirebaseAuth.getInstance().currentUser?.uid?:"")
                        numOfLikedUser.value = userModel.value?.totalLikes
                    }
                }
        }
    }

    private fun checkIsOwner():Boolean{
        // Both sides are strings, so a signed-out viewer never matches a uid that readUserModel
        // has set.
        return FirebaseAuth.getInstance().currentUser?.uid == userId.value
    }

    fun readFBStoreUserPostsById(userId:String) {
        if(!userId.isEmpty()){
            // Each call replaces the live listener of the three post readers, which share posts,
            // isLoading and showEmptyView, so only the latest reader's snapshots get shown.
            postsRegister?.remove()
            postsRegister = FireStorePostApiImpl.getPostsByUserId(userId).addSnapshotListener { snapshot, e ->
                if(e != null){
                    // A listener error drops that snapshot, so the previous list stays shown.
                    return@addSnapshotListener
                }
                val postList = mutableListOf<PostModel>()
                for(document in snapshot?:throw NullPointerException()){
                    // Documents that fail to map are skipped. This means showEmptyView can be true
                    // even when the query returned documents.
                    try {
                        val post = document.toObject(PostModel::class.java).withId(document.id)
                        postList.add(post)
                    }catch (runtime:RuntimeException){ }
                }
                // postValue delivers these three updates to the main thread, not at once.
                isLoading.postValue(false)
                showEmptyView.postValue(postList.isEmpty())
                posts.postValue(postList)
            }
        }
    }

    /**
     * Runs only for a signed-in user; getLikes takes no user id, so this list does not depend on
     * userId.
     */
    fun readFBStoreLikedPostsById() {
        if(FirebaseAuth.getInstance().currentUser != null){
            postsRegister?.remove()
            postsRegister = FireStoreApiImplementation.getLikes().addSnapshotListener { snapshot, e ->
                if(e != null){
                    return@addSnapshotListener
                }
                val postList = mutableListOf<PostModel>()
                for(document in snapshot?:throw NullPointerException()){
                    try {
                        val post = document.toObject(PostModel::class.java).withId(document.id)
                        postList.add(post)
                    }catch (runtime:RuntimeException){ }
                }
                isLoading.postValue(false)
                showEmptyView.postValue(postList.isEmpty())
                posts.postValue(postList)
            }
        }
    }

    /**
     * Same flow as the liked reader, but fed by getBookmarks.
     */
    fun readFBStoreBookmarkedPostsById() {
        if(FirebaseAuth.getInstance().currentUser != null){
            postsRegister?.remove()
            postsRegister = FireStoreApiImplementation.getBookmarks().addSnapshotListener { snapshot, e ->
                if(e != null){
                    return@addSnapshotListener
                }
                val postList = mutableListOf<PostModel>()
                for(document in snapshot?:throw NullPointerException()){
                    try {
                        val post = document.toObject(PostModel::class.java).withId(document.id)
                        postList.add(post)
                    }catch (runtime:RuntimeException){ }
                }
                isLoading.postValue(false)
                showEmptyView.postValue(postList.isEmpty())
                posts.postValue(postList)
            }
        }
    }

    /**
     * If totalLikes is 5 and the viewer has not liked yet, it becomes 6, likedBy[uid] becomes true
     * and isLikedUser flips to true before the write. With no loaded userModel the counts become
     * null, but isLikedUser still flips.
     */
    fun likeUser(myModel:UserModel) {
        val uid = myModel.id?:""
        val modificationModel = userModel.value
        val isLike = isLikedUser.value?:false
        if(isLike){
            modificationModel?.totalLikes = modificationModel?.totalLikes?.minus(1)
        }else{
            modificationModel?.totalLikes = modificationModel?.totalLikes?.plus(1)
        }
        modificationModel?.likedBy?.put(uid,!isLike)
        numOfLikedUser.value = modificationModel?.totalLikes
        isLikedUser.value = !isLike
        updateLikedMe(!isLike,myModel)
    }

    fun updateLikedMe(isLike:Boolean,myModel: UserModel){
        // Both callbacks are empty, so local state stays as likeUser set it whatever the write's
        // outcome.
        if(FirebaseAuth.getInstance().currentUser != null && userModel.value != null){
            FireStoreApiImplementation.updateLikeUserToUser(myModel,userModel.value?:throw NullPointerException(),isLike)
                    .addOnSuccessListener {

                    }
                    .addOnFailureListener {

                    }
        }
    }

    override fun onCleared() {
        // Stops the one live post listener so snapshots no longer reach this cleared ViewModel.
        postsRegister?.remove()
    }
}
