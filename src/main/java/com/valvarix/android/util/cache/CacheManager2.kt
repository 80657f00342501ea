/*
 * Wraps the default SharedPreferences for plain keys and for objects stored as Gson JSON under
 * their class name. init must be called before any other member, because the lateinit field throws
 * until then. Every write uses apply, so it reaches disk asynchronously. logout clears only the
 * login-related counters and cached models, while clearAllCache wipes every key.
 */
package com.valvarix.android.util.cache

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.categoryperonalization.CategoryPsModel
import com.valvarix.android.model.user.NotificationModel
import com.valvarix.android.model.user.UserModel

object CacheManager2 {

    private lateinit var mSharedPreferences: SharedPreferences

    fun init(context: Context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Both branches behave alike, and a missing key returns the given default, or null when none
     * is given.
     */
    fun readString(key: String, defaultValue: String? = null): String? {
        return if (defaultValue != null) {
            mSharedPreferences.getString(key, defaultValue)
        } else {
            mSharedPreferences.getString(key, null)
        }
    }

    fun storeString(key: String, data: String) {
        mSharedPreferences.edit().also { editor ->
            editor.putString(key, data)
            editor.apply()
        }
    }

    fun readBoolean(key: String, defaultValue: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defaultValue)
    }

    fun storeBoolean(key: String, data: Boolean) {
        mSharedPreferences.edit().also { editor ->
            editor.putBoolean(key, data)
            editor.apply()
        }
    }

    /**
     * getInt never returns null, so the nullable return type only widens the value.
     */
    fun readInteger(key: String, defaultValue: Int): Int? {
        return mSharedPreferences.getInt(key, defaultValue)
    }

    fun storeInteger(key: String, data: Int?) {
        mSharedPreferences.edit().also { editor ->
            editor.putInt(key, data!!)
            editor.apply()
        }
    }

    /*
     * Generic cache management functions
     */

    /**
     * Stores the object as JSON under its class name.
     */
    fun <T : Any> saveCache(objectToSave: T) {
        val serializedObject = Gson().toJson(objectToSave)

        val editor = mSharedPreferences.edit()
        // The runtime class name is the key. For example, a UserModel is stored under
        // com.valvarix.android.model.user.UserModel, so loadCache must be given that exact class.
        editor.putString(objectToSave.javaClass.name, serializedObject)
        editor.apply()
    }

    fun <T> loadCache(clazz: Class<T>): T? {

        val serializedObject = mSharedPreferences.getString(clazz.name, null)

        try {
            // A missing key returns null without parsing.
            return if (serializedObject != null) Gson().fromJson(serializedObject, clazz) else null
        } catch (e: JsonSyntaxException) {
            // The stored JSON no longer matches the class, so it is dropped.
            removeCache(clazz.name)

            return null
        }

    }

    fun removeCache(key: String) {
        val editor = mSharedPreferences.edit()
        // In SharedPreferences, putting null removes the key.
        editor.putString(key, null)
        editor.apply()
    }

    fun clearAllCache() {
        // This also drops APP_LANGUAGE_PREF, so LocaleHelper falls back to Chinese afterwards.
        mSharedPreferences.edit().clear().apply()
    }


    /*
     * Specific cache management functions
     */
    /**
     * 清除登录状态
     */
    fun logout() {
        // Keys other than these five, such as the language preference, survive logout.
        storeInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0)  //清除买家通知角标
        storeBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, false)  //清除商家通知角标
        removeCache(NotificationModel::class.java.name)
        removeCache(UserModel::class.java.name)
        removeCache(CategoryPsModel::class.java.name)
    }
}
