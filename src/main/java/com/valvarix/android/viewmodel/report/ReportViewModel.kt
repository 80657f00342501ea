/*
 * Holds the state of a report form and sends it to Firestore. validateReport sets the enabled flag
 * and status from the typed text, and createReport checks the email and that flag before building
 * a ReportModel and sending it. Progress, email errors and the final outcome reach the screen only
 * through the LiveData fields.
 */
package com.valvarix.android.viewmodel.report

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.valvarix.android.constant.EditTextValidationStatus
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.model.post.ReportModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.report.ReportActivity

class ReportViewModel : ViewModel() {
    var report = MutableLiveData<String>()
    var appVersion = MutableLiveData<String>()
    var email = MutableLiveData<String>()
    var reportCommentMessage = MutableLiveData<String>()

    var isActionButtonEnabled = MutableLiveData<Boolean>()
    var shouldShowProgressbar = MutableLiveData<Boolean>()
    var shouldShowEmailInvalid = MutableLiveData<Boolean>()
    var createReportSuccess = MutableLiveData<Boolean>()
    var reportValidateStatus: MutableLiveData<Int> = MutableLiveData()
    var userModel : MutableLiveData<UserModel> = MutableLiveData()

    fun readUserData(){
        // postValue delivers on the main thread later, so userModel.value can still be null just
        // after this returns, and a cache miss posts null.
        val user : UserModel? = CacheManager2.loadCache(UserModel::class.java)
        userModel.postValue(user)
    }

    private fun isValid () : Boolean{
        return isActionButtonEnabled.value ?: false
    }

    fun validateReport(text : String?, emailText : String?) {
        // Kotlin's toString on a null argument yields the text "null", so a null text counts as
        // four characters below.
        report.value = text.toString()
        this.email.value = emailText.toString()
        // Length is taken after trimming: "  ab " gives 2 and reaches WITHIN_RANGE, blank input
        // gives 0 and DEFAULT_0, and anything above MAX_OF_REPORT gives OVER_RANGE.
        val cnt = report.value?.trim()?.length
        if (cnt in -1..0) {
            isActionButtonEnabled.value = false
            reportValidateStatus.value = EditTextValidationStatus.DEFAULT_0
        } else if (cnt in 1..ReportActivity.Companion.MAX_OF_REPORT) {
            isActionButtonEnabled.value = true
            reportValidateStatus.value = EditTextValidationStatus.WITHIN_RANGE
        } else {
            isActionButtonEnabled.value = false
            reportValidateStatus.value = EditTextValidationStatus.OVER_RANGE
        }
    }

    fun createReport(postDocId: String){
        // The email check runs first, then isValid reads the flag from the latest validateReport
        // call, so a report is sent only once validation has enabled the button.
        if(GeneralUtils.isValidEmail(email.value.toString())){
            if(isValid()){
                shouldShowProgressbar.value = true
                createPostReport(postDocId, getReportModel())
            }else{
                isActionButtonEnabled.value = false
            }
        }else{
            shouldShowEmailInvalid.value = true
        }
    }

    private fun getReportModel() : ReportModel{
        val model = ReportModel()
        model.message = getReportText()
        // Whole seconds since the epoch, cut before conversion: 1700000000999 ms becomes
        // 1700000000.0.
        model.timestamp = (System.currentTimeMillis()/1000).toDouble()
        model.user = userModel.value
        return model
    }

    private fun createPostReport(docId: String, reportModel: ReportModel){
        FireStoreApiImplementation.createPostReport(docId, reportModel)
            .addOnSuccessListener(OnSuccessListener<Void> {
                shouldShowProgressbar.value = false
                createReportSuccess.value = true
            })
            .addOnFailureListener(OnFailureListener {
                shouldShowProgressbar.value = false
                createReportSuccess.value = false
            })
    }

    private fun getReportText() : String{
        var result = StringBuilder()
        // Produces "[version-device] email: report: comment " with a trailing space, and any unset
        // LiveData value is appended as "null".
        result.append("[")
        result.append(appVersion.value)
        result.append("-")
        result.append(GeneralUtils.getDeviceInfo())
        result.append("] ")
        result.append(email.value).append(": ")
        result.append(report.value).append(": ")
        result.append(reportCommentMessage.value)
        result.append(" ")
        return result.toString()
    }
}
