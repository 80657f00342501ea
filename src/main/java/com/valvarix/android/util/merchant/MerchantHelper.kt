/*
 * Computes order prices and shipping, lists coming pickup slots, builds Swish payment requests and
 * URLs, and keeps the user's review marks in a cache. Prices flow from getOrderTotalPrice, which
 * applies quantity discounts and rounds up to one decimal, into getFinalPrice and the SEK strings,
 * and getFinalPrice in turn sets the amount on both Swish paths. Pickup days come either from
 * fixed dates or from weekday rules, and both drop any slot starting within EARLIEST_HOURS of now.
 * The payment URLs ask the Swish app to return to SWISH_CALLBACK with its result under
 * INCOMING_RESULT_KEY, which getSwishPaymentInComingModel reads back. The review helpers each
 * load, change and save one cached object through CacheManager2.
 */
package com.valvarix.android.util.merchant

import android.graphics.Bitmap
import android.net.Uri
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.valvarix.android.model.merchant.Amount
import com.valvarix.android.model.merchant.MerchantPickup
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.Message
import com.valvarix.android.model.merchant.NoRepeatDate
import com.valvarix.android.model.merchant.OrderModel
import com.valvarix.android.model.merchant.OrderPickUpModel
import com.valvarix.android.model.merchant.OrderStatuses
import com.valvarix.android.model.merchant.Payee
import com.valvarix.android.model.merchant.PickUpDays
import com.valvarix.android.model.merchant.Shipping
import com.valvarix.android.model.merchant.SwishInComingModel
import com.valvarix.android.model.merchant.SwishOutGoingModel
import com.valvarix.android.model.merchant.TimeDuration
import com.valvarix.android.model.merchant.UserMerchantReviews
import com.valvarix.android.model.merchant.UserMerchantThumbups
import com.valvarix.android.model.post.Location
import com.valvarix.android.model.repository.SwishMerchantClient
import com.valvarix.android.model.swishmerchant.SMCreatePaymentRequest
import com.valvarix.android.model.swishmerchant.SMCreatePaymentResponse
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.time.DateUtils
import java.math.RoundingMode
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import retrofit2.Callback

object MerchantHelper {
    /**
     * Number of distinct days getComingPickupsRepeat collects before its loop stops.
     */
    var COMING_PICKUP_DAYS = 10
        private set

    var SWISH_PACKAGENAME = "se.bankgirot.swish"
        private set
    /**
     * Query parameter name the payment URLs ask Swish to use for its result, and the one read back
     * from the returned Uri.
     */
    var INCOMING_RESULT_KEY = "SwishResult"
        private set
    var SWISH_CALLBACK = "app.shop.example://"
        private set
    var SWISH_MERCHANT = "SWISH_MERCHANT_NUMBER"
        private set

    /**
     * Minimum lead time: a pickup starting 36 hours or less from now is left out of both pickup
     * maps.
     */
    var EARLIEST_HOURS: Long = 36
        private set

    /**
     * A product's discount applies only when its orderNum reaches minPurchaseNumber, with rate as
     * a multiplier: price 10.0, 3 ordered, minimum 2, rate 0.8 gives 24.0, while 1 ordered gives
     * 10.0. A discount whose rate is null prices those units at 0.0.
     */
    fun getOrderTotalPrice(orders: List<MerchantProduct>): Double {
        val total = orders.map { p ->
            (p.orderNum * if (p.discount != null &&
                p.orderNum >= (p.discount?.minPurchaseNumber ?: 0))
                p.price * (p.discount?.rate ?: 0.0) else p.price)
        }.sum()

        // a fixed '.' separator so that the formatted value can be parsed back
        val df = DecimalFormat("0.0", DecimalFormatSymbols(Locale.ROOT))
        // CEILING rounds any remainder up, so a total of 24.01 becomes 24.1.
        df.roundingMode = RoundingMode.CEILING
        return df.format(total).toDouble()
    }
    /**
     * The discounted price of one unit, to at most two decimals: 3.0 at rate 0.7 gives 2.1, not
     * 2.0999999999999996.
     */
    fun getDiscountedUnitPrice(price: Double, rate: Double): Double = Math.round(price * rate * 100) / 100.0

