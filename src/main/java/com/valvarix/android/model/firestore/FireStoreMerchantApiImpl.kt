/*
 * Builds Firestore queries, document references and writes for merchants, their sections,
 * products, pickups, comments, reviews and orders, all from one singleton whose string properties
 * name most collections and fields. Read methods return unexecuted Query or DocumentReference
 * objects, so the caller decides whether to fetch once or listen; write methods return the Task
 * from the SDK. Orders are stored twice, under orderMaps/userOrdersMap/{userId} and
 * orderMaps/merchantOrdersMap/{merchantId}, and both copies are built from the same OrderModel by
 * createOrderMaps. Review lists page through fixed-size windows using document snapshots as
 * cursors, and counters are raised inside transactions.
 */
package com.valvarix.android.model.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.valvarix.android.model.merchant.MerchantReview
import com.valvarix.android.model.merchant.OrderModel

/**
 * Each method calls FirebaseFirestore.getInstance() afresh and builds its path from the names
 * below, so changing a name here moves every read and write that uses it.
 */
object FireStoreMerchantApiImpl : FireStoreMerchantApi {
    // orders creation map
    var Collection_OrdersMap : String = "orderMaps"
        private set
    var Doc_MerchantOrdersMap: String = "merchantOrdersMap"
        private set
    var Doc_UserOrdersMap: String = "userOrdersMap"
        private set
    /**
     * Documents here are keyed by a payment request id and reached through getOrderStatus.
     */
    var Collection_OrderFailures: String = "orderFailures"

    // merchant related collection and field names
    var Collection_Merchants: String = "merchants"
        private set
    var Collection_Merchant_Sections: String = "merchantSections"
        private set
    var Collection_Merchant_Products: String = "products"
        private set
    var Collection_Merchant_PickUps: String = "pickups"
        private set
    var Collection_Merchant_Reviews: String = "reviews"
        private set
    var Collection_Merchant_Comments: String = "comments"
        private set
    var Field_Name: String = "name"
        private set
    var Field_CoverImageUrl: String = "coverImageUrl"
        private set
    var Field_Info: String = "info"
        private set
    var Field_PhoneNumber: String = "phoneNumber"
        private set
    var Field_SwishNumber: String = "swishNumber"
        private set
    var Field_ShouldUseSwishMerchant: String = "shouldUseSwishMerchant"
        private set
    var Field_Id: String = "id"
        private set
    var Field_IsActive: String = "isActive"
        private set
    var Field_ConfirmedTime: String = "confirmedTime"
        private set
    var Field_CreatedTime: String = "createdTime"
        private set
    var Field_DeliveredTime: String = "deliveredTime"
        private set
    var Field_Merchant: String = "merchant"
        private set
    var Field_Products: String = "products"
        private set
    var Field_Pickup: String = "pickup"
        private set
    var Field_TotalPrice: String = "totalPrice"
        private set
    var Field_ContactNumber: String = "contactNumber"
        private set
    var Field_Status: String = "status"
        private set
    var Field_Note: String = "note"
        private set
    var Field_Date: String = "date"
        private set
    var Field_Duration: String = "duration"
        private set
    var Field_StartTime: String = "startTime"
        private set
    var Field_EndTime: String = "endTime"
        private set
    var Field_Available: String = "available"
        private set
    var Field_Currency: String = "currency"
        private set
    var Field_Unit: String = "unit"
        private set
    var Field_Price: String = "price"
        private set
    var Field_OrderNum: String = "orderNum"
        private set
    var Field_Index: String = "index"
        private set
    /**
     * Reviews and comments are sorted on this field, newest first.
     */
    var Field_TS: String = "timestamp"
        private set
    var Field_IsAnonymous: String = "isAnonymous"
        private set
    var Field_Rating: String = "rating"
        private set
    var Field_ReviewText: String = "reviewText"
        private set
    var Field_ThumbUpCount: String = "thumbUpCount"
        private set
    var Field_SectionId: String = "sectionId"
        private set
    var Field_Delivery: String = "delivery"
        private set
    var Field_Address: String = "address"
        private set
    var Field_Phone: String = "phone"
        private set
    var Field_PostNumber: String = "postNumber"
        private set
    var Field_ShippingFee: String = "shippingFee"
        private set
    /**
     * Page size for the paged review queries; each page holds at most 20 documents.
     */
    private var Field_ReviewLimitation: Long = 20

    /**
     * Sorted by the stored index ascending, so merchants appear in the order that number sets
     * rather than by name or creation.
     */
    override fun getMerchants(): Query {
        return FirebaseFirestore.getInstance().collection(
            Collection_Merchants)
            .orderBy(
                Field_Index,
                Query.Direction.ASCENDING)
    }

