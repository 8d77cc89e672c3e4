/*
 * Stores the user's theme mode and manual theme name, and caches a remote theme JSON per owner id,
 * all in one preference file. fetchRemoteTheme tries one or two endpoints and parses the first
 * usable body with parseJson. It saves the raw text through saveCachedRemoteTheme, which takes the
 * owner from the JSON or from the branding preferences. getEffectiveTheme reads that cache for the
 * current owner and falls back to AppAccentManager colors when nothing is cached. Any color
 * missing or unparseable in the JSON falls back to the single red preset.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.graphics.Color
import org.json.JSONObject

object ThemeManager {
    private const val PREF = "thefull_theme"
    private const val KEY_MODE = "theme_mode"
    private const val KEY_MANUAL = "theme_manual"
    private const val KEY_CACHE = "theme_cache_json"

    enum class Mode { AUTO, MANUAL }

    data class ThemePayload(
        val themeName: String,
        val accentColor: Int,
        val borderColor: Int,
        val buttonColor: Int,
        val focusColor: Int,
        val textOnAccent: Int,
        val updatedAt: Long = 0L
    )

    /**
     * Reads the owner id from the separate "panel_branding" preferences; negative values and any
     * exception yield 0, which the cache code treats as the no-owner case.
     */
    private fun currentOwner(ctx: Context): Int {
        return try {
            ctx.applicationContext.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0).coerceAtLeast(0)
        } catch (e: Throwable) { 0 }
    }

    /**
     * Owner 7 gives "theme_cache_json_owner_7"; negative ids are clamped, so -3 maps to the owner
     * 0 key.
     */
    private fun cacheKey(ownerId: Int): String = KEY_CACHE + "_owner_" + ownerId.coerceAtLeast(0)

    fun getMode(ctx: Context): Mode {
        val p = ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Any stored value other than "MANUAL", including a missing or unknown one, reads as AUTO.
        return when (p.getString(KEY_MODE, "AUTO")) {
            "MANUAL" -> Mode.MANUAL
            else -> Mode.AUTO
        }
    }

    fun setMode(ctx: Context, mode: Mode) {
        ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
    }

    fun getManualTheme(ctx: Context): String {
        return ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_MANUAL, "premium_3") ?: "premium_3"
    }

    fun setManualTheme(ctx: Context, theme: String) {
        ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_MANUAL, theme).apply()
    }

    fun getCachedRemoteTheme(ctx: Context): ThemePayload? {
        val owner = currentOwner(ctx)
        val p = ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The owner-specific key wins, and the unsuffixed key is read only when the owner is 0, so
        // owner 5 with no entry of its own gets null rather than another owner's theme.
        val rawRealOwner = if (p.contains(cacheKey(owner))) p.getString(cacheKey(owner), null) else if (owner == 0) p.getString(KEY_CACHE, null) else null
        val raw = rawRealOwner ?: return null
        // A stored string that no longer parses as JSON also yields null here.
        return parseJson(raw)
    }

    fun saveCachedRemoteTheme(ctx: Context, rawJson: String) {
        val owner = try {
            val o = JSONObject(rawJson)
            // owner_id takes precedence over revendedor_id, then the current owner; text that is
            // not valid JSON also falls back to the current owner.
            o.optInt("owner_id", o.optInt("revendedor_id", currentOwner(ctx))).coerceAtLeast(0)
        } catch (e: Throwable) { currentOwner(ctx) }
        val e = ctx.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(cacheKey(owner), rawJson)
        // For owner 0 the unsuffixed key is written too, matching the key getCachedRemoteTheme
        // falls back to for owner 0.
        if (owner == 0) e.putString(KEY_CACHE, rawJson)
        e.apply()
    }

    /**
     * Never returns null; themeName "panel" marks the fallback built from AppAccentManager rather
     * than from a cached payload.
     */
    fun getEffectiveTheme(ctx: Context): ThemePayload {
        val cached = getCachedRemoteTheme(ctx)
        if (cached != null) return cached
        return ThemePayload(
            themeName = "panel",
            accentColor = AppAccentManager.getAccentColor(ctx),
            borderColor = AppAccentManager.getBorderColor(ctx),
            buttonColor = AppAccentManager.getButtonColor(ctx),
            focusColor = AppAccentManager.getFocusColor(ctx),
            textOnAccent = AppAccentManager.getTextOnAccentColor(ctx)
        )
    }

    fun fetchRemoteTheme(ctx: Context): ThemePayload? {
        // A failing lookup becomes an empty string, which selects the two-URL branch below.
        val mac = try { DeviceIdentity.normalizedMac(ctx.applicationContext) } catch (_: Throwable) { "" }.trim()
        val targets = if (mac.isNotBlank()) {
            listOf(BaseUrl.appRoute("get_theme", mapOf("mac" to mac)))
        } else {
            listOf(BaseUrl.getTheme(), BaseUrl.appThemeJson())
        }
        // URLs are tried in order; a non-success status, blank body, unparseable JSON or thrown
        // exception moves on to the next, and null is returned only when every target fails.
        for (url in targets) {
            try {
                // The cache control asks for a fresh response and forbids storing it, so the only
                // persisted copy is the one written to preferences.
                val req = com.vellenix.plus.mobile.AppHttp.requestBuilder(url)
                    .header("Accept", "application/json")
                    .cacheControl(okhttp3.CacheControl.Builder().noCache().noStore().build())
                    .build()
                // use closes the response even when continue or return leaves the block.
                com.vellenix.plus.mobile.AppHttp.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) continue
                    val raw = resp.body?.string()?.trim().orEmpty()
                    if (raw.isBlank()) continue
                    val parsed = parseJson(raw) ?: continue
                    // The raw body rather than the parsed payload is cached, so later reads
                    // reparse it through parseJson.
                    saveCachedRemoteTheme(ctx, raw)
                    return parsed
                }
            } catch (_: Exception) {}
        }
        return null
    }

    fun parseJson(rawJson: String): ThemePayload? {
        return try {
            val j = JSONObject(rawJson)
            // Name comes from theme_name, else theme, else "premium_3".
            val theme = j.optString("theme_name").ifBlank { j.optString("theme") }.ifBlank { "premium_3" }
            val preset = presetFor(theme)
            // Accent tries accent_color, app_color, then color; each other color has a single key
            // and falls back to the preset.
            val accent = parseColorOr(j.optString("accent_color").ifBlank { j.optString("app_color") }.ifBlank { j.optString("color") }, preset.accentColor)
            ThemePayload(
                themeName = theme,
                accentColor = accent,
                borderColor = parseColorOr(j.optString("border_color"), preset.borderColor),
                buttonColor = parseColorOr(j.optString("button_color"), preset.buttonColor),
                focusColor = parseColorOr(j.optString("focus_color"), preset.focusColor),
                textOnAccent = parseColorOr(j.optString("text_on_accent"), preset.textOnAccent),
                updatedAt = j.optLong("updated_at", 0L)
            )
        } catch (e: Exception) {
            // Reached only when the text is not a JSON object, since the opt getters and
            // parseColorOr supply defaults for missing or bad fields.
            null
        }
    }

    /**
     * Every name maps to the same red preset; only the name differs, with a blank name becoming
     * "premium_3".
     */
    fun presetFor(themeName: String): ThemePayload {
        val t = themeName.trim().ifBlank { "premium_3" }
        return premium3Red(t)
    }

    private fun premium3Red(themeName: String): ThemePayload {
        val red = parseHexColor("#E50914")
        return ThemePayload(
            themeName = themeName,
            accentColor = red,
            borderColor = red,
            buttonColor = red,
            focusColor = red,
            textOnAccent = parseHexColor("#FFFFFF")
        )
    }

    private fun parseColorOr(value: String?, fallback: Int): Int {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return fallback
        return try {
            // A missing '#' is added, so "E50914" and "#E50914" give the same color; text that
            // Color.parseColor rejects returns the fallback.
            Color.parseColor(if (raw.startsWith("#")) raw else "#$raw")
        } catch (_: Exception) {
            fallback
        }
    }

    private fun parseHexColor(hex: String): Int = Color.parseColor(hex)
}
