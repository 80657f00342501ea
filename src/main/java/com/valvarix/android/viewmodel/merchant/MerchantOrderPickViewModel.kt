/*
 * Holds the state of a pickup order form as LiveData and builds the final pickup from it. Pickup
 * locations are loaded from Firestore into merchantPickups. The UI then picks a location by index,
 * a day by its Calendar key in merchantPickupDays and a time slot by index, and each earlier
 * choice clears the later ones. validatePhoneNumber and setPickupTimeDuration both feed
 * isActionBtnEnabled, which becomes true only once a phone number, a day and a time are all set.
 * getOrderPickup reads the three chosen values and returns null until all are present.
 */
package com.valvarix.android.viewmodel.merchant

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantPickup
import com.valvarix.android.model.merchant.OrderPickUpModel
import com.valvarix.android.model.merchant.TimeDuration
import com.valvarix.android.model.post.Coord
import com.valvarix.android.model.post.Location
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.merchant.MerchantHelper

import java.util.Calendar

class MerchantOrderPickViewModel : ViewModel() {

    val merchantPickups = MutableLiveData<List<MerchantPickup>>()

    val merchantPickupLocation = MutableLiveData<MerchantPickup>()
    val merchantPickupDays = MutableLiveData<Map<Calendar, List<TimeDuration>>>()
    val merchantPickupDay = MutableLiveData<Calendar>()
    val merchantPickupTimeDurations = MutableLiveData<List<TimeDuration>>()
    val merchantPickupTimeDuration = MutableLiveData<TimeDuration>()

    val isEmptyView = MutableLiveData<Boolean>()
    val title = MutableLiveData<String>()
    val isActionBtnEnabled = MutableLiveData<Boolean>()
    val isLocationSelected = MutableLiveData<Boolean>()
    val isDaySelected = MutableLiveData<Boolean>()

    val savedPhoneNumber = MutableLiveData<String>()
    val isPhoneNumberValid = MutableLiveData<Boolean>()

    /**
     * Null input only disables the button and leaves isPhoneNumberValid as it was. A trimmed
     * length of 0 marks the number invalid, and any length of 1 or more marks it valid, so "  5 "
     * (length 1) passes while "   " (length 0) fails.
     */
    fun validatePhoneNumber(text: String?) {
        val textLength = text?.trim()?.length
        val invalid  = (-1..0).contains(textLength)
        val valid = (1..Int.MAX_VALUE).contains(textLength)

        when {
            textLength == null -> {
                isActionBtnEnabled.value = false
            }
            invalid -> {
                isPhoneNumberValid.value = false
                isActionBtnEnabled.value = false
            }
            valid -> {
                isPhoneNumberValid.value = true
                // The action button needs a day and a time too, so a valid phone number alone does
                // not enable it.
                isActionBtnEnabled.value = isDaySelected.value == true && merchantPickupTimeDuration.value != null
            }
            else -> isActionBtnEnabled.value = false
        }
    }

    /**
     * Copies the contact stored under SP_SAVE_PICKUP_CONTACT into savedPhoneNumber for its
     * observers.
     */
    fun getHasSavedPhoneNumber() {
        savedPhoneNumber.value = CacheManager2.readString(SharePreferenceKeysValues.SP_SAVE_PICKUP_CONTACT)
    }

    /**
     * When checked, the given text replaces the stored contact; when unchecked, the stored contact
     * is removed and no longer kept for later orders.
     */
    fun setHasSavedPhoneNumber(isChecked: Boolean, text: String) {
        if (isChecked) {
            CacheManager2.storeString(SharePreferenceKeysValues.SP_SAVE_PICKUP_CONTACT, text)
        } else {
            CacheManager2.removeCache(SharePreferenceKeysValues.SP_SAVE_PICKUP_CONTACT)
        }
    }

    /**
     * Fetches the pickups once, not as a live listener; on failure only a stack trace is printed
     * and every LiveData keeps its previous value.
     */
    fun getMerchantPickups(id: String) {
        FireStoreMerchantApiImpl.getMerchantPickups(id).get()
            .addOnSuccessListener { snapshot ->
                val result = mutableListOf<MerchantPickup>()
                snapshot.forEach { document ->
                    try {
                        // A document that fails to map throws a RuntimeException, which is caught
                        // below so one bad document does not lose the whole list.
                        val pickup = document.toObject(MerchantPickup::class.java)
                        result.add(pickup)
                    } catch (e: RuntimeException) {
                        // documents that can't be mapped are skipped
                    }
                }

                isEmptyView.value = result.isEmpty()

                merchantPickups.postValue(result)
            }
            .addOnFailureListener { it.printStackTrace() }
    }

    /**
     * Choosing a location clears the day and time and disables the action button until they are
     * chosen again. An index outside the list throws from get rather than yielding null.
     */
    fun setPickupLocation(index: Int) {
        val merchantPickupLocation = merchantPickups.value?.get(index)
        if (merchantPickupLocation != null) {
            this.merchantPickupLocation.value = merchantPickupLocation
            isLocationSelected.value = true
            merchantPickupDay.value = null
            merchantPickupTimeDuration.value = null
            isDaySelected.value = false
            isActionBtnEnabled.value = false
        }
    }

    /**
     * The key must be a Calendar already present in merchantPickupDays; an unknown key changes
     * nothing. A new day loads its own slots and clears the chosen slot.
     */
    fun setPickupDay(key: Calendar) {
        val dayTimeDurations = merchantPickupDays.value?.get(key)
        if (dayTimeDurations != null) {
            merchantPickupDay.value = key
            merchantPickupTimeDurations.value = dayTimeDurations
            merchantPickupTimeDuration.value = null
            isDaySelected.value = true
            isActionBtnEnabled.value = false
        }
    }

    /**
     * isActionBtnEnabled copies isPhoneNumberValid, so it stays null or false until
     * validatePhoneNumber has accepted a number.
     */
    fun setPickupTimeDuration(index: Int) {
        val timeDuration = merchantPickupTimeDurations.value?.get(index)
        if (timeDuration != null) {
            merchantPickupTimeDuration.value = timeDuration
            isActionBtnEnabled.value = isPhoneNumberValid.value
        }
    }

    fun getOrderPickup(): OrderPickUpModel? {
        val location = merchantPickupLocation.value
        val day = merchantPickupDay.value
        val time = merchantPickupTimeDuration.value

        return when {
            location != null && day != null && time != null -> {
                // Missing info becomes an empty string and a missing location becomes an empty
                // Location at 0.0, 0.0; the day is passed in seconds, so 1700000000000 ms becomes
                // 1700000000.0.
                MerchantHelper.getOrderPickup(
                    location.info ?: "",
                    location.location ?: Location("", Coord(0.0,0.0)),
                    day.timeInMillis / 1000.0,
                    time
                )
            }
            else -> null
        }

    }


}
