/*
 * Resolves which home theme to show, keeping a per-owner panel theme and an optional manual
 * override in the "home_cache" preferences. Each read calls ensureSelectorMigration first. On
 * first run it converts older mode and manual values and sets a one-time flag. currentTheme then
 * returns the manual value when the mode is "manual", and the owner's panel theme otherwise. The
 * owner id comes from the "panel_branding" preferences, and owner 0 also falls back to and writes
 * the generic keys. Every stored or returned theme passes through normalize, and writers push the
 * result to HomeWarmCache and HomeDiskCache, ignoring failures there.
 */
package com.vellenix.plus

import android.content.Context
import java.util.Locale

object ThemeModeResolver {

    const val PREF_HOME = "home_cache"

    const val KEY_THEME_API = "theme_api"
    const val KEY_THEME_MODE = "theme_mode"
    const val KEY_THEME_MANUAL = "theme_manual"
    private const val KEY_SELECTOR_MIGRATION = "home_theme_selector_v1"

    const val THEME_CLASSIC = "classic"
    const val THEME_PREMIUM = "premium"
    const val THEME_PREMIUM_2 = "premium_2"
    const val THEME_PREMIUM_3 = "premium_3"
    /**
     * Matches the value normalize falls back to.
     */
    const val DEFAULT_THEME = THEME_PREMIUM_2

    val selectableThemes = listOf(
        THEME_CLASSIC,
        THEME_PREMIUM,
        THEME_PREMIUM_2,
        THEME_PREMIUM_3
    )

    /**
     * Negative stored ids and any exception both become 0, so callers always get a non-negative
     * owner.
     */
    fun currentOwner(context: Context): Int {
        return try {
            context.applicationContext
                .getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
                .coerceAtLeast(0)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * For example, owner 7 gives "theme_api_owner_7", and any negative id gives
     * "theme_api_owner_0".
     */
    fun panelThemeKey(ownerId: Int): String = "theme_api_owner_" + ownerId.coerceAtLeast(0)

    /**
     * Returns the raw value without normalizing it. An existing owner key wins even if it holds
     * null. Only owner 0 falls back to KEY_THEME_API and then "theme". Other owners without their
     * own key get null, which normalize turns into premium_2.
     */
    private fun readPanelThemeRaw(context: Context, ownerId: Int = currentOwner(context)): String? {
        val p = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        val owned = panelThemeKey(ownerId)
        return if (p.contains(owned)) {
            p.getString(owned, null)
        } else if (ownerId == 0) {
            p.getString(KEY_THEME_API, p.getString("theme", null))
        } else {
            null
        }
    }

    @JvmOverloads
    fun savePanelTheme(context: Context, theme: String?, ownerId: Int = currentOwner(context)): String {
        val owner = ownerId.coerceAtLeast(0)
        // The value is normalized before it is stored, so the stored value and the returned value
        // are the same.
        val normalized = normalize(theme)
        val editor = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putString(panelThemeKey(owner), normalized)
            .putLong("time", System.currentTimeMillis())

        // O dono 0 também grava as chaves genéricas.
        if (owner == 0) {
            editor.putString(KEY_THEME_API, normalized).putString("theme", normalized)
        }
        editor.apply()
        return normalized
    }

    fun ensureSelectorMigration(context: Context) {
        val p = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        // The flag makes this run once; setManualTheme and setAutomatic also set it, so old values
        // are not reinterpreted after an explicit choice.
        if (p.getBoolean(KEY_SELECTOR_MIGRATION, false)) return

        val owner = currentOwner(context)
        val oldMode = p.getString(KEY_THEME_MODE, null)?.trim()?.lowercase(Locale.US)
        val oldManual = p.getString(KEY_THEME_MANUAL, null)?.trim().orEmpty()
        // For example, mode " Manual" with theme "premium3" stays manual as premium_3. Mode manual
        // with a blank theme becomes auto.
        val oldWasManual = oldMode == "manual" && oldManual.isNotBlank()
        val apiTheme = normalize(
            if (oldWasManual) oldManual else readPanelThemeRaw(context, owner)
        )

        // The manual slot always ends up filled, with either the normalized old value or
        // DEFAULT_THEME.
        p.edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, if (oldWasManual) "manual" else "auto")
            .putString(KEY_THEME_MANUAL, oldManual.takeIf { it.isNotBlank() }?.let { normalize(it) } ?: DEFAULT_THEME)
            .apply()

        if (!oldWasManual) {
            // Writes the resolved panel theme under the owner key, so that key exists for later
            // reads.
            savePanelTheme(context, apiTheme, owner)
        }

        // Mantém os caches de memória e disco coerentes com o tema migrado.
        if (!oldWasManual) {
            runCatching { HomeWarmCache.putThemeApi(apiTheme) }
        } else {
            runCatching { HomeWarmCache.putTheme(apiTheme) }
        }
        runCatching { HomeDiskCache.saveTheme(context, apiTheme) }
    }

    fun currentTheme(context: Context): String {
        ensureSelectorMigration(context)
        val p = context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
        // A missing mode counts as automatic.
        val mode = p.getString(KEY_THEME_MODE, "auto")
        return normalize(
            if (mode == "manual") {
                p.getString(KEY_THEME_MANUAL, DEFAULT_THEME)
            } else {
                readPanelThemeRaw(context)
            }
        )
    }

    fun isAutomatic(context: Context): Boolean {
        ensureSelectorMigration(context)
        return context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, "auto") == "auto"
    }

