/*
 * Keeps blocked user ids in a set stored in the cache; each change loads the set, edits it and
 * saves it back, and reads fall back to an empty set.
 */
package com.valvarix.android.util.user

import com.valvarix.android.model.user.BlackListUserModels
import com.valvarix.android.util.cache.CacheManager2

object UserUtils {
    fun addUserToBlackList(userId: String) {
        (CacheManager2.loadCache(BlackListUserModels::class.java) ?: BlackListUserModels(mutableSetOf()))
            .let {
                it.users.add(userId)
                CacheManager2.saveCache(it)
            }
    }

    /**
     * Does nothing when no list is cached, since there is nothing to remove from.
     */
    fun removeUserFromBlackList(userId: String) {
        (CacheManager2.loadCache(BlackListUserModels::class.java))
            ?.let {
                it.users.remove(userId)
                CacheManager2.saveCache(it)
            }
    }

    fun getBlackListUsers(): BlackListUserModels =
        CacheManager2.loadCache(BlackListUserModels::class.java) ?: BlackListUserModels(mutableSetOf())
}
