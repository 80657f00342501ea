/*
 * Builds Firestore queries and write tasks for posts, their comments, banners and tips, always
 * against the shared FirebaseFirestore instance. Every read method returns an unexecuted Query, or
 * a Task for single-document reads, so the caller decides whether to fetch once or listen. The
 * feed queries sort the "posts" collection by timestamp, newest first, and add a category filter
 * only for a non-negative index. Some of them then place a cursor from a snapshot the caller
 * already holds, to page older or newer posts. The write methods turn a PostModel into nested maps
 * and either merge them into an existing document or add a new one.
 */
package com.valvarix.android.model.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.valvarix.android.model.post.PostModel

/**
 * Declared as an object, so every caller shares one instance and its auth field.
 */
object FireStorePostApiImpl : FireStorePostApi {

    val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Filters by category only when the index is non-negative, so null or -1 means all categories.
     * The limit of one is applied before the cursor, so at most one document sorting ahead of
     * endDocument comes back.
     */
    override fun getPostForNew(endDocument: DocumentSnapshot, categoryIndex: Int?): Query {
        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy("timestamp", Query.Direction.DESCENDING).limit(1)
        if (categoryIndex != null && categoryIndex >=0) {
            query = query.whereEqualTo("category", categoryIndex)
        }
        return query.endBefore(endDocument)
    }
    override fun getBanners(): Query {
        return FirebaseFirestore.getInstance()
            .collection("banners").orderBy("index", Query.Direction.ASCENDING)
    }
    /**
     * The index text becomes the document id, so index 3 reads categoryBanners/3/banners in index
     * order.
     */
    override fun getBannersWithCategory(categoryIndex: Int?): Query {
        return FirebaseFirestore.getInstance()
            .collection("categoryBanners")
            .document(categoryIndex.toString())
            .collection("banners")
            .orderBy("index", Query.Direction.ASCENDING)
    }

    override fun getPostsByUserId(userId: String): Query {
        return FirebaseFirestore.getInstance()
            .collection("users")
            .document(userId)
            .collection("posts")
            .orderBy("timestamp", Query.Direction.DESCENDING)
    }

    override fun getPosts() : Query{
        return FirebaseFirestore.getInstance()
            .collection("posts")
            .orderBy("timestamp", Query.Direction.DESCENDING)
    }
    // Next page of older posts, after the last loaded document
    override fun getPostWithMoreOld(
        lastDocSnap: DocumentSnapshot?,
        categoryIndex: Int?,
        orderBy: String?,
        tipId: String?
    ) : Query {

        // A null orderBy falls back to "timestamp". The field is always sorted descending, and
        // FireStoreConstants.Limitation caps the page size.
        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy(orderBy ?: "timestamp", Query.Direction.DESCENDING)
            .limit(FireStoreConstants.Limitation)

        // takeIf turns a negative index into null, so -1 adds no filter, while 2 keeps only posts
        // whose category equals 2.
        if (categoryIndex?.takeIf { it >= 0 } != null)
            query = query.whereEqualTo("category", categoryIndex)

        // An equality filter combined with ordering on another field may need a composite index in
        // Firestore before the query runs.
        if (tipId != null)
            query = query.whereEqualTo("tipId", tipId)

        // With no snapshot the query returns the first page. startAfter excludes the snapshot
        // itself, so it is not loaded twice.
        if (lastDocSnap != null)
            query = query.startAfter(lastDocSnap)

        return query

    }

    // Posts newer than the first loaded document
    override fun getPostWithMoreLatest(firstDocSnap: DocumentSnapshot?, categoryIndex: Int?) : Query {

        // No limit is set, so every post newer than the cursor is returned in one result.
        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy("timestamp", Query.Direction.DESCENDING)

        if (categoryIndex?.takeIf { it >= 0 } != null)
            query = query.whereEqualTo("category", categoryIndex)

        if (firstDocSnap != null)
            // In descending order, endBefore keeps only documents that sort ahead of the snapshot,
            // that is, those with larger timestamps.
            query = query.endBefore(firstDocSnap)

        return query

    }

        // Get posts with empty
    override fun getPostWithEmpty(
        categoryIndex: Int?,
        orderBy: String?,
        tipId: String?
    ) : Query {

        // Same filters and page size as getPostWithMoreOld, but with no cursor, for a first load.
        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy(orderBy ?: "timestamp", Query.Direction.DESCENDING)
            .limit(FireStoreConstants.Limitation)

        if (categoryIndex?.takeIf { it >= 0 } != null)
            query = query.whereEqualTo("category", categoryIndex)

        if (tipId != null)
            query = query.whereEqualTo("tipId", tipId)

        return query

    }

    override fun getPostByCategory(categoryIndex: Int?, ts: Long?): Query {
        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy("timestamp", Query.Direction.DESCENDING)

        // The category filter and the timestamp bound are exclusive. With category null and ts
        // 1000, only posts with a timestamp above 1000 match. A valid category ignores ts.
        if (categoryIndex?.takeIf { it >= 0 } != null)
            query = query.whereEqualTo("category", categoryIndex)
        else if (ts != null)
            query = query.whereGreaterThan("timestamp", ts)
        return query
    }

    override fun getPosts(startPoint: DocumentSnapshot?, categoryIndex: Int?): Query {

        var query = FirebaseFirestore.getInstance()
            .collection("posts").orderBy("timestamp", Query.Direction.DESCENDING)

        if (categoryIndex?.takeIf { it >= 0 } != null)
            query = query.whereEqualTo("category", categoryIndex)

        if (startPoint != null)
            // startAt includes the start snapshot in the result, unlike the startAfter used for
            // older pages.
            query = query.startAt(startPoint)

        return query

    }

