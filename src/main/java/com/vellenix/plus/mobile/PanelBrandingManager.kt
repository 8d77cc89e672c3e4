/*
 * Passes panel branding from login or API responses on to com.vellenix.plus.PanelBrandingManager,
 * picks the logo URL to show, and wipes stored branding on sign-out. save and saveFromJson clean
 * up their values and call updateRemoteBranding inside runCatching, so any failure there is
 * silently dropped. resolveLogoUrl calls prepare before asking StartupImageCache, then falls back
 * to the caller's URL and finally to BaseUrl.Assets.LOGO.
 */
package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.StartupImageCache
import org.json.JSONObject

object PanelBrandingManager {
    fun save(context: Context, revendedorId: Int, logoUrl: String) {
        runCatching {
            com.vellenix.plus.PanelBrandingManager.updateRemoteBranding(
                context.applicationContext,
                revendedorId.coerceAtLeast(0),
                logoUrl.trim()
            )
        }
    }

    fun saveFromJson(context: Context, json: JSONObject?) {
        if (json == null) return
        val data = json.optJSONObject("data") ?: json
        // Each key is read from the nested data object first, then from the top level, with
        // revendedor_id checked before owner_id; a missing or negative id becomes 0.
        val revendedorId = data.optInt("revendedor_id", data.optInt("owner_id", json.optInt("revendedor_id", json.optInt("owner_id", 0)))).coerceAtLeast(0)
        val logoUrl = data.optString("logo_url")
            .ifBlank { data.optString("revenda_logo_url") }
            .ifBlank { json.optString("logo_url") }
            .ifBlank { json.optString("revenda_logo_url") }
        val logoVersion = data.optLong("logo_version", data.optLong("logo_updated_at", json.optLong("logo_version", json.optLong("logo_updated_at", 0L)))).coerceAtLeast(0L)
        val brandingRevision = data.optString("branding_revision")
            .ifBlank { json.optString("branding_revision") }
        runCatching {
            com.vellenix.plus.PanelBrandingManager.updateRemoteBranding(
                context.applicationContext,
                revendedorId,
                logoUrl,
                logoVersion,
                brandingRevision
            )
        }
    }

    fun resolveLogoUrl(context: Context, requestedUrl: String = ""): String {
        val resolved = runCatching {
            com.vellenix.plus.PanelBrandingManager.prepare(context.applicationContext)
            // Any exception from prepare or the cache becomes an empty string, which the fallbacks
            // below then replace.
            StartupImageCache.resolveLogoUrl(context.applicationContext)
        }.getOrDefault("")
            .ifBlank { requestedUrl.trim() }
            .ifBlank { BaseUrl.Assets.LOGO }
        return resolved
    }

    fun clear(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            // commit writes synchronously, so the panel_branding file is already empty when the
            // owner switches to 0 and the preload is invalidated.
            appContext.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        }
        runCatching { AppBackgroundManager.switchOwner(appContext, 0) }
        runCatching { StartupImageCache.invalidatePreload() }
    }
}
