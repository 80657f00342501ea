/*
 * Builds a Context whose configuration carries the app language saved in preferences.
 * updateResources reads APP_LANGUAGE_PREF through CacheManager2 and maps "en" to Locale.UK's
 * language and "cn" or anything else to Locale.CHINA's. It then turns that code into a Locale,
 * makes it the JVM default and creates a new configuration context for it. CacheManager2.init must
 * have run first, since its lateinit preferences field throws until then.
 */
package com.valvarix.android.util

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.valvarix.android.util.cache.CacheManager2

import java.util.Locale

object LocaleHelper {

    const val APP_LANGUAGE_PREF = "APP_LANGUAGE_PREF"
    const val APP_LANGUAGE_CN = "cn"
    const val APP_LANGUAGE_EN = "en"


    fun updateResources(context: Context): Context {
        var language: String
        // Only the language part is kept, so "en" gives Locale("en") and not the UK locale. A
        // stored null or an unknown value also falls back to Chinese.
        language = when (CacheManager2.readString(APP_LANGUAGE_PREF, APP_LANGUAGE_CN)) {
            APP_LANGUAGE_EN -> Locale.UK.language
            APP_LANGUAGE_CN -> Locale.CHINA.language
            else ->
                Locale.CHINA.language
        }
        return setContextLocale(context, language)
    }

    /**
     * set Context locale base on language representation usually in the shape like "fr" or "fr_FR"
     */
    fun setContextLocale(context: Context, localeRepresentation: String): Context {
        return setContextLocale(context, localeRepresentationToLocale(localeRepresentation))
    }

    private fun localeRepresentationToLocale(localeRepresentation: String): Locale {
        // Splits the representation into language and, if present, country
        val localeRepresentationSplitted = localeRepresentation.split("_".toRegex()).toTypedArray()
        // For "fr_FR" this gives Locale("fr", "FR") and for "zh" it gives Locale("zh"). Any parts
        // after the second are ignored.
        return if (localeRepresentationSplitted.size > 1) Locale(localeRepresentationSplitted[0], localeRepresentationSplitted[1]) else Locale(localeRepresentationSplitted[0])
    }

    private fun setContextLocale(context: Context, locale: Locale): Context {
        return setContextLocaleContext(context, locale)
    }

    private fun setContextLocaleContext(context: Context, locale: Locale): Context {
        val configuration = Configuration()
        // This changes the default locale for the whole process, not only for the returned
        // context.
        Locale.setDefault(locale)
        // API 24 and later use setLocale, while older versions assign the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setSystemLocale(configuration, locale)
        } else {
            setSystemLocaleLegacy(configuration, locale)
        }
        // The passed context is left unchanged, so callers must use the returned one.
        return context.createConfigurationContext(configuration)
    }

    @SuppressWarnings("deprecation")
    private fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
        config.locale = locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun setSystemLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }
}
