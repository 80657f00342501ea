/*
 * Backs the home feed by publishing cached categories, live top banners and paged posts through
 * LiveData, and by caching active merchants. Everything is scoped by currentSelectedCategory,
 * where null or a negative index means no category filter. Posts arrive in pages from one-shot
 * queries: readPostWithEmpty loads the first page and sets both cursors, readPostWithMoreOld
 * appends after lastPostDocSnap, and checkPostForNew looks past firstPostDocSnap. A post is kept
 * only if its category is in categories.value, so readCategories must have published before a page
 * arrives, or every post is dropped. onCategoryFilterChange drives a reload of all of these, and
 * it replaces the banner and merchant snapshot listeners each time.
 */
package com.valvarix.android.viewmodel.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.model.post.BannerModel
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.user.UserUtils
import com.valvarix.android.util.fragment.BaseRefreshContentFragment

class HomeViewModel : ViewModel() {

    var userModel = MutableLiveData<UserModel>()

    var postTops = MutableLiveData<MutableList<BannerModel>>()
    /**
     * This holds the banner listener that is currently live. readTopBanners removes it before
     * registering a new one, so only one query feeds postTops at a time.
     */
    var topbannerRegister: ListenerRegistration? = null
    var merchantsRegister: ListenerRegistration? = null

    var postModels = MutableLiveData<MutableList<PostModel>>()

    var lastPostDocSnap = MutableLiveData<DocumentSnapshot>()
    var firstPostDocSnap = MutableLiveData<DocumentSnapshot>()

    var categories = MutableLiveData<CloudCategories>()

    var isRefreshingDone = MutableLiveData<Boolean>()

    var currentSelectedCategory = MutableLiveData<Int>()
    var shouldShowNewPostBubble = MutableLiveData<Boolean>()
    var shouldUpdatePostViewCount = MutableLiveData<Boolean>()

    /**
     * Both banner queries share this listener. Each event replaces postTops with a whole new list,
     * and documents that fail conversion are skipped.
     */
    private val topbannerSnapshotListener = object : EventListener<QuerySnapshot> {
        override fun onEvent(
            querySnapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?
        ) {
            // On an error, nothing is posted, so postTops keeps the last list it received.
            if (e != null) {
                return
            }

            val bannerModels: MutableList<BannerModel> = mutableListOf()
            for (ds in querySnapshot!!) {
                try {
                    val bannerModel = ds.toObject(BannerModel::class.java)
                    bannerModels.add(bannerModel)
                } catch (e: RuntimeException) {

                }
            }

            postTops.postValue(bannerModels)

        }
    }

    private fun readTopBannersWithAll(): ListenerRegistration {
        return FireStorePostApiImpl.getBanners()
            .addSnapshotListener(topbannerSnapshotListener)
    }

    private fun readTopBannersWithCategory(categoryIndex: Int): ListenerRegistration {
        return FireStorePostApiImpl.getBannersWithCategory(categoryIndex)
            .addSnapshotListener(topbannerSnapshotListener)
    }

    fun readCategories() {
        val cloudRepo = CacheManager2.loadCache(CloudCategories::class.java)

        categories.postValue(cloudRepo)
    }

    fun readTopBanners() {

        topbannerRegister?.remove()

        // A null or negative category loads all banners, while an index of 0 or more loads that
        // category's banners. For example, -1 gives all banners and 3 gives the banners of
        // category 3.
        topbannerRegister = if (currentSelectedCategory.value != null && currentSelectedCategory.value!! >= 0) {
            if (currentSelectedCategory.value != null) {
                readTopBannersWithCategory(currentSelectedCategory.value!!)
            } else {
                null
            }
        } else {
            readTopBannersWithAll()
        }
    }

