/*
 * Keeps a live list of the users who liked the user in userId by listening to a Firestore query,
 * and exposes loading, emptiness and the list as LiveData. userId must be set before
 * loadLikedMeUsers, or the call does nothing. The one registration is removed in onCleared, so
 * events stop once the ViewModel is cleared.
 */
package com.valvarix.android.viewmodel.menu.likedme

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.user.UserModel

class LikedMeUsersViewModel : ViewModel() {
    var likedMeUsers: MutableLiveData<MutableList<UserModel>> = MutableLiveData()
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()
    var showEmptyView: MutableLiveData<Boolean> = MutableLiveData()
    var userId: MutableLiveData<String> = MutableLiveData()
    var likedMeUsersRegister: ListenerRegistration? = null

    fun loadLikedMeUsers() {
        userId.value?.let {
            // The listener fires on every change, and each event rebuilds the whole list. A new
            // load replaces the previous listener.
            likedMeUsersRegister?.remove()
            likedMeUsersRegister = FireStoreApiImplementation.getLikedUsers(it).addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(documentSnapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // On an error the list and the loading flag keep their previous values.
                    if (e != null) return
                    var users: MutableList<UserModel> = mutableListOf()
                    for (doc in documentSnapshots!!) {
                        // A document that cannot be mapped to UserModel is skipped, so the list
                        // can be shorter than the snapshot.
                        try {
                            var userModel = doc.toObject(UserModel::class.java)
                            userModel = userModel.withId(doc.id)
                            users.add(userModel)
                        } catch (e: RuntimeException) {
                        }
                    }
                    isLoading.postValue(false)
                    // An empty result, including one where every document was skipped, shows the
                    // empty view.
                    showEmptyView.postValue(users.isEmpty())
                    likedMeUsers.postValue(users)
                }
            })
        }
    }

    override fun onCleared() {
        likedMeUsersRegister?.remove()
    }
}
