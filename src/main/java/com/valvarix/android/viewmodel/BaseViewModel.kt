package com.valvarix.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.iid.FirebaseInstanceId
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2

/**
 *
 * Base ViewModel holding the authenticated user's data.
 */

open class BaseViewModel : ViewModel() {

    var isAuthenticated: MutableLiveData<Boolean> = MutableLiveData()

    var userModel: MutableLiveData<UserModel> = MutableLiveData()

    var userBookmarks: MutableLiveData<List<PostModel>> = MutableLiveData()

    var isLoggedOut: MutableLiveData<Boolean> = MutableLiveData()

    var bookmarksRegister: ListenerRegistration? = null



    /**
     *
     * Read user data from cache
     *
     */

    fun readUserData() {
        // Imposto i dati dell'utente utilizzando la Cache
        val user = CacheManager2.loadCache(UserModel::class.java)
        // postValue is delivered later, but the setValue below is immediate and needs the main
        // thread. Observers may therefore see isAuthenticated before userModel.
        userModel.postValue(user)

        val auth = FirebaseAuth.getInstance()

        // Both a Firebase session and a cached user are required.
        isAuthenticated.setValue(auth.currentUser != null && user != null)
    }

    fun readFBStoreUser(){
        val auth = FirebaseAuth.getInstance()

        // Read user from server
        if (auth.currentUser != null) {
            val task = FireStoreApiImplementation.getUser()
            task.addOnCompleteListener {
                var user: UserModel?
                if (!it.isSuccessful || it.result == null) {
                    isAuthenticated.setValue(false)
                    return@addOnCompleteListener
                } else {
                    // toObject can return null, which is handled below as not authenticated.
                    user = it.result?.toObject(UserModel::class.java)?.withId(it.result!!.id)
                }

                if (user != null) {
                    val userProvider =
                            auth.currentUser?.providerData?.last()?.providerId
                    user.providerId = userProvider
                    // The user is saved to the cache before the token refresh starts, because
                    // updateUserDataCache reloads that cached copy to store the token.
                    userModel.value = user
                    saveUserData(user)
                    sendRegistrationToServer()
                    isAuthenticated.value = true
                    getUserAllData()

                } else {
                    isAuthenticated.setValue(false)
                }
            }
        } else {
            isAuthenticated.value = false
        }
    }

    private fun saveUserData(user: UserModel) {
        CacheManager2.saveCache(user)
    }

    /**
     *
     * Read all user DATA from the server
     *
     */
    private fun getUserAllData() {

        val auth = FirebaseAuth.getInstance()

        if(auth.currentUser != null){
            // The snapshot listener stays registered until the next read replaces it and re-posts
            // the whole list on every change. On an error the previous bookmarks are kept.
            bookmarksRegister?.remove()
            bookmarksRegister = FireStoreApiImplementation.getBookmarks().addSnapshotListener { querySnapshot, firebaseFirestoreException ->
                if (firebaseFirestoreException != null) {
                    return@addSnapshotListener
                } else {
                    val lista = ArrayList<PostModel>()
                    for (document in querySnapshot!!) {
                        var postModel : PostModel
                        // Documents that cannot be mapped are dropped, so the list can be shorter
                        // than the snapshot.
                        try {
                            postModel = document.toObject(PostModel::class.java).withId(document.id)
                            lista.add(postModel)
                        } catch (e: RuntimeException) {
                            // Skip documents that can't be mapped to a PostModel
                        }
                    }
                    userBookmarks.postValue(lista)
                }
            }
        }
    }

    /**
     *
     * Refresh user data
     *  1. Salva nel cloud l'etichetta del dispositivo
     *  2. Salva localmente l'etichetta del dispositivo
     *
     */

    private fun sendRegistrationToServer() {
        // Get device deviceToken
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener { instanceIdResult ->
            // Get the new device token for this device
            val newDeviceToken = instanceIdResult.token
            updateUserDataWithNewFCMToken(newDeviceToken)
        }

    }

    private fun updateUserDataWithNewFCMToken(newToken: String) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            val task = FireStoreApiImplementation.updateUserFCMToken(newToken)
            // The local cache is updated only after the server write succeeds. If no user is
            // cached, the token is not kept locally.
            task?.addOnSuccessListener { updateUserDataCache(newToken) }
        }
    }

    /**
     *
     * Refresh also user data saved android
     *
     */
    private fun updateUserDataCache(newToken: String) {
        val userModel = CacheManager2.loadCache(UserModel::class.java)
        if (userModel != null) {
            userModel.fcmToken = newToken
            CacheManager2.saveCache(userModel)
        }
    }


   /**
    * Returns null while bookmarks have not loaded yet, which is different from false.
    */
   fun checkPostIsBookmarked(postModelDocId : String) : Boolean? =
        userBookmarks.value?.any { it.id == postModelDocId}

    override fun onCleared() {
        bookmarksRegister?.remove()
    }
}