    /**
     * Rounds up like getOrderTotalPrice (2.01 gives "2.1"), but with the default locale's symbols,
     * so the separator may be a comma.
     */
    fun roundDouble(input: Double) : String {
        val df = DecimalFormat("0.0")
        df.roundingMode = RoundingMode.CEILING
        return df.format(input)
    }
    /**
     * With no shipping the limit is 0.0 and the fee is 0.0. Limit 200, fee 49: a total of 150 pays
     * 49, a total of 200 pays nothing.
     */
    fun getActualShippingFee(totalPrice: Double, shipping: Shipping?): Double =
        if (totalPrice >= (shipping?.freeDeliveryLimit ?: 0.0)) 0.0 else shipping?.fee ?: 0.0

    /**
     * Adds the fee to the already rounded product total without rounding again.
     */
    fun getFinalPrice(orders: List<MerchantProduct>,
                      shippingFee: Double?): Double {
        return getOrderTotalPrice(orders) + (shippingFee ?: 0.0)
    }

    fun getOrderTotalPriceWithShippingFeeCurrency(orders: List<MerchantProduct>,
                                                  shippingFee: Double?): String {
        return getOrderTotalPriceWithShippingFeeCurrency(getOrderTotalPrice(orders), shippingFee)
    }
    fun getOrderTotalPriceWithShippingFeeCurrency(
        totalPrice: Double,
        shippingFee: Double?
    ): String {
        // %.1f rounds half-up in the default locale, unlike the ceiling rounding of the product
        // total.
        return String.format("%.1f SEK", (totalPrice + (shippingFee ?: 0.0)))
    }

    fun getOrderTotalPriceWithCurrency(orders: List<MerchantProduct>): String {
        return String.format("%.1f SEK", getOrderTotalPrice(orders))
    }

    /**
     * Keeps only products with a positive count.
     */
    fun getOrderProducts(orders: List<MerchantProduct>): List<MerchantProduct> {
        return orders.filter { p -> p.orderNum > 0 }
    }

    /**
     * Changes the given products in place: each one whose id appears in orders takes that order's
     * count, the rest keep theirs; the same list is returned.
     */
    fun updateOrderProductsBySelection(products: List<MerchantProduct>,
                                       orders: List<MerchantProduct>): List<MerchantProduct> {
        products.forEach { p ->
            orders.firstOrNull { o -> o.id == p.id }?.let { p.orderNum = it.orderNum }
        }
        return products
    }

    fun getComingPickupsDays(merchantPickup: MerchantPickup): Map<Calendar, List<TimeDuration>> {
        return if (merchantPickup.isRepeat) getComingPickupsRepeat(merchantPickup.repeat)
        else getComingPickupsNonRepeat(merchantPickup.nonRepeatDates)
    }
    /**
     * Entries with a null date or null durations are skipped. The result is a HashMap, so callers
     * get no day order.
     */
    fun getComingPickupsNonRepeat(pickupNonRepeats: List<NoRepeatDate>?): Map<Calendar, List<TimeDuration>> {
        val map = hashMapOf<Calendar, List<TimeDuration>>()
        val today = Calendar.getInstance()
        pickupNonRepeats?.forEach { pnr ->
            pnr.date?.let { date ->
                val day = getPickupDay(date, pnr.durations.getEarliestStartTime().roundToLong())
                // Compares the earliest slot of the day, not the day's start, with the lead time.
                if (day.timeInMillis - today.timeInMillis >
                    TimeUnit.HOURS.toMillis(EARLIEST_HOURS))
                    pnr.durations?.let { map[day] = it }
            }
        }
        return map
    }
    /**
     * Returns the smallest startTime, in seconds after midnight, or 0.0 when the list is null or
     * empty.
     */
    private fun List<TimeDuration>?.getEarliestStartTime(): Double {
        return this?.sortedBy { it.startTime }?.firstOrNull()?.startTime ?: 0.0
    }

