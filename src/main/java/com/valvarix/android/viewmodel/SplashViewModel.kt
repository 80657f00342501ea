/*
 * Loads category groups and then categories from Firestore in sequence, joins them, caches the
 * result and then requests the ads. readCategoryGroup is the entry point: a failure of either read
 * posts true to shouldShowLoadCategoryFailed and stops the chain. On success, each group receives
 * its matching categories sorted by order, and a flat category list sorted by index is built
 * beside them. Both lists are saved through CacheManager2 before the ads are requested, and the
 * ads result lands in adsModel.
 */
package com.valvarix.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.firestore.QuerySnapshot
import com.valvarix.android.model.ads.AdsModel
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CloudCategories
import com.valvarix.android.model.categoryperonalization.CloudCategoryGroups
import com.valvarix.android.model.categoryperonalization.GroupCategory
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.util.cache.CacheManager2

class SplashViewModel: ViewModel() {

    val adsModel = MutableLiveData<AdsModel>()

    val shouldShowLoadCategoryFailed = MutableLiveData<Boolean>()

    fun readCategoryGroup() {
        FireStoreApiImplementation.getCategoriesGroups().addOnSuccessListener {
            readCategory(it)
        }.addOnFailureListener {
            shouldShowLoadCategoryFailed.postValue(true)

        }
    }

    /**
     * Keeps the group snapshot so both query results can be joined once the second read finishes.
     */
    private fun readCategory(groupSnapshots: QuerySnapshot) {

        FireStoreApiImplementation.getCategories().addOnSuccessListener {
            successGetCategoryAndGroups(groupSnapshots, it)
        }.addOnFailureListener {
            shouldShowLoadCategoryFailed.postValue(true)
        }
    }

    private fun successGetCategoryAndGroups(
        groupSnapshots: QuerySnapshot,
        categorySnapshots: QuerySnapshot
    ) {
        val groups = mutableListOf<GroupCategory>()
        val categories = mutableListOf<Category>()
        categorySnapshots.forEach {
            // A document that fails to convert is skipped, so one bad document does not block the
            // rest.
            try {
                categories.add(it.toObject(Category::class.java))
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }
        }
        val cloudCategories = mutableListOf<Category>()
        //filter categories by group index
        groupSnapshots.forEach {
            try {
                val categoryGroup = it.toObject(GroupCategory::class.java)
                // Example: a group with index 1 receives every category whose group is 1, with
                // orders 3 and 1 sorted to 1, 3; categories matching no group are left out of both
                // lists.
                val filteredCategories = categories.filter { category ->
                    category.group == categoryGroup.index
                }
                categoryGroup.categories = filteredCategories.sortedBy { category -> category.order }
                groups.add(categoryGroup)
                cloudCategories.addAll(categoryGroup.categories)
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }
        }
        if (groups.size > 1) {
            groups.sortBy { it.index }
        }

        if (cloudCategories.size > 1) {
            // Re-sorts the flat list by category index across all groups, independent of the
            // per-group order.
            cloudCategories.sortBy { category -> category.index }
        }

        val cloudGroups = CloudCategoryGroups(groups)
        val categoriesCacheModel = CloudCategories(cloudCategories)
        // Both caches are written even when they are empty, replacing whatever was stored before.
        CacheManager2.saveCache(categoriesCacheModel)
        CacheManager2.saveCache(cloudGroups)
        // With no categories the splash reports failure and the ads are never requested.
        if (categoriesCacheModel?.categories?.isEmpty() == true) {
            shouldShowLoadCategoryFailed.postValue(true)
        } else {
            getAds()
        }

    }

    fun getAds() {
        FireStoreApiImplementation.getAds().addOnSuccessListener {
            // toObject gives null for a missing document, so observers must accept a null AdsModel
            // here as well as on failure.
            val model = it.toObject(AdsModel::class.java)
            adsModel.postValue(model)
        }.addOnFailureListener {
            adsModel.postValue(null)
        }
    }
}