    override fun getPostById(docId: String): Task<DocumentSnapshot> {
        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(docId)
            .get()
    }

    /**
     * Deleting a Firestore document does not remove its subcollections, so its comments remain
     * stored under the same path.
     */
    override fun deletePost(docId: String): Task<Void> {

        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(docId)
            .delete()

    }

    override fun getPostComments(docId: String): Query {

        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(docId)
            .collection("comments")
            .orderBy("timestamp", Query.Direction.DESCENDING)
    }

    override fun deletePostComment(docId: String, commentDocId: String): Task<Void> {

        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(docId)
            .collection("comments")
            .document(commentDocId)
            .delete()
    }
    override fun expirePost(docId: String, isExpired: Boolean): Task<Void> {

        // The merge writes only isExpired and keeps the other fields. It creates the document if
        // it does not exist.
        val map = HashMap<String,Any>()
        map["isExpired"] = isExpired


        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(docId)
            .set(map, SetOptions.merge())
    }
    override fun expirePostFromUser(
        userId: String,
        postId: String,
        isExpired: Boolean
    ): Task<Void> {
        TODO("not implemented")
    }

    override fun updatePostViewCount(updatePostModel: PostModel): Task<Double> {
        // A null id throws here, before any transaction starts.
        val documentReference = FirebaseFirestore.getInstance()
            .collection("posts")
            .document(updatePostModel.id!!)
        return FirebaseFirestore.getInstance().runTransaction { transaction ->
            val doc = transaction.get(documentReference)
            // A missing viewCount counts as 0.0, so a first view stores 1.0. The task resolves to
            // the stored count. Firestore may rerun this lambda on contention, so it reads the
            // document again on each attempt.
            var newViewCount = doc.getDouble("viewCount") ?: 0.0
            newViewCount++
            transaction.update(documentReference, "viewCount", newViewCount)
            newViewCount
        }
    }

    override fun updatePost(updatePostModel: PostModel): Task<Void> {

        // Set up post map
        val postMap = HashMap<String, Any>()
        postMap["info"] = updatePostModel.info.toString()
        // lastEdit must be set, or the non-null assertion throws before anything is written.
        postMap["lastEdit"] = updatePostModel.lastEdit!!

        // Set up post medias
        val listMap = ArrayList<Any>()
        // map is used only to fill listMap. Each media becomes {type, url}, with 0 and "" as
        // defaults. Null medias writes an empty list, and merge replaces the whole stored array.
        updatePostModel.medias?.map {
            val mediaMap = HashMap<String, Any>()
            mediaMap["type"] = it.type ?: 0
            mediaMap["url"] = it.url ?: ""
            listMap.add(mediaMap)
        }
        postMap["medias"] = listMap

        // set up post location
        val coordMap = HashMap<String, Any>()
        // A missing location is written as lat 0, lon 0 and an empty address. Merge updates these
        // nested fields rather than dropping the other keys in the location map.
        coordMap["lat"] = updatePostModel.location?.coord?.lat ?: 0
        coordMap["lon"] = updatePostModel.location?.coord?.lon ?: 0

        val mapLocation = HashMap<String, Any>()
        mapLocation["address"] = updatePostModel.location?.address ?: ""
        mapLocation["coord"] = coordMap

        postMap["location"] = mapLocation

        // Update post document
        return FirebaseFirestore.getInstance()
            .collection("posts")
            .document(updatePostModel.id!!)
            .set(postMap, SetOptions.merge())
    }


    override fun createPosts(createPostModel: PostModel): Task<DocumentReference> {

        // Set up post map
        val postMap = HashMap<String, Any>()
        // A missing category is stored as 0, so the post matches category-0 filters in the feed
        // queries.
        postMap["category"] = createPostModel.category ?: 0
        postMap["info"] = createPostModel.info.toString()
        postMap["timestamp"] = createPostModel.timestamp!!

        // Set up post user
        val mapUser = HashMap<String, Any>()
        mapUser["id"] = createPostModel.userId!!
        mapUser["name"] = createPostModel.user?.name ?: ""
        mapUser["profileUrl"] = createPostModel.user?.profileUrl ?: ""
        // relatedMerchant is written only when present, so the field is absent rather than null
        // for other users.
        createPostModel.user?.relatedMerchant?.let { mapUser["relatedMerchant"] = it }

        postMap["user"] = mapUser

        // set up post location
        val coordMap = HashMap<String, Any>()
        coordMap["lat"] = createPostModel.location?.coord?.lat ?: 0
        coordMap["lon"] = createPostModel.location?.coord?.lon ?: 0

        val mapLocation = HashMap<String, Any>()
        mapLocation["address"] = createPostModel.location?.address ?: ""
        mapLocation["coord"] = coordMap

        postMap["location"] = mapLocation


        // Set up post medias
        val listMap = ArrayList<Any>()
        createPostModel.medias?.map {
            val mediaMap = HashMap<String, Any>()
            mediaMap["type"] = it.type ?: 0
            mediaMap["url"] = it.url ?: ""
            listMap.add(mediaMap)
        }
        postMap["medias"] = listMap


        // Add a new Post document
        return FirebaseFirestore.getInstance()
            .collection("posts")
            .add(postMap)
    }

    /**
     * Tips are returned in ascending index order.
     */
    override fun getTips(): Query {

        // Set up query
        return FirebaseFirestore.getInstance()
            .collection("tips").orderBy("index", Query.Direction.ASCENDING)

    }
}