    private fun readPostWithMoreOld(lastDocSnap: DocumentSnapshot?) {

        FireStorePostApiImpl.getPostWithMoreOld(lastDocSnap, currentSelectedCategory.value)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(querySnapshot: QuerySnapshot?) {

                    val postModelList: MutableList<PostModel> = mutableListOf()

                    for (ds in querySnapshot!!.documents) {
                        try {
                            // A null conversion is turned into an exception so the catch below
                            // skips that document.
                            val postModel = ds.toObject(PostModel::class.java)?.withId(ds.id)
                                ?: throw NullPointerException()

                            // 过滤掉分类已不存在的帖子
                            val category = categories.value?.categories?.find {
                                it.index == postModel.category
                            }

                            // A post survives only if its category index is in categories.value
                            // and its author is not blacklisted. If categories.value is null, find
                            // returns null and the post is dropped.
                            if (category != null && !UserUtils.getBlackListUsers().users.contains(postModel.user?.id)) {
                                postModelList.add(postModel)
                            }


                        } catch (e: RuntimeException) {

                        }
                    }

                    // The cursor moves to the last fetched document even when that document, or
                    // the whole page, was filtered out, so no page is fetched again.
                    if (querySnapshot.documents.isNotEmpty()) {
                        val lastVisible = querySnapshot.documents[querySnapshot.size() - 1]
                        lastPostDocSnap.value = lastVisible
                    }

                    // The list is changed in place. If its last entry has a null or empty id, that
                    // entry is removed before the new page is appended, so the new posts follow
                    // the last entry that has an id.
                    postModels.value?.apply {
                        if (this.isNotEmpty() && this.last().id.isNullOrEmpty()) {
                            this.removeAt(this.lastIndex)
                        }
                        this.addAll(postModelList)
                    }
                    // The same mutated list instance is posted again so observers are told it
                    // changed.
                    postModels.postValue(postModels.value)

                    // This is set on both success and failure, so a pending refresh always ends.
                    isRefreshingDone.value = true
                }
            })
            .addOnFailureListener { isRefreshingDone.value = true }
    }

    /**
     * Loads the first page and sets both cursors from the unfiltered snapshot. postModels gets the
     * page even when no post survives filtering; an empty snapshot leaves both cursors as they are.
     */
    private fun readPostWithEmpty() {
        FireStorePostApiImpl.getPostWithEmpty(currentSelectedCategory.value)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(querySnapshot: QuerySnapshot?) {
                    val postModelList: MutableList<PostModel> = mutableListOf()

                    for (ds in querySnapshot!!) {
                        try {
                            val postModel = ds.toObject(PostModel::class.java).withId(ds.id)

                            // 过滤掉分类已不存在的帖子
                            val category = categories.value?.categories?.find {
                                it.index == postModel.category
                            }

                            if (category != null && !UserUtils.getBlackListUsers().users.contains(postModel.user?.id)) {
                                postModelList.add(postModel)
                            }

                        } catch (e: RuntimeException) {

                        }


                    }

                    if (querySnapshot.documents.isNotEmpty()) {
                        val firstVisible = querySnapshot.documents[0]
                        val lastVisible = querySnapshot.documents[querySnapshot.size() - 1]

                        firstPostDocSnap.value = firstVisible
                        lastPostDocSnap.value = lastVisible
                    }
                    // Unlike the older-page path, this publishes a new list instance that replaces
                    // whatever postModels held.
                    postModels.postValue(postModelList)

                    isRefreshingDone.value = true
                }
            })
            .addOnFailureListener { isRefreshingDone.value = true }
    }

    /**
     * refreshType 为 0 时清空列表并用 empty pack 重新加载,
     * 为 1 时从上次最后一条帖子开始加载更早的帖子
     */
    fun readPosts(refreshType: Int) {
        // A null or empty list always loads the first page, whatever refreshType is. Otherwise
        // REFRESH_TYPE_INITIAL clears the list and reloads, REFRESH_TYPE_OLDER pages on from
        // lastPostDocSnap, and any other value does nothing.
        if (postModels.value.isNullOrEmpty()) {
            readPostWithEmpty()
        } else {
            when (refreshType) {
                BaseRefreshContentFragment.REFRESH_TYPE_INITIAL -> {
                    // The clear is in place and posts nothing, so observers see the change only
                    // when the new first page is posted.
                    postModels.value?.clear()
                    readPostWithEmpty()
                }
                BaseRefreshContentFragment.REFRESH_TYPE_OLDER -> {
                    readPostWithMoreOld(lastPostDocSnap.value)
                }
            }
        }
    }

    fun checkPostForNew() {
        // Until a first page has set firstPostDocSnap, no check is made.
        if (firstPostDocSnap.value != null) {
            FireStorePostApiImpl.getPostForNew(
                    firstPostDocSnap.value!!,
                    currentSelectedCategory.value
            )
                    .get()
                    .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                        override fun onSuccess(querySnapshot: QuerySnapshot?) {
                            // Any newer document raises the bubble. This method never lowers it;
                            // onCategoryFilterChange resets it to false.
                            if (querySnapshot!!.documents.isNotEmpty()) {
                                shouldShowNewPostBubble.postValue(true)
                            }
                        }
                    })
        }
    }

    fun setSelectedCategory(currentHomeSelectedCategoryIndex: Int) {
        currentSelectedCategory.value = currentHomeSelectedCategoryIndex
    }

    fun onCategoryFilterChange() {
        // The banners are emptied in place and republished, so old banners disappear before the
        // new listener delivers.
        postTops.value?.clear()
        postTops.postValue(postTops.value)

        readMerchants()
        readPosts(BaseRefreshContentFragment.REFRESH_TYPE_INITIAL)
        readTopBanners()

        shouldShowNewPostBubble.postValue(false)
    }

    private fun readMerchants() {
        // Detach the previous listener first, as readTopBanners does, so each change adds none.
        merchantsRegister?.remove()
        merchantsRegister = FireStoreMerchantApiImpl.getMerchants()
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    querySnapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        return
                    }

                    // Snapshots are cached only while no category filter is set (a negative
                    // index). With a category, or with a null one, events are ignored and the
                    // cache keeps its last value.
                    if (currentSelectedCategory.value != null && currentSelectedCategory.value!! < 0) {

                        val merchants = mutableListOf<MerchantModel>()

                        for (ds in querySnapshot!!) {
                            try {
                                val merchantModel = ds.toObject(MerchantModel::class.java).withId(ds.id)
                                // Inactive merchants are left out, and each qualifying event
                                // overwrites the cached Merchants with the full active list.
                                if (merchantModel.isActive) {
                                    merchants.add(merchantModel)
                                }
                            } catch (e: RuntimeException) {

                            }
                        }

                        val merchantsCacheModel = Merchants(merchants)

                        CacheManager2.saveCache(merchantsCacheModel)

                    }
                }
            })
    }

    fun updatePostViewCount(postModel: PostModel) {
        FireStorePostApiImpl.updatePostViewCount(postModel)

        with(postModel) {
            // Besides the remote update, the local model is incremented and cached: a viewCount of
            // 5 becomes 6, and a null viewCount stays null.
            this.viewCount = postModel.viewCount?.plus(1)
            CacheManager2.saveCache(this@with)
        }

        shouldUpdatePostViewCount.value = true
    }
}
