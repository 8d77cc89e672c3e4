/*
 * Stores the chosen UI language as one of three codes in shared preferences and turns it into
 * locales, tags, header values and labels for the rest of the app. Every getter reads the stored
 * value through currentCode, which falls back to the application instance when no context is given
 * and to Portuguese when anything is missing. Saving writes the code synchronously and updates
 * resources. Only when the code actually changes does it wipe language-dependent caches;
 * restartApp then relaunches into a fresh task.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList

import java.io.File
import java.util.Locale

object AppLanguageManager {
    const val PREFS_NAME = "app_settings"
    const val KEY_LANGUAGE = "app_lang"

    const val PORTUGUESE = "pt_BR"
    const val ENGLISH = "en"
    const val SPANISH = "es"

    @JvmStatic
    fun currentCode(context: Context? = null): String {
        // With a null context the global application instance is tried; if that throws, appContext
        // stays null and the result is Portuguese.
        val appContext = context
            ?: runCatching { TheFullTvApp.instance.applicationContext }.getOrNull()
        val saved = runCatching {
            appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getString(KEY_LANGUAGE, PORTUGUESE)
        }.getOrNull()
        return normalize(saved)
    }

    @JvmStatic
    fun normalize(value: String?): String {
        // Unknown and null values collapse to PORTUGUESE. For example, the stored "pt_BR"
        // lowercases to "pt_br", which matches no branch and still maps back to PORTUGUESE, so
        // callers always get one of the three constants.
        val raw = value?.trim()?.lowercase() ?: return PORTUGUESE
        return when (raw) {
            "en", "en-us", "en_us", "english" -> ENGLISH
            "es", "es-es", "es_es", "espanol", "español", "spanish" -> SPANISH
            else -> PORTUGUESE
        }
    }

    @JvmStatic
    fun locale(context: Context? = null): Locale {
        return when (currentCode(context)) {
            ENGLISH -> Locale.US
            SPANISH -> Locale("es", "ES")
            else -> Locale("pt", "BR")
        }
    }

    @JvmStatic
    fun languageTag(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US"
            SPANISH -> "es-ES"
            else -> "pt-BR"
        }
    }

    @JvmStatic
    fun tmdbLanguage(context: Context? = null): String = languageTag(context)

    @JvmStatic
    fun tmdbRegion(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "US"
            SPANISH -> "ES"
            else -> "BR"
        }
    }

    @JvmStatic
    fun tmdbImageLanguages(context: Context? = null): String {
        return when (currentCode(context)) {
            // Ordered lists put the chosen language first, then fallbacks, each ending with the
            // literal text null.
            ENGLISH -> "en-US,en,pt-BR,pt,null"
            SPANISH -> "es-ES,es,en-US,en,null"
            else -> "pt-BR,pt,en-US,en,null"
        }
    }

    @JvmStatic
    fun acceptLanguageHeader(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "en-US,en;q=0.9,pt-BR;q=0.7"
            SPANISH -> "es-ES,es;q=0.9,en-US;q=0.8"
            else -> "pt-BR,pt;q=0.9,en-US;q=0.8"
        }
    }

    @JvmStatic
    fun displayName(context: Context? = null): String {
        return when (currentCode(context)) {
            ENGLISH -> "English"
            SPANISH -> "Español"
            else -> "Português (Brasil)"
        }
    }

    @JvmStatic
    fun wrap(base: Context): Context {
        val locale = locale(base)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    @JvmStatic
    fun applyToResources(context: Context) {
        // Unlike wrap, this changes the given context's resources in place through the deprecated
        // updateConfiguration, and any failure is swallowed.
        runCatching {
            val locale = locale(context)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLocales(LocaleList(locale))
            config.setLayoutDirection(locale)
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }

    @JvmStatic
    fun saveLanguage(context: Context, code: String?): Boolean {
        val appContext = context.applicationContext
        val target = normalize(code)
        // The previous code is read before writing so the return value can tell the caller whether
        // the language changed; commit blocks until the write is stored.
        val previous = currentCode(context)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, target)
            .commit()
        applyToResources(appContext)
        if (previous != target) {
            // Caches are cleared only on a real change, so saving the same language again keeps
            // them.
            clearLanguageCaches(appContext)
        }
        return previous != target
    }

    @JvmStatic
    fun clearLanguageCaches(context: Context) {
        val names = arrayOf(
            "tmdb_poster_cache",
            "series_info_cache",
            "premium4_home_cache",
            "premium4_catalog_hub_cache",
            "premium4_catalog_hub_cache_v4",
            "tmdb_shelf_cache",
            "tmdb_startup_cache"
        )
        // Each store is cleared in its own runCatching, so one failure does not stop the rest.
        names.forEach { name ->
            runCatching {
                context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }
        runCatching { Premium4HomeCache.clear(context) }
        runCatching { HomeMemoryCache.clear() }
        runCatching { HomeWarmCache.clear() }
        runCatching { deleteChildren(context.cacheDir) }
    }

    private fun deleteChildren(root: File?) {
        // listFiles gives null for a missing or unreadable directory, which makes this a no-op;
        // cacheDir itself is kept.
        root?.listFiles()?.forEach { file ->
            runCatching {
                if (file.isDirectory) file.deleteRecursively() else file.delete()
            }
        }
    }

    @JvmStatic
    fun restartApp(activity: Activity) {
        val intent = Intent(activity, VxBootGateActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes the existing task, so the boot activity starts
        // alone with the new resources.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        activity.startActivity(intent)
        runCatching { activity.finishAffinity() }
    }

    @JvmStatic
    fun text(context: Context?, portuguese: String, english: String, spanish: String): String {
        return when (currentCode(context)) {
            ENGLISH -> english
            SPANISH -> spanish
            else -> portuguese
        }
    }
}
