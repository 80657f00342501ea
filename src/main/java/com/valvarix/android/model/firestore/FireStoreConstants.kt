/*
 * Gathers the string names of Firestore collections, documents and fields used by the data-access
 * code, so paths and keys are spelled in one place. It also holds a limit of 20 typed as Long,
 * which is the type Firestore's Query.limit takes.
 */
package com.valvarix.android.model.firestore

object FireStoreConstants {
    // Collections
    const val Collection_Users = "users"
    const val Collection_Post = "posts"
    const val Collection_Tips = "tips"
    const val Collection_Categories = "categories"
    const val Collection_CategoryGroups = "categoryGroups"
    const val Collection_Ads = "ads"
    const val Collection_Bookmarks = "bookmarks"
    const val Collection_Comments = "comments"
    const val Collection_Reports = "reports"
    const val Collection_Likes = "likes"
    const val Collection_Notifications = "notifications"
    /**
     * The stored name is likedByUsers, which differs from the constant's own name.
     */
    const val Collection_LikedUsers = "likedByUsers"
    const val Collection_Banners = "banners"
    const val Collection_CategoryBanners = "categoryBanners"
    /**
     * Grouped with the collections, though named as a document.
     */
    const val Document_Image = "image"
    const val Collection_Feedbacks = "feedbacks"

    // Fields
    const val Field_Id = "id"
    const val Field_ProfileUrl = "profileUrl"
    const val Field_Name = "name"
    /**
     * The stored key is bio, not description.
     */
    const val Field_Description = "bio"
    const val Field_Address = "address"
    const val Field_FirstImageUrl = "firstImageUrl"
    /**
     * FireStorePostApi uses this as the default orderBy for its post queries.
     */
    const val Field_TS = "timestamp"
    const val Field_Category = "category"
    const val Field_Info = "info"
    const val Field_ViewCount = "viewCount"
    const val Field_IsExpired = "isExpired"
    const val Field_LastEdit = "lastEdit"
    const val Field_Url = "url"
    const val Field_Medias = "medias"
    const val Field_Location_Coord = "coord"

    const val Field_Address_Location = "location"
    const val Field_Address_Lat = "lat"
    const val Field_Address_Lon = "lon"

    const val Field_Type = "type"
    const val Field_Message = "message"

    const val Field_FCM_Token = "fcmToken"
    const val Field_Index = "index"
    const val Field_Feedback = "feedback"
    const val Field_PostId = "postId"
    const val Field_toUid = "toUid"
    const val Field_TipId = "tipId"

    const val Field_User = "user"
    const val Field_totalComments = "totalComments"
    const val Field_RelatedMerchant = "relatedMerchant"

    // Limitation
    const val Limitation: Long = 20
}
