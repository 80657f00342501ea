/*
 * Declares the Firestore operations for users and their posts, likes, bookmarks, liked users,
 * comments, reports, feedback and uploaded images. Methods returning a Task start one asynchronous
 * operation whose result arrives on completion. Methods returning a Query hand back a query the
 * caller still has to run or listen to. getNotifications and updateUserFCMToken have nullable
 * results, so callers must check for null before using them.
 */
package com.valvarix.android.model.firestore

import android.content.ContentResolver
import android.net.Uri
import com.esafirm.imagepicker.model.Image
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.post.ReportModel
import com.valvarix.android.model.user.FeedbackModel
import com.valvarix.android.model.user.UserModel
import java.util.HashMap

interface FireStoreApi {

    fun getUser(): Task<DocumentSnapshot>
    fun getUserById(userId: String): Task<DocumentSnapshot>
    fun getBookmarks(): Query
    fun getLikes(): Query
    fun getNotifications(): Query?
    fun getAds(): Task<DocumentSnapshot>
    fun getCategories(): Task<QuerySnapshot>
    fun getCategoriesGroups(): Task<QuerySnapshot>
    fun getLikedUsers(userId: String): Query

    /**
     * Calls onUserStored once the user's document is there: after the new one is written, or after
     * the read for a returning user.
     */
    fun createUser(response: IdpResponse, onUserStored: () -> Unit = {})
    /**
     * Unlike the other create methods, this one takes a collection path and a document id, so the
     * caller decides where the comment is written.
     */
    fun createComment(path: String, docId: String, comment: Comment): Task<DocumentReference>
    fun createFeedback(feedback: FeedbackModel): Task<DocumentReference>
    /**
     * Returns Task<Void>, so unlike createComment and createFeedback the caller gets no reference
     * to the new report.
     */
    fun createPostReport(postId: String, report: ReportModel): Task<Void>
    fun updateUserProfileImage(imageUrl: String): Task<Void>
    /**
     * Requires a java.util.HashMap rather than any Kotlin Map, so callers must build that concrete
     * type.
     */
    fun updateUserProfile(map: HashMap<String, Any>): Task<Void>
    fun updateUserUsername(username: String): Task<Void>
    fun updateUserUserDescription(description: String): Task<Void>
    fun updateUserFCMToken(fcmToken: String): Task<Void>?
    fun uploadImage(contentResolver: ContentResolver, image: Image, desWidth: Int, desHeight: Int, path: String): Task<Uri>
    /**
     * The Boolean is all that separates liking from unliking in this call, whereas the per-user
     * methods below split that into add and delete pairs that take just an id.
     */
    fun updateLikePostFB(user: UserModel, post: PostModel, isLiked: Boolean): Task<Void>
    fun addLikePostToUser(userId: String, post: PostModel): Task<Void>
    fun deletePostFromUser(userId: String, postId: String): Task<Void>
    fun deleteLikePostFromUser(userId: String, post: PostModel): Task<Void>
    fun addBookmarkPostToUser(userId: String, post: PostModel): Task<Void>
    fun deleteBookmarkPostToUser(userId: String, post: PostModel): Task<Void>
    fun updateBookmarkPostFB(user: UserModel, post: PostModel, isBookmarked: Boolean): Task<Void>
    fun updateLikeUserToUser(user: UserModel, targetUser: UserModel, isLiked: Boolean): Task<Void>
    fun addLikeUserToUser(userId: String, targetUser: UserModel): Task<Void>
    fun deleteLikeUserFromUser(userId: String, targetUser: UserModel): Task<Void>
    fun addPostToUser(userId: String, post: PostModel): Task<Void>
}
