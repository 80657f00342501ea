/*
 * Wraps Firebase Auth, Firestore and Storage behind the FireStoreApi contract, so callers get
 * Tasks or Queries and attach their own listeners. Reads cover categories, ads, user documents and
 * ordered per-user subcollections. Writes update fields on users/{uid}, and store reports,
 * feedback and comments as plain maps. Likes, bookmarks and own posts are copied as summary
 * documents under users/{uid}, keyed by post id, and likes between users are kept under
 * users/{likedId}/likedByUsers, keyed by the liker's id. Methods that read auth.currentUser with
 * !! throw when nobody is signed in, so they need a prior login.
 */
package com.valvarix.android.model.firestore

import android.content.ContentResolver
import android.net.Uri
import android.util.Log

import com.esafirm.imagepicker.model.Image
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.valvarix.android.model.post.Comment
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.post.ReportModel
import com.valvarix.android.model.user.FeedbackModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.image.ImageUtils

import java.io.File

object FireStoreApiImplementation : FireStoreApi {

    /**
     * One shared FirebaseAuth instance; its currentUser is read on each call, so results follow
     * sign-in changes without re-creating the object.
     */
    val auth: FirebaseAuth = FirebaseAuth.getInstance()


    override fun getCategories(): Task<QuerySnapshot> =
            FirebaseFirestore.getInstance().collection("categories").get()

    override fun getCategoriesGroups(): Task<QuerySnapshot> =
            FirebaseFirestore.getInstance().collection("categoryGroups").get()

    /**
     * Returns null while signed out instead of throwing; otherwise the query lists newest
     * notifications first.
     */
    override fun getNotifications(): Query? {
        return auth.currentUser?.let {
            FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .collection("notifications").orderBy("timestamp", Query.Direction.DESCENDING)
        }
    }

    /**
     * Null when signed out; update changes only fcmToken and fails if the user document does not
     * exist yet.
     */
    override fun updateUserFCMToken(token: String): Task<Void>? =
        auth.currentUser?.let {
            val map = HashMap<String, Any>()
            map["fcmToken"] = token
            FirebaseFirestore.getInstance().collection("users")
                .document(auth.currentUser?.uid!!).update(map)
        }

    /**
     * Reads the signed-in user's document and writes a new one only when the read succeeds and
     * finds nothing, so existing profiles are never overwritten. onUserStored runs exactly once on
     * every path: after the write completes (success or failure), or right away when no write is
     * made.
     */
    override fun createUser(response: IdpResponse, onUserStored: () -> Unit) {
        getUser().addOnCompleteListener { task: Task<DocumentSnapshot> ->
            if (task.isSuccessful) {
                val document: DocumentSnapshot? = task.result
                if (document == null || !document.exists()) {
                    val user = HashMap<String, String>()
                    user["id"] = auth.currentUser?.uid ?: ""
                    // Compares against the provider id built by AuthUI's FacebookBuilder; only
                    // that provider supplies name and photo here.
                    if (response.user.providerId == AuthUI.IdpConfig.FacebookBuilder().build().providerId) {
                        user["name"] = response.user.name?:""
                        user["profileUrl"] = response.user.photoUri.toString()
                    } else {
                        // A null phoneNumber turns into the text "null" through toString, which
                        // selects the email branch.
                        user["name"] = if (response.phoneNumber.toString() == "null") response.email.toString() else response.phoneNumber.toString()
                    }
                    FirebaseFirestore.getInstance().collection("users").document(user["id"]!!)
                        .set(user)
                        .addOnSuccessListener {
                        }
                        .addOnFailureListener { e ->
                            Log.w("Login", "Error adding document", e)
                        }
                        .addOnCompleteListener { onUserStored() }
                    // Leaves the listener so the trailing onUserStored call does not run a second
                    // time before the write finishes.
                    return@addOnCompleteListener
                }
            }
            onUserStored()
        }
    }

    /**
     * Throws at call time when no user is signed in, because of the !! on currentUser.
     */
    override fun getUser(): Task<DocumentSnapshot> =
            FirebaseFirestore.getInstance().collection("users")
                    .document(auth.currentUser?.uid!!).get()

    override fun getUserById(userId: String): Task<DocumentSnapshot> =
        FirebaseFirestore.getInstance().collection("users")
            .document(userId).get()


    /**
     * Each of these three wrappers sends a one-entry map, so only that field changes on the
     * document.
     */
    override fun updateUserUsername(username: String): Task<Void> {
        val map = HashMap<String, Any>()
        map["name"] = username
        return updateUserProfile(map)
    }

    override fun updateUserUserDescription(userdescription: String): Task<Void> {
        val map = HashMap<String, Any>()
        map["bio"] = userdescription
        return updateUserProfile(map)
    }

    override fun updateUserProfileImage(imageUrl: String): Task<Void> {
        val map = HashMap<String, Any>()
        map["profileUrl"] = imageUrl
        return updateUserProfile(map)
    }

