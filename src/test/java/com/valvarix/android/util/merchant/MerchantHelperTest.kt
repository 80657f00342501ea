/*
 * Exercises the shop's arithmetic and checks through MerchantHelper and
 * MerchantOrderShippingViewModel: order totals with quantity discounts, shipping fees around the
 * free-delivery limit, coming pickup days and shipping-form validation. Each test builds plain
 * model objects, calls the helper or view model, and compares the result with numbers worked out
 * by hand.
 */
package com.valvarix.android.util.merchant

import com.valvarix.android.model.merchant.MerchantPickup
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.model.merchant.NoRepeatDate
import com.valvarix.android.model.merchant.ProductDiscount
import com.valvarix.android.model.merchant.Shipping
import com.valvarix.android.model.merchant.TimeDuration
import com.valvarix.android.viewmodel.merchant.MerchantOrderShippingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The rules under the shop's jobs: prices, pickup days and the shipping form's checks. */
@RunWith(RobolectricTestRunner::class)
class MerchantHelperTest {

    @Test
    fun finalPriceDiscountsFromTheMinimumAndAddsShippingBelowTheFreeLimit() {
        val tofu = MerchantProduct(discount = ProductDiscount(0.8, 3)).apply { price = 25.0; orderNum = 2 }
        val rice = MerchantProduct().apply { price = 12.99; orderNum = 3 }
        assertEquals(89.0, MerchantHelper.getOrderTotalPrice(listOf(tofu, rice)), 1e-9) // 50 + 38.97 rounded up
        tofu.orderNum = 3
        // At three units the 0.8 factor applies: 3 × 25 × 0.8 = 60, and 60 + 38.97 = 98.97, which
        // rounds up to 99.
        assertEquals(99.0, MerchantHelper.getOrderTotalPrice(listOf(tofu, rice)), 1e-9) // 60 + 38.97 rounded up
        val shipping = Shipping(fee = 49.0, freeDeliveryLimit = 300.0)
        // The fee is charged only strictly below the limit: 299.9 pays 49, while exactly 300.0
        // pays nothing.
        assertEquals(49.0, MerchantHelper.getActualShippingFee(299.9, shipping), 0.0)
        assertEquals(0.0, MerchantHelper.getActualShippingFee(300.0, shipping), 0.0)
        // The fee passed in is added to the rounded goods total: 99 + 49 = 148.
        assertEquals(148.0, MerchantHelper.getFinalPrice(listOf(tofu, rice), 49.0), 1e-9)
    }

    @Test
    fun comingPickupDaysAreTenWeeklyOrTheOneOffDatesAndNoneWithin36Hours() {
        // Slot bounds are seconds from the start of the day, so this slot runs from midnight for
        // one hour.
        val slot = TimeDuration(0.0, 3600.0)
        // No listed pickup day may fall within the next 36 hours.
        val soonest = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(36)
        val weekly = MerchantPickup().apply { isRepeat = true; repeat = mapOf("wednesday" to listOf(slot), "saturday" to listOf(slot)) }
        val days = MerchantHelper.getComingPickupsDays(weekly).keys
        // Two repeating weekdays give ten days in all, split five and five as the next checks
        // show.
        assertEquals(10, days.size)
        assertTrue(days.all { it.timeInMillis > soonest })
        assertEquals(setOf(Calendar.WEDNESDAY, Calendar.SATURDAY), days.map { it[Calendar.DAY_OF_WEEK] }.toSet())
        assertEquals(5, days.count { it[Calendar.DAY_OF_WEEK] == Calendar.WEDNESDAY })

        val now = System.currentTimeMillis() / 1000.0
        val noon = TimeDuration(43200.0, 46800.0)
        val oneOff = MerchantPickup().apply {
            isRepeat = false
            // Dates are in seconds, one and three days from now. Noon on the one-day date is never
            // more than 36 hours away, so only the three-day date is expected to remain.
            nonRepeatDates = listOf(1.0, 3.0).map { d -> NoRepeatDate().apply { date = now + d * 86400; durations = listOf(noon) } }
        }
        val dates = MerchantHelper.getComingPickupsDays(oneOff).keys.single()
        // The listed time takes its hour from the slot start, 43200 s, which is 12:00.
        assertEquals(12, dates[Calendar.HOUR_OF_DAY])
        assertTrue(dates.timeInMillis > soonest)

        // a date whose time slots are not set yet is listed from midnight, with no slot
        oneOff.nonRepeatDates = listOf(NoRepeatDate().apply { date = now + 3 * 86400; durations = listOf() })
        // The kept date is still listed, but its value is an empty slot list.
        assertEquals(listOf<TimeDuration>(), MerchantHelper.getComingPickupsDays(oneOff).values.single())
    }

    @Test
    fun shippingFieldsAreCheckedInOrderAndOnlyAValidFormPasses() {
        // Each call gets one bad field and good values before it. A flag left at false marks the
        // first field that failed, and no call yet has set shippingInfo.
        val form = MerchantOrderShippingViewModel()
        form.createShippingInfo(" ", "Anna", "Ringvägen 1", "11726")
        assertEquals(false, form.showErrorInvalidPhoneNumber.value)
        form.createShippingInfo("0701112233", "", "Ringvägen 1", "11726")
        assertEquals(false, form.showErrorInvalidReceiver.value)
        form.createShippingInfo("0701112233", "Anna", "x".repeat(201), "11726")
        assertEquals(false, form.showErrorInvalidAddress.value)
        form.createShippingInfo("0701112233", "Anna", "Ringvägen 1", "1172600")
        assertEquals(false, form.showErrorInvalidPostNumber.value)
        assertNull(form.shippingInfo.value)
        // Only a form with every field valid produces shippingInfo.
        form.createShippingInfo("0701112233", "Anna", "x".repeat(200), "117260")
        assertEquals("117260", form.shippingInfo.value!!.postNumber)
    }
}
