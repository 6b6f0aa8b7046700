/*
 * Keeps the chosen UI language as one of four codes (zh, ar, ru, en) and applies it to contexts.
 * save writes to its own preferences and to the memory cache; languageCode reads the cache, then
 * its own preferences, then the Flutter side's preferences. wrap turns the code into a Locale and
 * builds a context with that configuration, or returns the given context unchanged when no code is
 * stored.
 */
package com.lornevik.cgm.app

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object AppLocaleStore {
    private const val PREFS = "app_locale"
    private const val KEY_LANGUAGE = "language_code"
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val FLUTTER_KEY = "flutter.language_code"

    /**
     * Volatile, so a code saved on one thread is seen by readers on other threads; once it is set,
     * preferences are not read again.
     */
    @Volatile
    private var cachedCode: String? = null

    fun save(context: Context, languageCode: String) {
        val normalized = normalize(languageCode)
        cachedCode = normalized
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, normalized)
            .apply()
    }

    fun languageCode(context: Context): String? {
        cachedCode?.let { return it }
        val appContext = context.applicationContext
        val local = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null)
        if (!local.isNullOrBlank()) {
            cachedCode = normalize(local)
            return cachedCode
        }
        // Fallback to the value stored by the Flutter shared_preferences plugin, whose keys carry
        // the "flutter." prefix.
        val flutter = appContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .getString(FLUTTER_KEY, null)
        if (!flutter.isNullOrBlank()) {
            cachedCode = normalize(flutter)
            return cachedCode
        }
        return null
    }

    fun wrap(context: Context): Context {
        val code = languageCode(context) ?: return context
        val locale = localeFor(code)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        return context.createConfigurationContext(configuration)
    }

    private fun localeFor(code: String): Locale = when {
        code.startsWith("zh") -> Locale.SIMPLIFIED_CHINESE
        code == "ar" -> Locale("ar")
        code == "ru" -> Locale("ru")
        else -> Locale.ENGLISH
    }

    /**
     * Any unknown or blank input becomes "en"; e.g. " ZH-Hant " trims and lowercases to "zh-hant"
     * and maps to "zh".
     */
    private fun normalize(raw: String): String {
        val value = raw.trim().lowercase(Locale.ROOT)
        return when {
            value.startsWith("zh") -> "zh"
            value.startsWith("ar") -> "ar"
            value.startsWith("ru") -> "ru"
            else -> "en"
        }
    }
}
