/*
 * Keeps post ids in a set, so each id appears at most once.
 */
package com.valvarix.android.model.post

data class ViewedPostIds(
    var ids: MutableSet<String> = mutableSetOf()
)
