/*
 * Declares Firestore access for posts, tips, post comments and banners. Post listings come as
 * Query objects that differ in where they start. getPostWithEmpty takes no snapshot,
 * getPostWithMoreOld and getPostWithMoreLatest take a nullable one, and getPostForNew requires
 * one.
 */
package com.valvarix.android.model.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.valvarix.android.model.post.PostModel

interface FireStorePostApi {

    fun getPosts(): Query
    fun getTips(): Query
    fun getPostById(docId: String): Task<DocumentSnapshot>
    fun getPostComments(docId: String): Query
    fun getPostByCategory(categoryIndex: Int?, ts: Long?): Query
    /**
     * Defaults declared on an interface apply to every implementation, which may not redeclare
     * them. Both parameters stay nullable, so passing an explicit null replaces the timestamp
     * default with null.
     */
    fun getPostWithEmpty(categoryIndex: Int?, orderBy: String? = FireStoreConstants.Field_TS, tipId: String? = null): Query
    fun getPostWithMoreOld(lastDocSnap: DocumentSnapshot?, categoryIndex: Int?, orderBy: String? = FireStoreConstants.Field_TS, tipId: String? = null): Query
    fun getPostForNew(startPoint: DocumentSnapshot, categoryIndex: Int?): Query
    fun getPostWithMoreLatest(firstDocSnap: DocumentSnapshot?, categoryIndex: Int?): Query
    /**
     * Shares its name with the parameterless getPosts. This overload takes a nullable starting
     * snapshot and a category.
     */
    fun getPosts(startPoint: DocumentSnapshot?, categoryIndex: Int?): Query
    fun getPostsByUserId(userId: String): Query
    fun updatePost(posts: PostModel): Task<Void>
    fun deletePost(docId: String): Task<Void>
    fun deletePostComment(docId: String, commentDocId: String): Task<Void>
    /**
     * Returns Task<Double>, so completion carries a number.
     */
    fun updatePostViewCount(posts: PostModel): Task<Double>
    fun createPosts(posts: PostModel): Task<DocumentReference>
    fun expirePost(docId: String, isExpired: Boolean): Task<Void>
    fun expirePostFromUser(userId: String, postId: String, isExpired: Boolean): Task<Void>
    fun getBannersWithCategory(categoryIndex: Int?): Query
    fun getBanners(): Query
}
