/*
 * Keeps a live list of a merchant's active products from Firestore. Each snapshot is mapped to
 * MerchantProduct with its document id attached, and inactive or unmappable documents are dropped.
 * The previous list is handed to MerchantHelper.updateOrderProductsBySelection before the new list
 * replaces it.
 */
package com.valvarix.android.viewmodel.merchant

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.model.firestore.FireStoreMerchantApiImpl
import com.valvarix.android.model.merchant.MerchantProduct
import com.valvarix.android.util.merchant.MerchantHelper

class MerchantOrderProductViewModel : ViewModel() {

    val merchantProducts = MutableLiveData<List<MerchantProduct>>()

    val isEmptyView = MutableLiveData<Boolean>()
    val title = MutableLiveData<String>()

    fun getMerchantProducts(id: String) {
        FireStoreMerchantApiImpl.getMerchantProducts(id)
            .addSnapshotListener { snapshot, firebaseFirestoreException ->
                if (firebaseFirestoreException != null) return@addSnapshotListener

                val result = mutableListOf<MerchantProduct>()

                snapshot!!.forEach { document ->
                    try {
                        val product = document.toObject(MerchantProduct::class.java)
                        val documentId = document.id
                        val productWithId = product.withId(documentId)
                        if (productWithId.isActive == true) {
                            result.add(productWithId)
                        }
                    } catch (e: RuntimeException) {
                        // documents that can't be mapped are skipped
                    }
                }

                isEmptyView.value = result.isEmpty()

                // Runs only when a list already exists, so the first snapshot is posted without
                // this step.
                merchantProducts.value?.let {
                    MerchantHelper.updateOrderProductsBySelection(result, it)
                }

                merchantProducts.postValue(result)
            }
    }



}
