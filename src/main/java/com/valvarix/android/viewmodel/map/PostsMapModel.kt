/*
 * Loads recent posts from Firestore and prepares them for a clustered map. readPosts publishes the
 * cached categories and queries posts for currentSelectedFilter from a 90-day timestamp. It keeps
 * only posts whose category index appears in the cached list, posts that list to posts, and
 * removes its listener after the first callback. filterPostMarkersCluster rebuilds the
 * ClusterManager items from a list, and filterChange publishes the non-expired subset to
 * showingPosts.
 */
package com.valvarix.android.viewmodel.map

import androidx.lifecycle.MutableLiveData

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.maps.android.clustering.ClusterManager
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.Location
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.viewmodel.BaseViewModel

/**
 * Model for the posts map.
 * Exchanging data with Local storage and cloud storage are done by Observer Pattern
 */

class PostsMapModel: BaseViewModel() {
    var posts = MutableLiveData<List<PostModel>>()
    var showingPosts = MutableLiveData<List<PostModel>>()
    var categories: MutableLiveData<CloudCategories> = MutableLiveData()
    var currentSelectedFilter = MutableLiveData<Int>()
    /**
     * Assigned by readPosts; reading it before any readPosts call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var postsRegister : ListenerRegistration
    fun readPosts() {
        // read categories
        val cloudCategories: CloudCategories? = CacheManager2.loadCache(CloudCategories::class.java)
        categories.postValue(cloudCategories)

        postsRegister = FireStorePostApiImpl.getPostByCategory(currentSelectedFilter.value, DateUtils.get90DaysTs()).addSnapshotListener(object: EventListener<QuerySnapshot>{
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                // On a query error, nothing is posted to posts.
                if (e != null) {
                    return
                }
                val postList = ArrayList<PostModel>()
                // A null snapshot without an error ends the callback with a NullPointerException.
                if (snapshot == null) throw NullPointerException()
                for (doc in snapshot) {
                    try {
                        // The document id is attached to the converted post.
                        val post = doc.toObject(PostModel::class.java).withId(doc.id)
                        // check category exists
                        if (cloudCategories == null) {
                            // With no cached categories every post is skipped, so posts receives
                            // an empty list.
                            continue
                        }
                        var tCategory: Category? = null
                        val categories = cloudCategories.categories
                        if (categories != null) {
                            for (category in categories) {
                                // For example, a post with category 2 is kept only if some cached
                                // category has index 2.
                                if (category.index == post.category) {
                                    tCategory = category
                                    break
                                }
                            }
                        }
                        // add post to show
                        if (tCategory != null) {
                            postList.add(post)
                        }
                    } catch (ex: RuntimeException) {
                        // catch error if fails to get post content
                    }
                }
                posts.postValue(postList)
                // Removing the registration after the first delivery makes this a one-shot read,
                // so later changes in Firestore do not update posts.
                postsRegister.remove()
            }
        })
    }
    // clustering and show marker
    fun filterPostMarkersCluster(clusterManager: ClusterManager<PostModel>, postModels: List<PostModel>) {
        // remove all
        clusterManager.clearItems()
        // Posts at 0,0 (no position) are not added to the cluster manager.
        for (post in postModels) {
            val location: Location? = post.location
            // A post is skipped only when both coordinates are exactly 0.0; a post with a null
            // location fails this check and is added.
            if (location?.locationLat == 0.0 && post.location?.locationLon == 0.0) {
                continue
            }
            clusterManager.addItem(post)
        }
        // cluster will refresh cluster and render the cluster marker
        clusterManager.cluster()
    }
    //data is posts
    fun filterChange(data: List<PostModel>?) {
        // Keeps only posts whose isExpired equals false; a null data publishes null.
        showingPosts.postValue(data?.filter { it.isExpired==false }?.toMutableList())
    }
}
