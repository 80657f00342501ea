/*
 * Collects a feedback text and e-mail, turns the text's length into a status and a send-enabled
 * flag, and on submit writes a FeedbackModel through FireStoreApiImplementation. validateReport
 * must run before createReport, which reads the flag and the report and e-mail values it stores.
 * The write's listeners report progress and result through LiveData.
 */
package com.valvarix.android.viewmodel.menu.feedback

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.user.FeedbackModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.menu.feedback.FeedbackActivity

class FeedbackViewModel : ViewModel() {
    var appVersion: MutableLiveData<String> = MutableLiveData()
    var report: MutableLiveData<String> = MutableLiveData()
    var email: MutableLiveData<String> = MutableLiveData()
    var isActionButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()
    var shouldShowProgressbar: MutableLiveData<Boolean> = MutableLiveData()
    var shouldShowEmailInvalid: MutableLiveData<Boolean> = MutableLiveData()
    var createReportSuccess: MutableLiveData<Boolean> = MutableLiveData()
    var reportValidateStatus: MutableLiveData<Int> = MutableLiveData()
    var userModel: MutableLiveData<UserModel> = MutableLiveData()

    fun readUserData() {
        val user = CacheManager2.loadCache<UserModel>(UserModel::class.java)
        userModel.postValue(user)
    }

    /**
     * Before any validation the flag is null, which counts as invalid.
     */
    private fun isValid(): Boolean = isActionButtonEnabled.value ?: false

    fun validateReport(viewReport: String?, viewEmail: String?) {
        report.value = viewReport.toString()
        email.value = viewEmail.toString()
        // The trimmed length picks the case: a report of only spaces trims to 0 and disables
        // sending, 1 up to MAX_OF_FEEDBACK enables it, and longer text disables it with
        // OVER_RANGE.
        when (report.value?.trim()?.length) {
            in IntRange(start = -1, endInclusive = 0) -> {
                isActionButtonEnabled.value = false
                reportValidateStatus.value = EditTextValidationStatus.DEFAULT_0
            }
            in IntRange(start = 1, endInclusive = FeedbackActivity.MAX_OF_FEEDBACK) -> {
                isActionButtonEnabled.value = true
                reportValidateStatus.value = EditTextValidationStatus.WITHIN_RANGE
            }
            else -> {
                isActionButtonEnabled.value = false
                reportValidateStatus.value = EditTextValidationStatus.OVER_RANGE
            }
        }
    }

    fun createReport() {
        // The e-mail is checked first, so a bad address shows its error even when the report is
        // also invalid.
        if (GeneralUtils.isValidEmail(email.value.toString())) {
            if (isValid()) {
                shouldShowProgressbar.value = true
                createPostReport(getReportModel())
            } else
                isActionButtonEnabled.value = false
        } else {
            shouldShowEmailInvalid.value = true
        }
    }

    private fun getReportModel(): FeedbackModel {
        val reportModel = FeedbackModel()
        reportModel.feedback = getReportText()
        // The Long division drops the fraction before conversion: 1700000123456 ms becomes
        // 1700000123, then 1.700000123E9.
        reportModel.timestamp = System.currentTimeMillis().div(1000).toDouble()
        // postValue in readUserData sets this later on the main thread, so it can still be null
        // right after that call.
        reportModel.user = userModel.value
        return reportModel
    }

    private fun createPostReport(feedbackModel: FeedbackModel) {
        // Both outcomes hide the progress bar; only the success flag tells them apart.
        FireStoreApiImplementation.createFeedback(feedbackModel)
                .addOnSuccessListener { documentReference ->
                    shouldShowProgressbar.value = false
                    createReportSuccess.value = true
                }
                .addOnFailureListener({ e ->
                    shouldShowProgressbar.value = false
                    createReportSuccess.value = false
                })
    }

    /**
     * Gives "[appVersion-deviceInfo] email: report"; a null part is written as the text null.
     */
    private fun getReportText() = "[" + appVersion.value + "-" + GeneralUtils.getDeviceInfo() + "] " + email.value + ": " + report.value
}