    /**
     * update merges the given keys into users/{uid} and fails when that document is missing,
     * unlike set.
     */
    override fun updateUserProfile(map: HashMap<String, Any>): Task<Void> =
            FirebaseFirestore.getInstance().collection("users")
                    .document(auth.currentUser?.uid!!)
                    .update(map)


    /**
     * Decodes the picked image at the requested size, uploads the bytes, then chains a request for
     * the file's download URL, which becomes the Task's result.
     */
    override fun uploadImage(contentResolver: ContentResolver, image: Image, desWidth: Int, desHeight: Int, path: String): Task<Uri> =
            FirebaseStorage.getInstance().reference.let { storageReference ->
                val uri = Uri.fromFile(File(image.path))
                val bitmap = ImageUtils.decodeSampledBitmapFromUri(
                        contentResolver,
                        uri,
                        desWidth, desHeight)

                // The child name is the path plus the current millis, e.g. path "avatars/" at
                // millis 1234 gives "avatars/1234".
                val ref = storageReference.child(path + System.currentTimeMillis())
                // putBytes takes a byte array, so the decoded result is bytes; a null result
                // throws here.
                val uploadTask = ref.putBytes(bitmap!!)

                // The continuation runs once the upload Task finishes and swaps its result for the
                // download URL Task.
                uploadTask.continueWithTask { task: Task<UploadTask.TaskSnapshot> ->
                    task.isSuccessful
                    ref.downloadUrl
                }
            }

    /**
     * Stored at reports/posts/reports/{postId} with set, so a later report for the same post
     * replaces the earlier one.
     */
    override fun createPostReport(postId: String, reportModel: ReportModel): Task<Void> =
            FirebaseFirestore.getInstance().collection("reports")
                    .document("posts").collection("reports").document(postId)
                    .set(HashMap<String, Any>().apply {

                        this["message"] = reportModel.message ?: ""
                        // A null timestamp throws before anything is sent.
                        this["timestamp"] = reportModel.timestamp!!
                        this["user"] = HashMap<String, String>().apply {
                            this["id"] = reportModel.user?.id ?: ""
                            this["name"] = reportModel.user?.name ?: ""
                            this["profileUrl"] = reportModel.user?.profileUrl ?: ""
                        }
                    })


    override fun createFeedback(feedbackModel: FeedbackModel): Task<DocumentReference> =
            FirebaseFirestore.getInstance().collection("users")
                    .document(feedbackModel.user?.id ?: "").collection("feedbacks")
                    .add(HashMap<String, Any>().apply {
                        this["feedback"] = feedbackModel.feedback ?: ""
                        this["timestamp"] = feedbackModel.timestamp!!
                        this["user"] = HashMap<String, String>().apply {
                            this["id"] = feedbackModel.user?.id ?: ""
                            this["name"] = feedbackModel.user?.name ?: ""
                            this["profileUrl"] = feedbackModel.user?.profileUrl ?: ""
                        }
                    })

    /**
     * Users who liked userId, sorted by name in descending order.
     */
    override fun getLikedUsers(userId: String): Query {
        return FirebaseFirestore.getInstance().collection("users").document(userId)
            .collection("likedByUsers")
            .orderBy("name", Query.Direction.DESCENDING)
    }

    override fun addLikeUserToUser(userId: String, userModel: UserModel): Task<Void> {
        return addActionUserToUser(userId, userModel, "likedByUsers")
    }

    /**
     * Records the like on the liked user's side: with isLike true, userModel is written into
     * likedUserModel's likedByUsers; false deletes that entry.
     */
    override fun updateLikeUserToUser(
        userModel: UserModel,
        likedUserModel: UserModel,
        isLike: Boolean
    ) = if (isLike) addLikeUserToUser(likedUserModel.id ?: "", userModel)
    else deleteLikeUserFromUser(likedUserModel.id ?: "", userModel)

    override fun deleteLikeUserFromUser(userId: String, userModel: UserModel): Task<Void> {
        return FirebaseFirestore.getInstance().collection("users").document(userId)
            .collection("likedByUsers").document(userModel.id ?: "")
            .delete()
    }

    /**
     * Uses the acting user's id as the document id, so repeating the action overwrites one
     * document and deleteLikeUserFromUser removes the same one.
     */
    private fun addActionUserToUser(
        userId: String,
        userModel: UserModel,
        collection: String
    ): Task<Void> {
        val map = HashMap<String, String?>()

        // A user without an id throws here before any write.
        map["id"] = userModel.id!!
        map["name"] = userModel.name ?: ""
        map["profileUrl"] = userModel.profileUrl ?: ""
        return FirebaseFirestore.getInstance().collection("users").document(userId)
            .collection(collection).document(userModel.id ?: "").set(map)
    }

    override fun getAds(): Task<DocumentSnapshot> = FirebaseFirestore.getInstance().collection("ads")
            .document("image").get()

