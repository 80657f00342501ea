/*
 * Holds one merchant review: author, text, rating, thumbs-up count, timestamp and anonymity flag.
 */
package com.valvarix.android.model.merchant

import com.google.firebase.firestore.Exclude
import com.valvarix.android.model.user.UserModel

data class MerchantReview (
        @field:Exclude
        var id:String? = null,
        var user: UserModel? = null,
        var reviewText: String? = null

) {
    @JvmField
    var isAnonymous:Boolean = false
    var rating: Double = 0.0
    var thumbUpCount: Int = 0
    var timestamp: Double = 0.0

    /**
     * Assigns id on this same instance and returns it, so calls can be chained.
     */
    fun withId(id: String): MerchantReview {
        this.id = id
        return this
    }

    /**
     * True for null or zero-length text; whitespace-only text counts as not empty.
     */
    val isEmpty: Boolean
        get() = (this.reviewText == null || this.reviewText!!.isEmpty())
}
