/*
 * Loads merchant sections from Firestore when the view model is created and pairs each section
 * with the cached merchants that belong to it. The resulting list is published and written to the
 * cache. isRefreshingDone is set on both success and failure, so a refresh indicator can stop
 * either way. getMerchantSection can be called again to refresh.
 */
package com.valvarix.android.viewmodel.merchant

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantSectionModel
import com.valvarix.android.model.merchant.MerchantSections
import com.valvarix.android.model.merchant.Merchants
import com.valvarix.android.util.cache.CacheManager2

class MerchantViewModel : ViewModel() {

    var isRefreshingDone = MutableLiveData<Boolean>()
    var merchantSections = MutableLiveData<List<MerchantSectionModel>>()

    init {
        getMerchantSection()
    }

    fun getMerchantSection() {
        FireStoreMerchantApiImpl.getMerchantSections()
            .get()
            .addOnSuccessListener { querySnapshot ->
                val newlyCreatedSections = ArrayList<MerchantSectionModel>()
                val merchants = CacheManager2.loadCache(Merchants::class.java)?.merchants

                for (document in querySnapshot) {
                    try {
                        // A document that fails to convert throws a RuntimeException and is
                        // skipped, so one bad section does not drop the others.
                        document.toObject(MerchantSectionModel::class.java).withId(document.id)
                            .apply {
                                // Merchants are matched by sectionId and sorted by order. A
                                // section is kept only if at least one cached merchant matches.
                                // For example, three sections where one has no merchants publish
                                // two. If the merchant cache is absent, every section is dropped
                                // and an empty list is published.
                                merchants?.filter {
                                    id == it.sectionId
                                }?.sortedBy {
                                    it.order
                                }?.takeIf {
                                    it.isNotEmpty()
                                }?.let {
                                    this.merchants = it
                                    newlyCreatedSections.add(this)
                                }
                            }
                    } catch (e: RuntimeException) {
                    }
                }
                merchantSections.postValue(newlyCreatedSections)
                // The cache is overwritten with this list even when it is empty.
                CacheManager2.saveCache(MerchantSections(newlyCreatedSections))
                isRefreshingDone.value = true
            }
            .addOnFailureListener { exception ->
                exception.printStackTrace()
                // On failure, merchantSections and the cache keep their earlier contents.
                isRefreshingDone.value = true
            }
    }
}
