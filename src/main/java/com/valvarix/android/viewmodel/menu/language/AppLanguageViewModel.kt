/*
 * Holds a language code, reading and writing it under one cache key with "cn" as the fallback.
 */
package com.valvarix.android.viewmodel.menu.language

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valvarix.android.R
import com.valvarix.android.util.cache.CacheManager2

class AppLanguageViewModel : ViewModel() {
    var appLanguage: MutableLiveData<String> = MutableLiveData()


    /**
     * Only the English id gives "en"; nothing is stored until saveAppLanguagePref.
     */
    fun changeAppLanguagePref(id: Int) {
        when (id) {
            R.id.app_language_en -> appLanguage.value = "en"
            else -> appLanguage.value = "cn"
        }
    }

    fun readAppLanguagePref() {
        appLanguage.value = CacheManager2.readString("APP_LANGUAGE_PREF", "cn")
    }

    fun saveAppLanguagePref() {
        CacheManager2.storeString("APP_LANGUAGE_PREF", appLanguage.value ?: "cn")
    }
}
