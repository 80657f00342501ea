/*
 * Wraps one Category; Firestore mapping ignores document fields that this class has no property
 * for.
 */
package com.valvarix.android.model.categoryperonalization

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data  class CategoryPModel(var category: Category)
