/*
 * Keeps a per-MAC local copy of the customer's name and WhatsApp number aligned with the panel.
 * save posts edits to the update_profile route on the calling thread and stores what the panel
 * confirms. applyRemoteProfile merges a profile received from a lookup and refuses versions older
 * than the saved updated_at. Both paths end in store, which writes four keys suffixed with a
 * normalized MAC, while clearAccountCache wipes the whole prefs file.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Build
import com.vellenix.plus.mobile.DeviceFormFactor
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Perfil do cliente (nome e WhatsApp) no painel, usado pela TV e pelo celular.
 * Guarda a última cópia conhecida por MAC; o logout apaga essa cópia.
 */
object PanelProfileManager {
    /**
     * Entries are named field_MAC, such as name_, whatsapp_, image_url_ and updated_at_, which
     * lets several MACs coexist in one file.
     */
    private const val PREFS = "panel_profile"

    data class Profile(
        val name: String,
        val whatsapp: String
    )

    // AppHttp já põe o token do app nas rotas /api.
    private val http: OkHttpClient by lazy {
        /**
         * Timeouts are 8 s to connect, 12 s to read and 8 s to write. save runs its request
         * synchronously with this client.
         */
        AppHttp.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Envia nome/WhatsApp ao painel (update_profile) e devolve o perfil confirmado.
     * Bloqueante: chamar fora da thread principal. Sem painel ou com recusa, devolve null.
     */
    fun save(
        context: Context,
        mac: String,
        name: String?,
        whatsapp: String?,
        deviceModel: String?,
        updateLastSeen: Boolean
    ): Profile? {
        val app = context.applicationContext
        val cleanMac = mac.trim()
        // A blank MAC returns null before any network work is done.
        if (cleanMac.isBlank()) return null
        runCatching { VxEndpointRuntime.init(app) }
        val api = VxEndpointRuntime.Api.UPDATE_PROFILE
        // A blank route means no panel endpoint is known, so nothing is sent.
        if (api.isBlank()) return null

        val form = FormBody.Builder()
            .add("mac", cleanMac)
            .add("device_type", DeviceFormFactor.type(app))
        // A null name or whatsapp is left out of the form, so the panel receives only the fields
        // the caller supplied. WhatsApp is reduced to digits, for example "+1 (234) 567" becomes
        // "1234567".
        name?.let { form.add("nome_cliente", it.trim()) }
        whatsapp?.let { form.add("whatsapp", it.filter { c -> c.isDigit() }) }
        // An empty device model falls back to the device's Build.MODEL.
        form.add("device_model", deviceModel?.trim().orEmpty().ifBlank { Build.MODEL.orEmpty() })
        form.add("update_last_seen", if (updateLastSeen) "1" else "0")

        val request = Request.Builder()
            .url(api)
            .post(form.build())
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store")
            .build()

        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().trim()
                // Because use is inline, this return null leaves save directly, and use still
                // closes the response.
                if (!response.isSuccessful || !text.contains('{')) return null
                // Parsing starts at the first '{', so any text before the JSON is ignored.
                val json = JSONObject(text.substring(text.indexOf('{')))
                // The status is compared in lowercase, so "OK" and "Success" are also accepted.
                // Any other status, including a missing one, returns null.
                val status = json.optString("status").trim().lowercase(Locale.US)
                if (status != "ok" && status != "success") return null
                // Fields are read from "data", else "profile", else the root object.
                val data = json.optJSONObject("data") ?: json.optJSONObject("profile") ?: json
                // If the panel does not echo a field, the value that was sent is used. For
                // example, a reply of just {"status":"ok"} gives a profile made from the trimmed
                // name and the digits-only WhatsApp that were posted.
                val profile = Profile(
                    name = firstString(data, "nome_cliente", "nome", "name").ifBlank { name?.trim().orEmpty() },
                    whatsapp = firstString(data, "whatsapp", "telefone", "phone").ifBlank { whatsapp?.filter { it.isDigit() }.orEmpty() }
                )
                // updated_at is kept in seconds. A missing or non-numeric profile_updated_at is
                // replaced by the current time divided by 1000.
                store(
                    app,
                    cleanMac,
                    profile,
                    firstString(data, "profile_image_url"),
                    firstString(data, "profile_updated_at").toLongOrNull() ?: System.currentTimeMillis() / 1000L
                )
                // The profile returned is exactly what was stored.
                profile
            }
        } catch (_: Exception) {
            // Any exception, such as IO, timeout or JSON, yields null and nothing is written
            // locally.
            null
        }
    }

    /**
     * Aplica o perfil vindo do painel (mac_lookup). Só troca a cópia local quando o painel
     * traz uma versão igual ou mais nova; campos vazios mantêm o valor salvo.
     */
    fun applyRemoteProfile(
        context: Context,
        mac: String,
        remoteName: String,
        remoteWhatsapp: String,
        remoteImageUrl: String,
        remoteUpdatedAt: Long
    ) {
        val app = context.applicationContext
        val cleanMac = mac.trim()
        if (cleanMac.isBlank()) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This is 0 when nothing has been saved for this MAC yet.
        val savedAt = prefs.getLong(key(cleanMac, "updated_at"), 0L)
        // A remote version is rejected only when it has a positive timestamp older than the saved
        // one. For example, with saved 1000, remote 900 is ignored. Remote 0 bypasses the check
        // and is merged, and the stored timestamp stays 1000 because of coerceAtLeast below.
        if (remoteUpdatedAt > 0L && remoteUpdatedAt < savedAt) return
        // Each blank remote field keeps the value already saved for this MAC.
        val profile = Profile(
            name = remoteName.trim().ifBlank { prefs.getString(key(cleanMac, "name"), "").orEmpty() },
            whatsapp = remoteWhatsapp.trim().ifBlank { prefs.getString(key(cleanMac, "whatsapp"), "").orEmpty() }
        )
        store(
            app,
            cleanMac,
            profile,
            remoteImageUrl.trim().ifBlank { prefs.getString(key(cleanMac, "image_url"), "").orEmpty() },
            remoteUpdatedAt.coerceAtLeast(savedAt)
        )
    }

    /** Apaga a cópia local do perfil (logout, troca de conta). */
    fun clearAccountCache(context: Context) {
        // clear() removes the profiles of every MAC in the file, not only the current one.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun store(context: Context, mac: String, profile: Profile, imageUrl: String, updatedAt: Long) {
        // All four fields go through one editor, so a single apply commits them together.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(mac, "name"), profile.name)
            .putString(key(mac, "whatsapp"), profile.whatsapp)
            .putString(key(mac, "image_url"), imageUrl)
            .putLong(key(mac, "updated_at"), updatedAt)
            .apply()
    }

    /**
     * The MAC is uppercased and stripped to letters and digits. For example,
     * key("aa:bb:cc:01:02:03", "name") gives "name_AABBCC010203", so the same MAC written with any
     * separators maps to the same entry.
     */
    private fun key(mac: String, field: String): String =
        field + "_" + mac.uppercase(Locale.US).filter { it.isLetterOrDigit() }

    /**
     * This returns the first key with a non-blank value. The literal "null" is skipped, because
     * org.json's optString renders a JSON null as that text. It returns "" when no key matches.
     */
    private fun firstString(obj: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val value = obj.optString(k).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }
}
