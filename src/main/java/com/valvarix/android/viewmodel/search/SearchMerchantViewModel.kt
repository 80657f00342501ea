/*
 * Runs a merchant keyword search through the Elasticsearch client and exposes the results, a
 * loading indicator and an empty-state indicator as View visibility values. The request is queued
 * with Retrofit, and its callback fills the LiveData fields with setValue, which needs the main
 * thread that Retrofit's Android callback executor uses.
 */
package com.valvarix.android.viewmodel.search

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.model.elasticsearch.ElasticSearchMerchantResult
import com.valvarix.android.model.merchant.MerchantModel
import com.valvarix.android.model.repository.ElasticSearchClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchMerchantViewModel:ViewModel() {
    var merchantmodels: MutableLiveData<List<MerchantModel>> = MutableLiveData()
    var isLoading: MutableLiveData<Int> = MutableLiveData()
    var showEmptyView: MutableLiveData<Int> = MutableLiveData()
    fun getMerchantByKeyword(keyword: String){
        isLoading.value = View.VISIBLE
        showEmptyView.value = View.GONE
        // For the keyword cafe this builds info:"*cafe*"+name:"*cafe*", wrapping the keyword in
        // wildcards for both fields.
        val keywordQuery = "info:\"*$keyword*\"" + "+" + "name:\"*$keyword*\""
        ElasticSearchClient.instance.searchMerchantsByKeyword(keywordQuery).enqueue(object : Callback<ElasticSearchMerchantResult>{
            override fun onResponse(
                call: Call<ElasticSearchMerchantResult>,
                response: Response<ElasticSearchMerchantResult>
            ) {
                // A missing body or hits list yields null, which falls into the empty branch, and
                // each hit's _source takes its _id as id.
                var list = response.
                    body()?.
                    hits?.
                    hits?.
                    map { it._source.apply { id = it._id } }
                if(!list.isNullOrEmpty()){
                    merchantmodels.value = list!!
                    showEmptyView.value = View.GONE
                }else{
                    merchantmodels.value = list
                    // An empty keyword with no hits shows nothing instead of the empty view.
                    if(keyword.length == 0){
                        showEmptyView.value = View.GONE
                    }else{
                        showEmptyView.value = View.VISIBLE
                    }
                }
                isLoading.value = View.GONE

            }

            override fun onFailure(call: Call<ElasticSearchMerchantResult>, t: Throwable) {
                // On failure the previous merchant list is left as it was.
                isLoading.value = View.GONE
                showEmptyView.value = View.GONE
            }

        })
    }
}