    /**
     * Unlike updateLikeUserToUser, stores the post under the acting user's own likes or bookmarks.
     */
    override fun updateLikePostFB(userModel: UserModel, post: PostModel, isLike: Boolean) = if (isLike) addLikePostToUser(userModel.id ?: "", post)
            else deleteLikePostFromUser(userModel.id ?: "", post)

    override fun updateBookmarkPostFB(userModel: UserModel, post: PostModel, isBookmarked: Boolean) = if (isBookmarked) addBookmarkPostToUser(userModel.id ?: "", post)
            else deleteBookmarkPostToUser(userModel.id ?: "", post)

    /**
     * Ordered by the timestamp copied from the post, so the list follows post time, not the time
     * of liking.
     */
    override fun getLikes(): Query {
        return FirebaseFirestore.getInstance().collection("users")
            .document(FirebaseAuth.getInstance().currentUser?.uid!!)
            .collection("likes").orderBy("timestamp", Query.Direction.DESCENDING)
    }

    /**
     * Writes a summary of the post rather than a reference, so a later change to the post is not
     * reflected in these copies. The document id is the post id, so adding twice overwrites and
     * the delete methods find it by the same id.
     */
    private fun addActionPostToUser(
        userId: String,
        post: PostModel,
        collection: String
    ): Task<Void> {
        val map = HashMap<String, Any?>()
        map["category"] = post.category ?: 0
        map["info"] = post.info.toString()
        // Missing post id or timestamp throws before the write.
        map["postId"] = post.id!!
        map["timestamp"] = post.timestamp!!
        map["viewCount"] = post.viewCount ?: 0
        // Only the first media's URL is kept; no media gives an empty string.
        map["firstImageUrl"] = post.medias?.firstOrNull()?.url ?: ""
        map["user"] = HashMap<String, String?>().apply {
            // Throws when the post has no user or the user has no id.
            this["id"] = post.user?.id!!
            this["name"] = post.user?.name ?: ""
            this["profileUrl"] = post.user?.profileUrl ?: ""
        }

        return FirebaseFirestore.getInstance().collection("users")
            .document(userId).collection(collection).document(post.id ?: "")
            .set(map)
    }

    override fun addLikePostToUser(userId: String, post: PostModel): Task<Void> {
        return addActionPostToUser(userId, post, "likes")
    }

    override fun deleteLikePostFromUser(userId: String, post: PostModel): Task<Void> {
        return FirebaseFirestore.getInstance().collection("users").document(userId)
            .collection("likes").document(post.id ?: "")
            .delete()
    }

    /**
     * Same ordering rule as getLikes, applied to bookmarks.
     */
    override fun getBookmarks(): Query {
        return FirebaseFirestore.getInstance().collection("users")
            .document(FirebaseAuth.getInstance().currentUser?.uid!!)
            .collection("bookmarks").orderBy("timestamp", Query.Direction.DESCENDING)
    }

    override fun addBookmarkPostToUser(userId: String, post: PostModel): Task<Void> {
        return addActionPostToUser(userId, post, "bookmarks")
    }

    override fun deleteBookmarkPostToUser(userId: String, post: PostModel): Task<Void> {
        return FirebaseFirestore.getInstance().collection("users").document(userId)
            .collection("bookmarks").document(post.id ?: "")
            .delete()
    }

    /**
     * Reuses the like and bookmark summary shape, under the user's "posts" subcollection.
     */
    override fun addPostToUser(userId: String, post: PostModel): Task<Void> {
        return addActionPostToUser(userId, post, "posts")
    }

    override fun deletePostFromUser(userId: String, postId: String): Task<Void> {
        return FirebaseFirestore.getInstance().collection("users").document(userId)
                .collection("posts").document(postId).delete()
    }

    /**
     * The parent collection is a parameter, so any collection's documents can hold a comments
     * subcollection; add gives each comment a new id.
     */
    override fun createComment(path: String, docId: String, commentModel: Comment): Task<DocumentReference> =
            FirebaseFirestore.getInstance().collection(path)
                    .document(docId).collection("comments")
                    .add(HashMap<String, Any?>().apply {
                        this["message"] = commentModel.message ?: ""
                        // A null timestamp throws before the comment is sent.
                        this["timestamp"] = commentModel.timestamp!!
                        this["toUid"] = commentModel.toUid ?: ""
                        this["user"] = HashMap<String, String>().apply {
                            this["id"] = commentModel.user?.id ?: ""
                            this["name"] = commentModel.user?.name ?: ""
                            this["profileUrl"] = commentModel.user?.profileUrl ?: ""
                            // The author's fcmToken is copied into each comment, next to toUid.
                            this["fcmToken"] = commentModel.user?.fcmToken ?: ""
                        }
                        // Always writes a list: null medias leaves it empty, so the field is
                        // present either way.
                        this["medias"] = mutableListOf<HashMap<String, Any?>>().apply {
                            commentModel.medias?.map { media: Media ->
                                HashMap<String, Any?>().apply {
                                    this["type"] = media.type ?: 0
                                    this["url"] = media.url ?: ""
                                }
                            }?.let {
                                this.addAll(it)
                            }
                        }
                    })
}