    /**
     * Filters to one section while keeping index order; Firestore needs a composite index for an
     * equality filter combined with an orderBy on another field, or the query fails when run.
     */
    override fun getMerchantsBySection(sectionId: String): Query {
        return FirebaseFirestore.getInstance().collection(
            Collection_Merchants)
            .orderBy(
                Field_Index,
                Query.Direction.ASCENDING)
            .whereEqualTo(
                Field_SectionId,
                sectionId)
    }

    override fun getMerchantSections(): Query {
        return FirebaseFirestore.getInstance().collection(
            Collection_Merchant_Sections)
            .orderBy(
                Field_Index,
                Query.Direction.ASCENDING)
    }

    /**
     * Products live in a subcollection under the merchant document, so the merchant id selects the
     * parent and the index fixes display order.
     */
    override fun getMerchantProducts(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Products)
            .orderBy(
                Field_Index,
                Query.Direction.ASCENDING)
    }

    /**
     * Only pickups whose isActive is true are returned, with no explicit sort, so they come in
     * Firestore's default document-id order.
     */
    override fun getMerchantPickups(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_PickUps)
            .whereEqualTo(
                Field_IsActive,
                true)
    }

    /**
     * Comments come newest first by timestamp, with no page limit, unlike the paged review
     * queries.
     */
    override fun getMerchantComments(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Comments)
            .orderBy(
                Field_TS,
                Query.Direction.DESCENDING)
    }

    /**
     * Deletes one comment by its document id; Firestore reports success even when that document
     * does not exist.
     */
    override fun deleteMerchantComment(merchantId: String, commentDocId: String): Task<Void> {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Comments)
            .document(
                commentDocId)
            .delete()
    }

    /**
     * Returns every review newest first with no limit; the paged variants below add the
     * 20-document cap.
     */
    override fun getMerchantReviews(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .orderBy(
                Field_TS,
                Query.Direction.DESCENDING)
    }

    /**
     * First page of reviews: the 20 newest by timestamp, which suits a list that starts empty.
     */
    override fun getMerchantReviewsWithEmpty(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .orderBy(
                Field_TS,
                Query.Direction.DESCENDING)
            .limit(
                Field_ReviewLimitation)
    }

    /**
     * Loads the next older page: the cursor resumes the descending scan after lastDocSnap, so if
     * the previous page ended at the 20th newest review, this returns reviews 21 to 40.
     */
    override fun getMerchantReviewsWithMoreOld(lastDocSnap: DocumentSnapshot?, merchantId: String): Query {
        var query =  FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .orderBy(
                Field_TS,
                Query.Direction.DESCENDING)
            .limit(
                Field_ReviewLimitation)
        // A null snapshot leaves the query as the first page, the same as
        // getMerchantReviewsWithEmpty.
        lastDocSnap?.let {
            query = query.startAfter(
                lastDocSnap)
        }
        return query
    }

    /**
     * Looks for reviews newer than firstDocSnap: endBefore stops the descending scan just before
     * that snapshot, and the limit keeps at most the 20 newest of those.
     */
    override fun getMerchantReviewsWithMoreLatest(firstDocSnap: DocumentSnapshot?, merchantId: String): Query {
        var query =  FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .orderBy(
                Field_TS,
                Query.Direction.DESCENDING)
            .limit(
                Field_ReviewLimitation)
        // Without a snapshot the query again equals the first page.
        firstDocSnap?.let {
            query = query.endBefore(
                firstDocSnap)
        }
        return query
    }

    /**
     * Builds the review map by hand instead of passing the model, so only the listed keys are
     * written and null text or user fields become empty strings; add() gives the new review an
     * automatic id.
     */
    override fun createMerchantReview(review: MerchantReview, merchantId: String): Task<DocumentReference> {
        val reviewMap = HashMap<String, Any?>()
        reviewMap[Field_ReviewText] = review.reviewText ?: ""
        reviewMap[Field_IsAnonymous] = review.isAnonymous
        reviewMap[Field_TS] = review.timestamp
        reviewMap[Field_Rating] = review.rating
        val userMap = HashMap<String, Any>()
        // With no user the stored "user" value is an empty map, not null, so readers always find a
        // map under that key.
        review.user?.let {
            userMap["id"] = it.id ?: ""
            userMap["name"] = it.name ?: ""
            userMap["profileUrl"] = it.profileUrl ?: ""
        }
        reviewMap["user"] = userMap
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .add(
                reviewMap)
    }

    /**
     * Reads the user's copy of orders from orderMaps/userOrdersMap/{uid}, newest createdTime
     * first.
     */
    override fun getMyOrders(uid: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_OrdersMap)
            .document(
                Doc_UserOrdersMap)
            .collection(
                uid)
            .orderBy(
                Field_CreatedTime,
                Query.Direction.DESCENDING)
    }

    /**
     * Same layout for the merchant copy, keyed by merchant id, newest first.
     */
    override fun getMerchantOrders(merchantId: String): Query {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_OrdersMap)
            .document(
                Doc_MerchantOrdersMap)
            .collection(
                merchantId)
            .orderBy(
                Field_CreatedTime,
                Query.Direction.DESCENDING)
    }

    /**
     * Writes the user copy with an automatic document id; the returned DocumentReference carries
     * that id.
     */
    override fun createUserOrder(order: OrderModel): Task<DocumentReference> {
        val ordersMap = createOrderMaps(order)
        return FirebaseFirestore
            .getInstance()
            .collection(Collection_OrdersMap)
            .document(
                Doc_UserOrdersMap)
            .collection(
                order.user?.id ?: "")
            .add(
                ordersMap)
    }

    /**
     * Writes the merchant copy under a given id with set(), which replaces any document already
     * there; passing the id of the user copy keeps both copies under the same id.
     */
    override fun createMerchantOrder(order: OrderModel, orderDocId: String): Task<Void> {
        val ordersMap = createOrderMaps(order)
        return FirebaseFirestore
            .getInstance()
            .collection(Collection_OrdersMap)
            .document(
                Doc_MerchantOrdersMap)
            .collection(
                order.merchant?.id ?: "")
            .document(
                orderDocId)
            .set(
                ordersMap)
    }

    /**
     * Flattens an OrderModel into nested maps and lists for Firestore, filling nulls with
     * defaults: empty strings for text and 0.0 for times and prices. Both order copies go through
     * it, so they hold the same fields.
     */
    private fun createOrderMaps(order: OrderModel): MutableMap<String, Any?> {
        val ordersMap = HashMap<String, Any?>()
        ordersMap[Field_ContactNumber] = order.contactNumber ?: ""
        // Times are stored as numbers, so an unconfirmed or undelivered order carries 0.0 rather
        // than a missing field.
        ordersMap[Field_ConfirmedTime] = order.confirmedTime ?: 0.0
        ordersMap[Field_CreatedTime] = order.createdTime ?: 0.0
        ordersMap[Field_DeliveredTime] = order.deliveredTime ?: 0.0
        ordersMap[Field_TotalPrice] = order.totalPrice ?: 0.0
        ordersMap[Field_Status] = order.status
        ordersMap[Field_Note] = order.note ?: ""
        val merchantMap = HashMap<String, Any?>()
        // Only these merchant fields are copied into the order; a null merchant leaves an empty
        // map.
        order.merchant?.let {
            merchantMap[Field_Name] = it.name ?: ""
            merchantMap[Field_Id] = it.id ?: ""
            merchantMap[Field_CoverImageUrl] = it.coverImageUrl ?: ""
            merchantMap[Field_PhoneNumber] = it.phoneNumber ?: ""
            merchantMap[Field_SwishNumber] = it.swishNumber ?: ""
            merchantMap[Field_ShouldUseSwishMerchant] = it.shouldUseSwishMerchant
            merchantMap[Field_Currency] = it.currency ?: ""
            merchantMap[Field_Info] = it.info ?: ""
        }
        ordersMap[Field_Merchant] = merchantMap
        val userMap = HashMap<String, Any?>()
        order.user?.let {
            userMap["id"] = it.id ?: ""
            userMap["name"] = it.name ?: ""
            userMap["profileUrl"] = it.profileUrl ?: ""
        }
        ordersMap["user"] = userMap
        // Delivery and pickup are exclusive: this let returns Unit after its last assignment,
        // which is non-null, so run executes only when delivery is null. A delivery order gets
        // delivery and shippingFee keys and no pickup key; any other order gets a pickup map,
        // empty if pickup is also null.
        order.delivery?.let {
            val deliveryMap = HashMap<String, Any?>()
            deliveryMap[Field_Address] = it.address ?: ""
            deliveryMap[Field_Name] = it.name ?: ""
            deliveryMap[Field_Phone] = it.phone ?: ""
            deliveryMap[Field_PostNumber] = it.postNumber ?: ""
            ordersMap[Field_Delivery] = deliveryMap
            ordersMap[Field_ShippingFee] = order.shippingFee ?: 0.0
        } ?: run {
            val pickupMap = HashMap<String, Any?>()
            order.pickup?.let {
                pickupMap[Field_Info] = it.info ?: ""
                pickupMap[Field_Date] = it.date ?: 0.0
                it.location?.let {
                    val coordMap = HashMap<String, Any>()
                    // Missing coordinates are stored as the integer 0, while the other numeric
                    // defaults here are 0.0.
                    coordMap["lat"] = it.coord?.lat ?: 0
                    coordMap["lon"] = it.coord?.lon ?: 0
                    val locationMap = HashMap<String, Any>()
                    locationMap["address"] = it.address ?: ""
                    locationMap["coord"] = coordMap
                    pickupMap["location"] = locationMap
                }
                it.duration?.let {
                    val durationMap = HashMap<String, Any?>()
                    durationMap[Field_StartTime] = it.startTime ?: 0.0
                    durationMap[Field_EndTime] = it.endTime ?: 0.0
                    pickupMap[Field_Duration] = durationMap
                }
            }
            ordersMap[Field_Pickup] = pickupMap
        }
        // Each product is copied with its fields and a list of media maps, so the order keeps its
        // own copy of product data instead of references to product documents.
        val productsMap = ArrayList<Any?>()
        order.products?.let {
            for (product in it) {
                val productMap = HashMap<String, Any?>()
                productMap[Field_Id] = product.id ?: ""
                productMap[Field_Available] = product.available ?: 0
                // A product with no currency is recorded as "SEK", whereas the merchant map falls
                // back to an empty string.
                productMap[Field_Currency] = product.currency ?: "SEK"
                productMap[Field_Info] = product.info ?: ""
                productMap[Field_Name] = product.name ?: ""
                productMap[Field_Unit] = product.unit ?: ""
                // A null isActive is stored as true.
                productMap[Field_IsActive] = product.isActive ?: true
                productMap[Field_Price] = product.price
                productMap[Field_OrderNum] = product.orderNum
                var mediasMap = ArrayList<Any?>()
                product.medias?.let {
                    for (media in it) {
                        val mediaMap = HashMap<String, Any?>()
                        mediaMap["type"] = media.type ?: 0
                        mediaMap["url"] = media.url ?: ""
                        mediasMap.add(mediaMap)
                    }
                }
                productMap["medias"] = mediasMap
                productsMap.add(productMap)
            }
        }
        ordersMap[Field_Products] = productsMap
        return ordersMap
    }

    /**
     * Increments thumbUpCount inside a transaction so concurrent taps are not lost: the SDK reruns
     * the function if the document changes before commit. A missing field counts as 0.0, so the
     * first thumb-up stores 1.0, and the task completes with the new count.
     */
    override fun updateReviewThumbupCount(merchantId: String, reviewId: String): Task<Double> {
        val reviewDoc = FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .document(
                reviewId)

        return FirebaseFirestore
            .getInstance()
            .runTransaction { transaction ->
                val reviewSnap = transaction.get(reviewDoc)
                var currThumbupCount = reviewSnap.getDouble(Field_ThumbUpCount)
                currThumbupCount = (currThumbupCount ?: 0.0) + 1
                // update() needs the document to exist, so a missing review makes the task fail
                // instead of creating it.
                transaction.update(reviewDoc, Field_ThumbUpCount, currThumbupCount)
                currThumbupCount.toDouble()
            }
    }

    /**
     * Same increment pattern on the merchant's viewCount field, named here by a literal rather
     * than a property; a stored 41.0 becomes 42.0 and the task yields 42.0.
     */
    override fun updateMerchantViewCount(merchantId: String): Task<Double> {
        val merchantDoc = FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)

        return FirebaseFirestore
            .getInstance()
            .runTransaction { transaction ->
                val merchantSnap = transaction.get(merchantDoc)
                var currViewCount = merchantSnap.getDouble("viewCount")
                currViewCount = (currViewCount ?: 0.0) + 1
                transaction.update(merchantDoc, "viewCount", currViewCount)
                currViewCount.toDouble()
            }
    }

    /**
     * Deletes a review by id; its thumb-up count goes with the document.
     */
    override fun deleteReview(merchantId: String, reviewId: String): Task<Void> {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_Merchants)
            .document(
                merchantId)
            .collection(
                Collection_Merchant_Reviews)
            .document(
                reviewId)
            .delete()
    }

    /**
     * Points at one order in the merchant's copy, letting the caller read, listen to or update
     * that document.
     */
    override fun getMerchantOrderById(merchantId: String, orderId: String): DocumentReference {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_OrdersMap)
            .document(
                Doc_MerchantOrdersMap)
            .collection(
                merchantId)
            .document(
                orderId)
    }

    /**
     * Returns the orderFailures document named by the payment request id, unfetched, so the caller
     * decides between a single read and a listener.
     */
    override fun getOrderStatus(swishRequestId: String): DocumentReference {
        return FirebaseFirestore
            .getInstance()
            .collection(
                Collection_OrderFailures)
            .document(
                swishRequestId)
    }
}