    /**
     * day is epoch seconds; secondsOfDay is seconds after midnight. E.g. 37800 sets 10:30:00.000.
     */
    private fun getPickupDay(day: Double, secondsOfDay: Long): Calendar {
        val c = Calendar.getInstance()
        c.timeInMillis = day.toLong() * 1000
        val hour = TimeUnit.SECONDS.toHours(secondsOfDay).toInt()
        val minute = (TimeUnit.SECONDS.toMinutes(secondsOfDay) % 60).toInt()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c
    }
    /**
     * Each key is the next matching weekday at its earliest start time; each value is that
     * weekday's full list of durations.
     */
    private fun getComingPickupsRepeat(pickupRepeats: Map<String, List<TimeDuration>>?): Map<Calendar, List<TimeDuration>> {
        val map = hashMapOf<Calendar, List<TimeDuration>>()
        val today = Calendar.getInstance()
        // without any weekday the loop below could never fill the map
        if (pickupRepeats.isNullOrEmpty()) return map
        // Days added to the search start: 0 searches from tomorrow, 6 from a week after tomorrow,
        // 12 from two weeks after, and so on.
        var loop = 0
        while (map.size < COMING_PICKUP_DAYS) {
            pickupRepeats?.forEach { (d, it) ->

                if (map.size != COMING_PICKUP_DAYS) {
                    val day = getPickupDay(d,
                        pickupRepeats.getValue(d).getEarliestStartTime().roundToLong(), loop)
                    if (day.timeInMillis - today.timeInMillis >
                        TimeUnit.HOURS.toMillis(EARLIEST_HOURS))
                        // A day found in two passes gives an equal Calendar key, so it is stored
                        // once and the loop runs another pass.
                        map[day] = pickupRepeats.getValue(d)
                }
            }
            loop = loop + 6
        }

        return map
    }
    /**
     * Sets the time first, then moves at least one day ahead until the weekday matches. On a
     * Monday with "Wednesday" and nextWeekDays 0: +1 gives Tuesday, then Wednesday; with 6: +7
     * gives next Monday, then Wednesday nine days out. Today is never returned.
     */
    private fun getPickupDay(day: String, secondsOfDay: Long, nextWeekDays: Int):
                Calendar {
        val pickUpDay = PickUpDays.fromDay(day)
        val c = Calendar.getInstance()
        val hour = TimeUnit.SECONDS.toHours(secondsOfDay).toInt()
        val minute = (TimeUnit.SECONDS.toMinutes(secondsOfDay) % 60).toInt()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        c.add(Calendar.DAY_OF_MONTH, nextWeekDays + 1)
        while (c[Calendar.DAY_OF_WEEK] != pickUpDay.calendarDay)
            c.add(Calendar.DAY_OF_MONTH, 1)
        return c
    }

    fun getOrderPickup(info: String,
                       location: Location,
                       date: Double,
                       timeDuration: TimeDuration): OrderPickUpModel =
        OrderPickUpModel(info, location, date, timeDuration)

    fun getPickUpTimeDurationString(timeDuration: TimeDuration): String =
        "${DateUtils.stringFromTs((timeDuration.startTime?.toLong() ?: 0) * 1000)} - " +
                DateUtils.stringFromTs((timeDuration.endTime?.toLong() ?: 0) * 1000)

    /**
     * Fills in the order before sending: user from cache, created and confirmed times in epoch
     * seconds, and confirmed status. The amount is set only when products is non-null. The call is
     * enqueued, so the callback receives the response asynchronously.
     */
    fun createSMPaymentRequest(orderModel: OrderModel,
                               callback: Callback<SMCreatePaymentResponse>) {

        val request = SMCreatePaymentRequest()

        orderModel.user = CacheManager2.loadCache(UserModel::class.java)
        orderModel.createdTime = (System.currentTimeMillis() / 1000).toDouble()
        orderModel.confirmedTime = orderModel.createdTime
        orderModel.status = OrderStatuses.STATUS_CONFIRMED.status
        orderModel.products?.apply { request.amount = getFinalPrice(this, orderModel.shippingFee) }

        request.payeeAlias = SWISH_MERCHANT
        request.message = "LocalShop"
        request.currency = orderModel.merchant?.currency ?: "SEK"
        request.order = orderModel

        SwishMerchantClient.getInstance().createPaymentRequest(request).enqueue(callback)
    }

    /**
     * The token is inserted as given; the two callback parameters tell Swish where to return and
     * under which key.
     */
    fun getSMPaymentUrl(token: String): Uri {
        return Uri.parse("swish://paymentrequest?token=$token" +
                "&callbackurl=${SWISH_CALLBACK}" +
                "&callbackresultparameter=$INCOMING_RESULT_KEY")
    }

