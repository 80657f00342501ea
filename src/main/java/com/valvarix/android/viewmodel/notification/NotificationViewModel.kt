/*
 * Streams the notification query into LiveData for a screen to observe. loadNotifications attaches
 * a snapshot listener. Each snapshot is mapped into NotificationModel objects that carry their
 * document ids. The list is then published together with the loading flag and an empty-list flag.
 */
package com.valvarix.android.viewmodel.notification

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.user.NotificationModel

class NotificationViewModel : ViewModel() {
    var notifications: MutableLiveData<List<NotificationModel>> = MutableLiveData()
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()
    var showEmptyView: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * If getNotifications returns null, no listener is attached and none of the three LiveData
     * values is posted.
     */
    fun loadNotifications() {
        val notificationRef = FireStoreApiImplementation.getNotifications()
        notificationRef?.addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
            ) {
                // On a listener error the callback returns before posting, so observers keep the
                // last list and isLoading is not cleared.
                if (e != null) {
                    return
                }

                val list: MutableList<NotificationModel> = ArrayList<NotificationModel>()
                // The loop rebuilds the whole list on each snapshot. Documents that fail to map
                // are skipped: a snapshot of 3 documents with one malformed posts a list of 2.
                for (doc: QueryDocumentSnapshot in snapshot!!) {
                    try {
                        val notification: NotificationModel = doc.toObject(NotificationModel::class.java)
                        val docId = doc.getId()
                        list.add(notification.withId(docId))
                    } catch (ignored: RuntimeException) {}
                }
                isLoading.postValue(false)
                // The empty flag comes from the mapped list, so a snapshot whose documents all
                // fail to map still shows the empty view.
                showEmptyView.postValue(list.isEmpty())
                notifications.postValue(list)
            }
        })
    }
}