    fun panelTheme(context: Context): String {
        ensureSelectorMigration(context)
        return normalize(readPanelThemeRaw(context))
    }

    /**
     * For example, automatic mode with panel theme premium_3 gives "Do painel (Premium 3)".
     */
    fun selectionDisplayName(context: Context): String {
        return if (isAutomatic(context)) {
            "Do painel (${displayName(panelTheme(context))})"
        } else {
            displayName(currentTheme(context))
        }
    }

    /**
     * Sets the migration flag as well, so a later migration cannot overwrite this choice.
     */
    fun setManualTheme(context: Context, theme: String?) {
        val normalized = normalize(theme)
        context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, "manual")
            .putString(KEY_THEME_MANUAL, normalized)
            .putLong("time", System.currentTimeMillis())
            .apply()
        runCatching { HomeWarmCache.putTheme(normalized) }
        runCatching { HomeDiskCache.saveTheme(context, normalized) }
    }

    /**
     * Leaves KEY_THEME_MANUAL untouched, so the previous manual theme stays stored but unused.
     */
    fun setAutomatic(context: Context) {
        context.getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SELECTOR_MIGRATION, true)
            .putString(KEY_THEME_MODE, "auto")
            .putLong("time", System.currentTimeMillis())
            .apply()
        runCatching { HomeWarmCache.clearExpired() }
    }

    fun isPremium4(context: Context): Boolean = false

    fun isGoogleTv(context: Context): Boolean = false

    /**
     * Only classic returns false.
     */
    fun usesLoginBackground(context: Context): Boolean {
        return when (currentTheme(context)) {
            THEME_PREMIUM, THEME_PREMIUM_2, THEME_PREMIUM_3 -> true
            else -> false
        }
    }

    /**
     * Unrecognised input shows "Premium 2" because normalize maps it to premium_2.
     */
    fun displayName(theme: String?): String {
        return when (normalize(theme)) {
            THEME_CLASSIC -> "Classic"
            THEME_PREMIUM -> "Premium"
            THEME_PREMIUM_3 -> "Premium 3"
            else -> "Premium 2"
        }
    }

    /**
     * Input is trimmed and lowercased with Locale.US, and the accented "clássico" is also
     * accepted. Null, blank and unknown values become premium_2, and " Premium1 " becomes
     * "premium".
     */
    fun normalize(raw: String?): String {
        return when (raw?.trim()?.lowercase(Locale.US)) {
            "classic", "clássico", "classico" -> THEME_CLASSIC
            "premium", "premium_1", "premium1" -> THEME_PREMIUM
            "premium_2", "premium2" -> THEME_PREMIUM_2
            "premium_3", "premium3" -> THEME_PREMIUM_3
            else -> THEME_PREMIUM_2
        }
    }
}
