/*
 * Backs a post detail screen. readPostModel fetches the post named by postId and publishes it and
 * whether the signed-in user is its author. It then attaches a live comments listener. The other
 * methods act on the current postModel and the inherited userModel values: likes, bookmarks, view
 * counts, expiry and deletion. postId must hold a value before readPostModel is called. Success or
 * failure comes back only through isNotFound, isChangePostExpiredFailed and the published
 * LiveData.
 */
package com.valvarix.android.viewmodel.postdetail

import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchClient
import com.valvarix.android.model.elasticsearch.ElasticModifyPostResult
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.viewmodel.comment.InputBoxViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostDetailViewModel : InputBoxViewModel() {
    var postId: MutableLiveData<String> = MutableLiveData()
    var postModel: MutableLiveData<PostModel> = MutableLiveData()
    var comments: MutableLiveData<List<Comment>> = MutableLiveData()
    /**
     * Filled from the local cache by readCategories, independent of the post fetch.
     */
    var categories: MutableLiveData<CloudCategories> = MutableLiveData()

    var isBookmarked: MutableLiveData<Boolean> = MutableLiveData()
    var isAdmin: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true when the post document is missing or the read fails. Nothing here sets it back
     * to false.
     */
    var isNotFound: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true only when expirePost fails. Nothing here resets it.
     */
    var isChangePostExpiredFailed: MutableLiveData<Boolean> = MutableLiveData()

    fun readCategories() {
        // loadCache can return null, and that null is posted as is.
        val model: CloudCategories? = CacheManager2.loadCache(CloudCategories::class.java)
        categories.postValue(model)
    }

    fun readPostModel() {
        // Categories are posted from the cache before the network read, so they do not wait on the
        // post.
        readCategories()

        // The !! throws if postId has not been set before this call.
        FireStorePostApiImpl.getPostById(postId.value!!)
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(doc: DocumentSnapshot?) {
                    // A missing document maps to null and counts as not found, as a failed read
                    // does.
                    var model: PostModel? = doc!!.toObject(PostModel::class.java)
                    if (model != null) {
                        val docId = doc.getId()
                        model = model.withId(docId)
                    }
                    if (model != null) {
                        // Copies the author id from the nested user into userId. It becomes null
                        // when the post has no user.
                        model.userId = model.user?.id
                        postModel.postValue(model)
                        // Compares the post author's id with the signed-in user's uid and posts
                        // the result.
                        isAdmin.postValue(
                            model.user?.id.equals(FirebaseAuth.getInstance().currentUser?.uid)
                        )

                        // Comments are listened to only after the post is found, so a missing post
                        // never attaches a comments listener.
                        readComments()
                    } else {
                        isNotFound.value = true
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(it: java.lang.Exception) {
                    isNotFound.value = true
                }
            })
    }

    /**
     * Does nothing when postId has no value.
     */
    fun readComments() {
        val postId = postId.value
        if (postId != null) {

            FireStorePostApiImpl.getPostComments(postId)
                .addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(
                        snapshot: QuerySnapshot?,
                        e: FirebaseFirestoreException?
                    ) {
                        // On an error no list is posted, so the previously shown comments stay.
                        if (e != null) {
                            return
                        }

                        val list: MutableList<Comment> = ArrayList<Comment>()
                        // Each snapshot replaces the whole list, so changes appear through this
                        // listener rather than by editing a local copy. Comments that fail to map
                        // are dropped.
                        for (doc: QueryDocumentSnapshot in snapshot!!) {
                            try {
                                val cmt: Comment = doc.toObject(Comment::class.java)
                                val docId = doc.getId()
                                list.add(cmt.withId(docId))
                            } catch (ignored: java.lang.RuntimeException) {
                            }
                        }
                        this@PostDetailViewModel.comments.postValue(list)
                    }
                })
        }
    }

    /**
     * No-op when postId is unset. The result of the delete is not observed here.
     */
    fun deleteComment(commentDocId: String) {
        val postId = postId.value
        if (postId != null) {
            FireStorePostApiImpl.deletePostComment(postId, commentDocId)
        }
    }

    /**
     * Runs only when a user is signed in and both userModel and postModel hold values; otherwise
     * it silently does nothing. The success and failure listeners are empty, and the local
     * postModel is not changed.
     */
    fun updateLikePostFB(isLike: Boolean) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            val userModel: UserModel? = userModel.value
            if (userModel != null) {
                val postModel: PostModel? = postModel.value
                if (postModel != null) {
                    FireStoreApiImplementation.updateLikePostFB(userModel, postModel, isLike)
                        .addOnSuccessListener(object : OnSuccessListener<Void?> {
                            override fun onSuccess(ignored: Void?) {
                            }
                        })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(ignored: java.lang.Exception) {
                            }
                        })
                }
            }
        }
    }

    /**
     * Same guards as updateLikePostFB. The parameter shadows the isBookmarked field, which this
     * method leaves unchanged.
     */
    fun updateBookmarkPostFB(isBookmarked: Boolean) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            val userModel: UserModel? = userModel.value
            if (userModel != null) {
                val postModel: PostModel? = postModel.value
                if (postModel != null) {
                    FireStoreApiImplementation.updateBookmarkPostFB(userModel, postModel, isBookmarked)
                        .addOnSuccessListener(object : OnSuccessListener<Void?> {
                            override fun onSuccess(ignored: Void?) {
                            }
                        })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(ignored: java.lang.Exception) {
                            }
                        })
                }
            }
        }
    }

    /**
     * No-op until a post has been loaded into postModel.
     */
    fun updatePostViewCount() {
        val postModel: PostModel? = postModel.value
        if (postModel != null) {
            FireStorePostApiImpl.updatePostViewCount(postModel)
        }
    }

    /**
     * The Firestore post is deleted first. Only on success is it removed from the user's records
     * and the search index, so a failed delete leaves both untouched.
     */
    fun deletePost(userId: String, docId: String) {
        FireStorePostApiImpl.deletePost(docId).addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?) {
                FireStoreApiImplementation.deletePostFromUser(userId, docId)
                deletePostToElasticSearch(docId)
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: java.lang.Exception) {
            }
        })
    }

    /**
     * The search-index delete runs asynchronously through Retrofit's enqueue, and both its
     * response and failure are ignored.
     */
    private fun deletePostToElasticSearch(postId: String) {
        ElasticSearchClient.getInstance()
            .deletePost(postId)
            .enqueue(object : Callback<ElasticModifyPostResult?> {
                override fun onResponse(
                    call: Call<ElasticModifyPostResult?>,
                    response: Response<ElasticModifyPostResult?>
                ) {}

                override fun onFailure(call: Call<ElasticModifyPostResult?>, t: Throwable) {}
            })
    }

    /**
     * Only failure is reported, through isChangePostExpiredFailed. The local postModel is not
     * updated here; updatePostModelIsExpiredById does that separately.
     */
    fun expirePost(docId: String, isExpired: Boolean) {
        FireStorePostApiImpl.expirePost(docId, isExpired)
            .addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(it: java.lang.Exception) {
                    isChangePostExpiredFailed.postValue(true)
                }
            })
    }

    /**
     * Mutates the held PostModel in place without posting it, so observers of postModel are not
     * notified of the change.
     */
    fun updatePostModelIsExpiredById(isExpired: Boolean) {
        val postModel: PostModel? = postModel.value
        if (postModel != null) {
            postModel.isExpired = isExpired
        }
    }
}
