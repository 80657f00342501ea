/*
 * Loads a paged list of posts from Firestore for the current filter, sort field and tip ID, and
 * publishes it through LiveData to a refreshing screen. readPosts is the entry point. An empty
 * list or an initial refresh runs readPostWithEmpty, which replaces the list with the first page
 * and records that page's first and last snapshots. An older-page refresh runs
 * readPostWithMoreOld, which appends the page after the stored last snapshot. Both loaders drop
 * posts whose author is in UserUtils.getBlackListUsers().users, skip documents that fail to map,
 * and set isRefreshingDone on success or failure.
 */
package com.valvarix.android.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.user.UserUtils
import com.valvarix.android.viewmodel.BaseViewModel
import com.valvarix.android.util.fragment.BaseRefreshContentFragment

class TagsFilterPostsViewModel : BaseViewModel() {

    var currentFilter = MutableLiveData<Int>()
    var postModels = MutableLiveData<MutableList<PostModel>>()
    /**
     * Paging cursor that readPostWithMoreOld passes to getPostWithMoreOld; both loaders update it.
     */
    var lastPostDocSnap = MutableLiveData<DocumentSnapshot>()
    var firstPostDocSnap = MutableLiveData<DocumentSnapshot>()
    var isRefreshingDone = MutableLiveData<Boolean>()
    /**
     * Starts as "viewCount" and is passed as the sort argument of both queries.
     */
    var orderBy = MutableLiveData<String>().apply {
        value = "viewCount"
    }
    var tipID = MutableLiveData<String>()
    var title = MutableLiveData<String>()

    private fun readPostWithMoreOld(lastDocSnapshot: DocumentSnapshot?) {
        FireStorePostApiImpl.getPostWithMoreOld(
            lastDocSnapshot,
            currentFilter.value,
            orderBy.value,
            tipID.value
        ).get()
            .addOnSuccessListener { documentSnapshots ->
                val postList = ArrayList<PostModel>()
                for (snapshot in documentSnapshots.documents) {
                    try {
                        // If toObject returns null, the !! throws a NullPointerException, which is
                        // a RuntimeException, so the catch below skips that document.
                        val postModel = snapshot.toObject(PostModel::class.java)
                            ?.withId(snapshot.id)!!


                        if (!UserUtils.getBlackListUsers().users!!.contains(postModel.user?.id)) {
                            postList.add(postModel)
                        }
                    } catch (ex: RuntimeException) {
                    }
                }

                // The cursor moves to the last fetched document even when that one, or the whole
                // page, was filtered out, so no page is fetched again.
                if (documentSnapshots.documents.isNotEmpty()) {
                    val newLastPostDocSnap = documentSnapshots.documents[documentSnapshots.size() - 1]
                    lastPostDocSnap.value= newLastPostDocSnap
                }

                (postModels.value)?.apply {
                    // If postModels.value is null, this block is skipped and the fetched posts are
                    // dropped, though the cursor has already moved.
                    if (this.isNotEmpty() &&

                        this.last().id.isNullOrEmpty()
                    ) {
                        //delete empty  PostModel object to add More Old Post
                        removeAt(lastIndex)
                    }
                    //to add new post to current item
                    addAll(postList)
                }
                //refresh data
                postModels.postValue(postModels.value)
                // postValue delivers later on the main thread, so observers of isRefreshingDone
                // can run before postModels changes.
                isRefreshingDone.value = true
            }.addOnFailureListener {
                isRefreshingDone.value = true
            }
    }

    fun readPostWithEmpty() {
        FireStorePostApiImpl.getPostWithEmpty(currentFilter.value,orderBy.value, tipID.value).get()
            .addOnSuccessListener { documentSnapshots ->
                val postList = ArrayList<PostModel>()
                for (snapshot in documentSnapshots) {
                    try {

                        // A mapping failure throws and is caught below, so that document is
                        // skipped.
                        val postModel = snapshot.toObject(PostModel::class.java)
                            .withId(snapshot.id)
                        if (!UserUtils.getBlackListUsers().users!!.contains(postModel.user?.id)) {
                            postList.add(postModel)
                        }
                    } catch (ex: RuntimeException) {
                    }
                }

                // The cursors move only when at least one post survives the filter. If every post
                // on the page is filtered out, the old cursors are kept.
                if (postList.isNotEmpty()) {
                    val newFirstPostDocSnap = documentSnapshots.documents[0]
                    val newLastPostDocSnap = documentSnapshots.documents[documentSnapshots.size() - 1]

                    firstPostDocSnap.value=newFirstPostDocSnap
                    lastPostDocSnap.value = newLastPostDocSnap
                }
                // Replaces the whole list, even with an empty one.
                postModels.postValue(postList)
                isRefreshingDone.value = true
            }.addOnFailureListener {
                isRefreshingDone.value = true
            }
    }

    fun readPosts(refreshType: Int) {
        // A null or empty list always loads the first page, whatever refreshType is.
        if (postModels.value.isNullOrEmpty()) {
            readPostWithEmpty()
            return
        }
        // Refresh types other than these two do nothing.
        when (refreshType) {
            BaseRefreshContentFragment.REFRESH_TYPE_INITIAL ->{
                (postModels.value)?.clear()
                readPostWithEmpty()
            }
            BaseRefreshContentFragment.REFRESH_TYPE_OLDER -> {
                readPostWithMoreOld(lastPostDocSnap.value)
            }
        }
    }
}
