/*
 * Declares merchant-side Firestore access: merchants and their sections, products, orders,
 * pickups, comments and reviews, plus counters, order creation and deletions. Most readers return
 * a Query that the caller runs or listens to. getMerchantOrderById and getOrderStatus instead
 * return a DocumentReference to one document.
 */
package com.valvarix.android.model.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.merchant.OrderModel

interface FireStoreMerchantApi {
    fun getMerchants(): Query
    fun getMerchantsBySection(sectionId: String): Query
    fun getMerchantProducts(merchantId: String): Query
    fun getMerchantOrders(merchantId: String): Query
    fun getMerchantPickups(merchantId: String): Query
    fun getMerchantOrderById(merchantId: String, orderId: String): DocumentReference
    fun getMerchantComments(merchantId: String): Query
    fun getMerchantReviews(merchantId: String): Query
    fun getMerchantReviewsWithEmpty(merchantId: String): Query
    /**
     * The snapshot argument is nullable, here and in getMerchantReviewsWithMoreLatest, so both
     * accept null when no snapshot is held yet.
     */
    fun getMerchantReviewsWithMoreOld(lastDocSnap: DocumentSnapshot?, merchantId: String) : Query
    fun getMerchantReviewsWithMoreLatest(firstDocSnap: DocumentSnapshot?, merchantId: String) : Query

    fun getMerchantSections(): Query
    /**
     * Returns Task<Double>, as does updateReviewThumbupCount, so completion carries a number
     * rather than nothing.
     */
    fun updateMerchantViewCount(merchantId: String): Task<Double>
    fun updateReviewThumbupCount(merchantId: String, reviewId: String) : Task<Double>
    fun createUserOrder(order: OrderModel): Task<DocumentReference>
    fun getMyOrders(uid: String): Query
    /**
     * Keyed by the Swish request id, not by an order document id.
     */
    fun getOrderStatus(swishRequestId: String): DocumentReference
    fun createMerchantReview(review: MerchantReview, merchantId: String): Task<DocumentReference>
    /**
     * Needs the order document id from the caller, unlike createUserOrder, which yields a new
     * reference.
     */
    fun createMerchantOrder(order: OrderModel, orderDocId: String): Task<Void>
    fun deleteReview(merchantId: String, reviewId: String): Task<Void>
    fun deleteMerchantComment(merchantId: String, commentDocId: String): Task<Void>

}
