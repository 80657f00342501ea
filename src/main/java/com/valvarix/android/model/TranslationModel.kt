/*
 * Returns cn for a "zh" default locale and en for every other language, such as "fr", rechecking
 * the locale on each read.
 */
package com.valvarix.android.model

import java.util.Locale

data class TranslationModel(var cn: String? = null,
                            var en: String? = null
) {

    val name: String?
        get() {
            val locale = Locale.getDefault().language
            return when (locale) {
                "zh" -> cn
                "en" -> en
                else -> en
            }
        }
}
