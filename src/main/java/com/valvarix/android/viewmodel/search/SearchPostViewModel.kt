/*
 * Searches posts by keyword across info, location address and user name, running the suspend
 * repository call in viewModelScope so it is cancelled when the ViewModel is cleared. The outcome
 * arrives as a ResultWrapper: Success fills postModel and the empty view, Error only hides the
 * empty view, and the loading indicator is hidden after either.
 */
package com.valvarix.android.viewmodel.search

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.valvarix.android.model.post.PostModel
import com.valvarix.android.model.repository.ElasticSearchRepositoryFactory
import com.valvarix.android.util.repository.ResultWrapper

import kotlinx.coroutines.launch

class SearchPostViewModel: ViewModel() {
    var postModel: MutableLiveData<List<PostModel>> = MutableLiveData()
    var isLoading: MutableLiveData<Int> = MutableLiveData()
    var showEmptyView: MutableLiveData<Int> = MutableLiveData()

    fun getPostByKeyword(keyword: String){
        var queryString = "info:\"*$keyword*\"" + "+" + "location.address:\"*$keyword*\"" + "+" + "user.name:\"*$keyword*\""
        viewModelScope.launch {
            isLoading.value = View.VISIBLE
            showEmptyView.value = View.GONE
            var response = ElasticSearchRepositoryFactory.getInstance().searchPostByKeyword(queryString)
            when(response){
                is ResultWrapper.Success->{
                    // Each hit's _source gets its _id as id, and a null value or hits list makes
                    // list null and goes to the empty branch.
                    val list = response.value?.hits?.hits?.map { it._source.apply { id = it._id } }
                    if(list.isNullOrEmpty().not()){
                        postModel.value = list!!
                        showEmptyView.value = View.GONE
                    }else{
                        postModel.value = list
                        // No hits for an empty keyword hides the empty view rather than showing
                        // it.
                        if(keyword.isEmpty()){
                            showEmptyView.value = View.GONE
                        }else{
                            showEmptyView.value = View.VISIBLE
                        }
                    }
                }

                is ResultWrapper.Error->{
                    showEmptyView.value = View.GONE
                }
            }
            isLoading.value = View.GONE
        }
    }
}