    /**
     * Compares schemes case-insensitively; a Uri without a scheme gives false.
     */
    fun hasSwishCallback(uri: Uri): Boolean? = uri.scheme.equals(Uri.parse(SWISH_CALLBACK).scheme, true)

    /**
     * Payee and amount stay unset when the merchant's number or the products are null. Gson then
     * omits those null fields from the JSON.
     */
    fun getSwishPaymentUrl(orderModel: OrderModel): Uri {
        val model = SwishOutGoingModel()
        orderModel.merchant?.let {
            it.swishNumber?.let { num -> model.payee = Payee(num) }
        }
        orderModel.products?.let { products ->
            model.amount = Amount(getFinalPrice(products, orderModel.shippingFee))
        }
        // A merchant name only decides whether a message is sent; the message text is the fixed
        // "LocalShop".
        orderModel.merchant?.let {
            it.name?.let {
                model.message = Message("LocalShop")
            }
        }
        val jsonString = Gson().toJson(model)
        return Uri.parse("swish://payment?data=${URLEncoder.encode(jsonString, "utf-8")}" +
                "&callbackurl=${SWISH_CALLBACK}" +
                "&callbackresultparameter=$INCOMING_RESULT_KEY")
    }

    /**
     * Returns null when the result parameter is absent. Malformed JSON in it makes Gson throw.
     */
    fun getSwishPaymentInComingModel(uri: Uri): SwishInComingModel? {
        uri.getQueryParameter(INCOMING_RESULT_KEY)?.apply {
            // rejects malformed escapes; the parameter itself is parsed as returned by the Uri
            URLDecoder.decode(this, "utf-8")
            return Gson().fromJson(this, SwishInComingModel::class.java)
        }
        return null
    }

    /**
     * Encodes a 200 by 200 QR code of a URL built from the three values as given; returns null if
     * encoding fails.
     */
    fun getQRCodeBitmap(userId: String, orderId: String, orderStatus: String): Bitmap? {
        return try {

            val bitMatrix = MultiFormatWriter().encode(
                "https://www.app.shop.example/qr-code/user/$userId?orderId=$orderId&status=$orderStatus",
                BarcodeFormat.QR_CODE, 200, 200)
            BarcodeEncoder().createBitmap(bitMatrix)

        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Appends without checking, so the same id can be stored more than once.
     */
    fun addReviewThumbups(reviewId: String) {
        var thumb = CacheManager2.loadCache(UserMerchantThumbups::class.java)
        if (thumb == null) thumb = UserMerchantThumbups(mutableListOf(reviewId))
        else thumb.reviews.add(reviewId)
        CacheManager2.saveCache(thumb)
    }

    /**
     * True only when the cached list holds an equal, non-empty id.
     */
    fun hasReviewThumbuped(reviewId: String?): Boolean {
        return CacheManager2.loadCache(UserMerchantThumbups::class.java)?.reviews?.firstOrNull {
            it == reviewId }?.isNotEmpty() == true
    }

    /**
     * Stores one review per merchant: a second call for the same merchant replaces the earlier id.
     */
    fun addUserReview(merchantId: String, reviewId: String) {
        val userMerchantReviews = CacheManager2.loadCache(UserMerchantReviews::class.java) ?:
        UserMerchantReviews(mutableMapOf())
        userMerchantReviews.reviews[merchantId] = reviewId
        CacheManager2.saveCache(userMerchantReviews)
    }

    /**
     * Does nothing when no review cache exists yet.
     */
    fun removeUserReview(merchantId: String) {
        CacheManager2.loadCache(UserMerchantReviews::class.java)?.let {
            it.reviews.remove(merchantId)
            CacheManager2.saveCache(it)
        }
    }

    /**
     * True when any review is stored under this merchant, whatever its id.
     */
    fun hasUserReview(merchantId: String) : Boolean {
        return CacheManager2.loadCache(UserMerchantReviews::class.java)?.reviews?.filter {
            merchantId == it.key }?.isNotEmpty() == true
    }

    /**
     * True only when this merchant's stored review id equals reviewId.
     */
    fun isUserReview(merchantId: String, reviewId: String?) : Boolean {
        return CacheManager2.loadCache(UserMerchantReviews::class.java)?.reviews?.filter {
            merchantId == it.key && reviewId == it.value }?.isNotEmpty() == true
    }
}
