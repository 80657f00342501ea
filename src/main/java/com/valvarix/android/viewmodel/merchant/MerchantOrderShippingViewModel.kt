/*
 * Validates a shipping form and keeps a saved copy of the delivery details. createShippingInfo
 * checks phone number, receiver, address and post number in that order. It stops at the first
 * field that fails and sets only that field's error LiveData, and it publishes a Delivery in
 * shippingInfo only when all four pass. The saved Delivery is read from and written to
 * CacheManager2.
 */
package com.valvarix.android.viewmodel.merchant

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.merchant.Delivery
import com.valvarix.android.util.cache.CacheManager2

class MerchantOrderShippingViewModel : ViewModel() {

    val savedShippingInfo = MutableLiveData<Delivery>()
    val showErrorInvalidPhoneNumber = MutableLiveData<Boolean>()
    val showErrorInvalidReceiver = MutableLiveData<Boolean>()
    val showErrorInvalidAddress = MutableLiveData<Boolean>()
    val showErrorInvalidPostNumber = MutableLiveData<Boolean>()

    val shippingInfo = MutableLiveData<Delivery>()

    /**
     * Phone and receiver only need a trimmed length of at least 1. Null fails because contains on
     * a null length returns false.
     */
    private fun validatePhoneNumber(text: String?): Boolean {
        val allowedLengthRange = 1..Int.MAX_VALUE
        val textLength = text?.trim()?.length
        return allowedLengthRange.contains(textLength)
    }

    private fun validateReceiver(text: String?): Boolean {
        val allowedLengthRange = 1..Int.MAX_VALUE
        val textLength = text?.trim()?.length
        return allowedLengthRange.contains(textLength)
    }

    /**
     * Address and post number also cap the trimmed length, at EditTextValidationStatus.MAX_ADDRESS
     * and MAX_POST_NUMBER, with both ends of the range inclusive.
     */
    private fun validateAddress(text: String?): Boolean {
        val allowedLengthRange = 1..EditTextValidationStatus.MAX_ADDRESS
        val textLength = text?.trim()?.length
        return allowedLengthRange.contains(textLength)
    }

    private fun validatePostNumber(text: String?): Boolean {
        val allowedLengthRange = 1..EditTextValidationStatus.MAX_POST_NUMBER
        val textLength = text?.trim()?.length
        return allowedLengthRange.contains(textLength)
    }

    fun createShippingInfo(phoneNumber: String?, receiver: String?, address: String?,
                           postNumber: String?) {
        // Only the first failing check sets its error, so a form with a bad phone number and a bad
        // address touches the phone error alone.
        when {
            !validatePhoneNumber(phoneNumber) -> showErrorInvalidPhoneNumber.value = false
            !validateReceiver(receiver) -> showErrorInvalidReceiver.value = false
            !validateAddress(address) -> showErrorInvalidAddress.value = false
            !validatePostNumber(postNumber) -> showErrorInvalidPostNumber.value = false
            else -> {
                // The Delivery keeps the inputs as given, untrimmed.
                shippingInfo.value = Delivery(
                    address = address, name = receiver,
                    phone = phoneNumber, postNumber = postNumber)
            }
        }
    }

    fun getHasSavedShippingInfo() {
        savedShippingInfo.value = CacheManager2.loadCache(Delivery::class.java)
    }

    /**
     * Unchecking removes the saved Delivery, using the class name as the key.
     */
    fun setHasSavedShippingInfo(isChecked: Boolean, delivery: Delivery) {
        if (isChecked) {
            CacheManager2.saveCache(delivery)
        } else {
            CacheManager2.removeCache(Delivery::class.java.name)
        }
    }


}
