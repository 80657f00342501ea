/*
 * Finds a merchant section by exact id in the cached MerchantSections and posts that section and
 * its merchant list. Both values are posted as null when the cache can't be loaded or no section
 * matches.
 */
package com.valvarix.android.viewmodel.merchant.section

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.merchant.MerchantSectionModel
import com.valvarix.android.model.merchant.MerchantSections
import com.valvarix.android.util.cache.CacheManager2

class MerchantSectionViewModel : ViewModel() {
    var merchantSection = MutableLiveData<MerchantSectionModel?>()
    var merchants = MutableLiveData<List<MerchantModel>?>()

    fun getMerchantSectionInfo(sectionId: String) {
        val models = CacheManager2.loadCache(MerchantSections::class.java)?.sections

        val model = models?.firstOrNull { merchantSection ->
            sectionId == merchantSection.id
        }

        merchants.postValue(model?.merchants)
        merchantSection.postValue(model)
    }
}
