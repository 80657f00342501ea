/*
 * Holds a nullable, mutable list of category groups.
 */
package com.valvarix.android.model.categoryperonalization

data class CloudCategoryGroups(val categoryGroups: MutableList<GroupCategory>? = null)
