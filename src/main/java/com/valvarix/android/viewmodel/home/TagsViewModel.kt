/*
 * Reads every tip document from Firestore on each readTips call, skips documents that do not map
 * to TipModel, and publishes the list together with a flag that says whether it is empty.
 */
package com.valvarix.android.viewmodel.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valvarix.android.model.firestore.FireStorePostApiImpl
import com.valvarix.android.model.tips.TipModel

class TagsViewModel : ViewModel() {

    var tipModels = MutableLiveData<MutableList<TipModel>>()
    var isEmptyView = MutableLiveData<Boolean>()

    fun readTips() {
        val tipList  = mutableListOf<TipModel>()
        FireStorePostApiImpl.getTips().get()
            .addOnSuccessListener { documentSnapshots ->
                for(snapshot in documentSnapshots.getDocuments()){
                    try {
                        // A null result or a mapping exception leaves the document out.
                        val tipModel = snapshot.toObject(TipModel::class.java)
                        tipModel?.let {
                            tipList.add(tipModel)

                        }
                    }
                    catch (ex : RuntimeException){
                        //model not match
                    }
                }

                // Set synchronously, before the posted list arrives. Both values are only set on
                // success, so a failed query leaves them unchanged.
                isEmptyView.value=tipList.isEmpty()
                tipModels.postValue(tipList)
            }

    }

}
