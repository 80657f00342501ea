/*
 * Wraps a mutable set of user strings, starting empty, so each entry appears only once.
 */
package com.valvarix.android.model.user

data class BlackListUserModels(
    val users: MutableSet<String> = mutableSetOf()
)
