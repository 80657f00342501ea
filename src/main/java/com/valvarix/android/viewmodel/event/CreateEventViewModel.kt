/*
 * Holds the state of a create-or-edit event form as LiveData and saves the result as a post in
 * Firestore, then sends it to the search index. Cached user and post data are loaded first through
 * readUserData and readPostModel, and readPostModel needs postId set beforehand.
 * validateDescription sets the flag that createEventAction checks. createEventAction takes the
 * edit path when postId is non-empty and the create path otherwise, uploading local images before
 * the save. Outcomes reach the UI only through the Boolean LiveData flags and resultPostModel.
 */
package com.valvarix.android.viewmodel.event

import android.content.ContentResolver
import android.net.Uri
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.esafirm.imagepicker.model.Image
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.elasticsearch.ElasticModifyPostResult
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.post.CreatePostImageMediaTypes
import com.valvarix.android.model.post.CreatePostImageModel
import com.valvarix.android.model.post.Location
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchClient
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.post.CreatePostContentFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateEventViewModel : ViewModel() {

    /**
     * A non-empty value selects the edit path in createEventAction, and readPostModel throws if
     * this is null.
     */
    val postId = MutableLiveData<String>()
    val postModel = MutableLiveData<PostModel>()
    /**
     * Set only after a new post is created, carrying the id that Firestore assigned.
     */
    val resultPostModel = MutableLiveData<PostModel>()
    var selectedCategory = MutableLiveData<Category>()
    var description = MutableLiveData<String>()
    var images = MutableLiveData<List<CreatePostImageModel>>()
    var locationName = MutableLiveData<String>()
    var location = MutableLiveData<Location>()
    var shouldShowProgressbar = MutableLiveData<Boolean>()
    var isActionButtonEnabled = MutableLiveData<Boolean>()
    var createEventSuccess = MutableLiveData<Boolean>()
    var updateEventSuccess = MutableLiveData<Boolean>()
    var uploadImageSuccess = MutableLiveData<Boolean>()
    var desValidateStatus = MutableLiveData<Int>()
    var cloudCategories = MutableLiveData<CloudCategories>()
    var userModel = MutableLiveData<UserModel>()
    /**
     * Remaining image slots: the user's limit minus the number of live images only, because local
     * images are not subtracted.
     */
    var numberOfImages = MutableLiveData<Int>()

    fun readUserData() {
        val userData = CacheManager2.loadCache(UserModel::class.java)
        // Set with value, not posted, so the count computed next sees this user.
        userModel.value = userData
        updateNumberOfImages()
    }

    fun updateNumberOfImages() {
        // A missing user gets the standard limit. For example, with three live images the count
        // becomes the limit minus 3.
        val numOfImages = if (userModel.value != null && userModel.value!!.isVip) CreatePostContentFragment.NUM_OF_IMAGES_VIP
        else CreatePostContentFragment.NUM_OF_IMAGES

        numberOfImages.value = numOfImages - getAllLiveImage().size
    }

    fun readCategories() {
        val categories = CacheManager2.loadCache(CloudCategories::class.java)
        cloudCategories.postValue(categories)
    }

    fun readPostModel() {
        readCategories()

        // Falls back to an empty PostModel when nothing is cached. The id is always overwritten
        // from postId.
        val data = CacheManager2.loadCache(PostModel::class.java) ?: PostModel()
        data.id = postId.value!!
        // Set with value before updateNumberOfImages so the count sees these images, while
        // postModel itself is posted and arrives later.
        images.value = data.getCreatePostImageModels()
        updateNumberOfImages()
        locationName.value = data.location?.address
        location.value = data.location
        postModel.postValue(data)
    }

    fun updatePostModelById() {
        // Copies the edited fields from postModel onto the cached copy. If nothing is cached,
        // nothing is saved.
        val cacheModel = CacheManager2.loadCache(PostModel::class.java)
        cacheModel?.let {
            cacheModel.info = postModel.value?.info
            cacheModel.lastEdit = postModel.value?.lastEdit
            cacheModel.medias = postModel.value?.medias
            cacheModel.location = postModel.value?.location
            CacheManager2.saveCache(cacheModel)
        }
    }

    /**
     * Only validateDescription sets this flag. Before the first validation it is null, which counts
     * as invalid.
     */
    private fun isValid() : Boolean = isActionButtonEnabled.value ?: false

    fun validateDescription(text: String?) {
        // A null text becomes the four-character string "null" through toString, so it is never
        // empty here.
        description.value = text.toString()
        // The trimmed length is measured but the untrimmed text is stored. Because description was
        // just set, the length is never null and the first range only matches 0. For example, "  "
        // gives 0 and DEFAULT_0, "hi" gives 2 and WITHIN_RANGE, and anything longer than
        // MAX_OF_POST_DESCRIPTION gives OVER_RANGE.
        when ((description.value?.trim()?.length)) {
            in -1..0 -> {
                isActionButtonEnabled.value = false
                desValidateStatus.value = EditTextValidationStatus.DEFAULT_0
            }
            in 1..CreatePostContentFragment.MAX_OF_POST_DESCRIPTION -> {
                isActionButtonEnabled.value = true
                desValidateStatus.value = EditTextValidationStatus.WITHIN_RANGE
            }
            else -> {
                isActionButtonEnabled.value = false
                desValidateStatus.value = EditTextValidationStatus.OVER_RANGE
            }
        }
    }

    fun createEventAction(contentResolver: ContentResolver, desWidth: Int, desHeight: Int) {

        if (isValid()) {
            // Cleared again by the Firestore callbacks or by a failed image upload.
            shouldShowProgressbar.value = true

            val id = postId.value
            // The edit path mutates the object held in postModel in place rather than building a
            // new one.
            if (!id.isNullOrEmpty()) {
                //edit post
                postModel.value?.info = description.value
                // Seconds since the epoch, truncated by integer division before conversion, so
                // 12345 ms becomes 12.0.
                postModel.value?.lastEdit = (System.currentTimeMillis() / 1000).toDouble()
                postModel.value?.location = location.value

                if (!images.value.isNullOrEmpty()) {
                    //upload new local image
                    uploadImages(contentResolver, postModel.value!!, images.value, desWidth, desHeight, true)
                } else {
                    // With no images, any existing media is cleared from the post.
                    postModel.value?.medias = emptyList()
                    updatePostToFB(postModel.value!!)
                }

            } else {
                //create post
                if (!images.value.isNullOrEmpty()) {
                    uploadImages(contentResolver, getCreateEventModel(), images.value, desWidth, desHeight, false)
                } else {
                    createPostToFB(getCreateEventModel())
                }
            }

        } else {
            // Pressing the button while invalid just disables it again.
            isActionButtonEnabled.value = false
        }
    }

    private fun getCreateEventModel(): PostModel {
        val createPostModel = PostModel()
        // Null when no category was selected.
        createPostModel.category = selectedCategory.value?.index
        createPostModel.info = description.value
        createPostModel.location = location.value
        createPostModel.timestamp = (System.currentTimeMillis() / 1000).toDouble()
        // Throws when no user is signed in, before anything is uploaded or saved.
        createPostModel.userId = FirebaseAuth.getInstance().currentUser?.uid ?: throw NullPointerException()
        createPostModel.user = userModel.value
        return createPostModel
    }

    // Uploads local images, keeps live ones, and saves the post once every media item is ready
    private fun uploadImages(contentResolver: ContentResolver, createPostModel: PostModel, images: List<CreatePostImageModel>?, desWidth: Int, desHeight: Int, isEdit: Boolean) {
        // Every branch and callback shares mCount and listMedia. Task listeners added without an
        // executor run on the main thread, so the increments are sequential. The save runs when
        // the count equals the list size.
        var mCount = 0
        val listMedia = mutableListOf<Media>()
        images?.let { listImage ->
            run {
                for (image in listImage) {
                    when (image.mediaType) {
                        // Live images are already hosted, so they count at once. If every image is
                        // live, the save happens synchronously on the last one.
                        CreatePostImageMediaTypes.TYPE_IMAGE_LIVE -> {
                            mCount++
                            listMedia.add(image.liveImage)
                            // For example, one live and two local images: the live one makes the
                            // count 1, and the save runs when the second upload succeeds and the
                            // count reaches 3. Media order follows completion order, not list
                            // order.
                            if (mCount == listImage.size) {
                                createPostModel.medias = listMedia
                                if (isEdit) updatePostToFB(createPostModel)
                                else createPostToFB(createPostModel)
                            }
                        }
                        CreatePostImageMediaTypes.TYPE_IMAGE_LOCAL -> {
                            // Each upload goes under a folder named by the signed-in user's uid.
                            FireStoreApiImplementation.uploadImage(contentResolver, image.localImage, desWidth, desHeight, "images/${FirebaseAuth.getInstance().currentUser?.uid ?: throw NullPointerException()}/")
                                    .addOnCompleteListener(object : OnCompleteListener<Uri> {
                                        override fun onComplete(task: Task<Uri>) {
                                            if (task.isSuccessful) {
                                                mCount++
                                                listMedia.add(Media(1, task.result.toString()))
                                                if (mCount == listImage.size) {
                                                    createPostModel.medias = listMedia
                                                    if (isEdit) updatePostToFB(createPostModel)
                                                    else createPostToFB(createPostModel)
                                                }
                                            } else {
                                                // After a failure the count can no longer reach the
                                                // list size, so the post is never saved even if the
                                                // other uploads succeed.
                                                shouldShowProgressbar.value = false
                                                uploadImageSuccess.value = false
                                            }
                                        }
                                    })
                        }
                    }
                }
            }
        }
    }

    private fun createPostToFB(createPostModel: PostModel) {
        FireStorePostApiImpl.createPosts(createPostModel).addOnSuccessListener(object : OnSuccessListener<DocumentReference> {
            override fun onSuccess(documentReference: DocumentReference) {
                // The Firestore-generated id is stored on the model before it is linked to the
                // user and indexed.
                createPostModel.id = documentReference.id
                FireStoreApiImplementation.addPostToUser(createPostModel.userId ?: throw NullPointerException(), createPostModel)
                // This ViewModel never observes the indexing result, so it has no effect on the
                // success flags.
                uploadPostToElasticSearch(documentReference.id, createPostModel)
                // The success flags are set right after the follow-up calls start, not after they
                // finish.
                shouldShowProgressbar.value = false
                createEventSuccess.value = true
                resultPostModel.value = createPostModel
            }

        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.w("CreateEvent", "Error adding document", exception)
                shouldShowProgressbar.value = false
                createEventSuccess.value = false
            }
        })
    }

    private fun updatePostToFB(postModel: PostModel) {
        FireStorePostApiImpl.updatePost(postModel).addOnSuccessListener(object : OnSuccessListener<Void?> {
            override fun onSuccess(aVoid: Void?) {
                // Throws inside the success listener if the post has no id.
                uploadPostToElasticSearch(postModel.id ?: throw NullPointerException(), postModel)
                shouldShowProgressbar.value = false
                updateEventSuccess.value = true
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.w("CreateEvent", "Error adding document", exception)
                shouldShowProgressbar.value = false
                updateEventSuccess.value = false
            }
        })
    }

    private fun uploadPostToElasticSearch(postId: String, createPostModel: PostModel) {
        // The request is enqueued asynchronously under the given post id.
        ElasticSearchClient.getInstance().putPost(postId, createPostModel).enqueue(object : Callback<ElasticModifyPostResult?> {
            override fun onResponse(call: Call<ElasticModifyPostResult?>, response: Response<ElasticModifyPostResult?>) {

            }

            override fun onFailure(call: Call<ElasticModifyPostResult?>, t: Throwable) {

            }
        })
    }

    fun getAllLocalImage(): List<Image> {
        // Returns an empty list when images has never been set.
        return images.value?.filter { it.mediaType == CreatePostImageMediaTypes.TYPE_IMAGE_LOCAL }?.map { it.localImage } ?: emptyList()
    }

    fun getAllLiveImage(): List<Media> {
        return images.value?.filter { it.mediaType == CreatePostImageMediaTypes.TYPE_IMAGE_LIVE }?.map { it.liveImage } ?: emptyList()
    }

    fun updateAllLocalImage(localImages: List<Image>) {
        // Keeps every non-local entry and replaces all local entries with the given list.
        val listLive = images.value?.filter { it.mediaType != CreatePostImageMediaTypes.TYPE_IMAGE_LOCAL }?.toMutableList()
                ?: mutableListOf()
        for (localImage in localImages) {
            // The index always equals listLive.size, since 0 is the size when the list is empty,
            // so each image is appended. For example, two live images plus two new local ones get
            // indices 2 and 3, and those also serve as their order values.
            val index = if (listLive.isEmpty()) 0 else listLive.size
            // A local entry carries a placeholder Media(0, "") until it is uploaded.
            listLive.add(index, CreatePostImageModel(localImage, Media(0, ""), CreatePostImageMediaTypes.TYPE_IMAGE_LOCAL, index.toLong()))
        }
        // Posted, so the list changes later, and numberOfImages is not recomputed here.
        images.postValue(listLive)
    }
}
