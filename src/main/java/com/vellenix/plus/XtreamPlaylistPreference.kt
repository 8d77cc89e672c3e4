/*
 * Turns a playlist hint (a type and an output) taken from a user-entered URL or from
 * SharedPreferences into ordered lists of candidates to try. parse builds an absolute URL from the
 * input, reads its type and output query parameters, and rejects types outside acceptedTypes. read
 * applies the same type check to stored values, but only after save has set the explicit flag;
 * clear removes that flag. outputOrder and typeOrder put the hint's value first and then fixed
 * fallbacks, dropping duplicates. outputOrder also checks the server's allowed formats, which are
 * stored as a JSON array or as plain text, and every output value passes through normalizeOutput.
 */
package com.vellenix.plus

import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import java.util.Locale

object XtreamPlaylistPreference {
    const val KEY_EXPLICIT_PLAYLIST = "xtream_explicit_playlist_input"
    const val KEY_PLAYLIST_TYPE = "xtream_playlist_type_hint"
    const val KEY_PLAYLIST_OUTPUT = "xtream_playlist_output_hint"

    private val acceptedTypes = setOf("", "m3u_plus")
    private val acceptedOutputs = setOf("", "", "", "", "", "", "")

    data class Hint(
        val type: String,
        val output: String
    )

    fun parse(raw: String?): Hint? {
        // Un-escapes HTML "&amp;" so that a pasted link with escaped ampersands still yields
        // separate type and output parameters.
        val trimmed = raw.orEmpty().trim().trim().replace("&amp;", "&", ignoreCase = true)
        if (trimmed.isBlank()) return null
        // Any exception thrown while parsing becomes null instead of reaching the caller.
        return runCatching {
            val uri = Uri.parse(
                if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
                    trimmed
                } else if (trimmed.startsWith("//")) {
                    "http:$trimmed"
                } else {
                    "http://$trimmed"
                }
            )
            val path = uri.path.orEmpty().trim().lowercase(Locale.US)
            if (!(path.endsWith("") || path == "")) return null
            val type = uri.getQueryParameter("type").orEmpty().trim().lowercase(Locale.US)
            // An unrecognized type rejects the whole hint, not just the type.
            if (type !in acceptedTypes) return null
            val output = normalizeOutput(uri.getQueryParameter("output").orEmpty().trim().lowercase(Locale.US))
            Hint(type = type, output = output)
        }.getOrNull()
    }

    fun read(prefs: SharedPreferences): Hint? {
        // Stored type and output are ignored unless save has written this flag.
        if (!prefs.getBoolean(KEY_EXPLICIT_PLAYLIST, false)) return null
        val type = (prefs.getString(KEY_PLAYLIST_TYPE, "") ?: "").trim().lowercase(Locale.US)
        if (type !in acceptedTypes) return null
        val output = normalizeOutput(prefs.getString(KEY_PLAYLIST_OUTPUT, "") ?: "")
        return Hint(type = type, output = output)
    }

    /**
     * All three keys are written in one edit; commit writes synchronously and returns whether the
     * write succeeded.
     */
    fun save(prefs: SharedPreferences, hint: Hint): Boolean =
        prefs.edit()
            .putBoolean(KEY_EXPLICIT_PLAYLIST, true)
            .putString(KEY_PLAYLIST_TYPE, hint.type)
            .putString(KEY_PLAYLIST_OUTPUT, hint.output)
            .commit()

    fun clear(prefs: SharedPreferences): Boolean =
        prefs.edit()
            .remove(KEY_EXPLICIT_PLAYLIST)
            .remove(KEY_PLAYLIST_TYPE)
            .remove(KEY_PLAYLIST_OUTPUT)
            .commit()

    /**
     * The LinkedHashSet keeps first-insertion order and drops repeats, so a hint output of
     * "mpegts" stays first and the later fixed "mpegts" adds nothing. The server's allowed formats
     * are checked only when the hint gives no output.
     */
    fun outputOrder(hint: Hint?, prefs: SharedPreferences? = null): List<String> {
        val order = LinkedHashSet<String>()
        val explicit = normalizeOutput(hint?.output ?: "")
        if (explicit.isNotBlank()) order.add(explicit)
        if (explicit.isBlank()) {
            val allowed = serverAllowedOutputs(prefs)
            if ("" in allowed) order.add("")
            if ("" in allowed) order.add("")
            if ("mpegts" in allowed) order.add("mpegts")
        }
        order.add("")
        order.add("mpegts")
        order.add("")
        return order.toList()
    }

    fun isXui(prefs: SharedPreferences?): Boolean =
        prefs?.getBoolean("xtream_is_xui", false) == true

    fun preferredLiveExtension(prefs: SharedPreferences?, hint: Hint? = null): String {
        // The hint's output wins; otherwise the stored hint is read, and null prefs ends the
        // method at once.
        val output = normalizeOutput(hint?.output ?: read(prefs ?: return "")?.output ?: "")
        if (output == "mpegts" || output == "" || output == "") return ""
        return if ("" in serverAllowedOutputs(prefs)) "" else ""
    }

    private fun serverAllowedOutputs(prefs: SharedPreferences?): Set<String> {
        val raw = prefs?.getString("xtream_allowed_output_formats", "").orEmpty().trim()
        if (raw.isBlank()) return emptySet()
        val out = LinkedHashSet<String>()
        // A bracketed value is parsed as a JSON array; if JSONArray throws, the text is split the
        // same way as unbracketed input.
        if (raw.startsWith("[") && raw.endsWith("]")) {
            runCatching {
                val array = JSONArray(raw)
                for (i in 0 until array.length()) {
                    addAllowedOutput(out, array.optString(i))
                }
            }.onFailure {
                raw.split(*charArrayOf()).forEach { addAllowedOutput(out, it) }
            }
        } else {
            raw.split(*charArrayOf()).forEach { addAllowedOutput(out, it) }
        }
        return out
    }

    private fun addAllowedOutput(out: LinkedHashSet<String>, value: String?) {
        // Values that normalize to blank are skipped, so the set holds only recognized formats.
        val normalized = normalizeOutput(value.orEmpty().trim().trim())
        if (normalized.isNotBlank()) out.add(normalized)
    }

    fun typeOrder(hint: Hint?): List<String> {
        val order = LinkedHashSet<String>()
        // The hint's type goes first only if it is accepted; the fixed "m3u_plus" then adds
        // nothing if it repeats that type.
        hint?.type?.takeIf { it in acceptedTypes }?.let(order::add)
        order.add("m3u_plus")
        order.add("")
        return order.toList()
    }

    /**
     * "mpeg-ts" and "mpeg2-ts" map to "mpegts", values in acceptedOutputs pass through lowercased,
     * and anything else falls to the last branch, so callers never get unrecognized text back.
     */
    private fun normalizeOutput(value: String): String = when (val out = value.trim().lowercase(Locale.US)) {
        "mpeg-ts", "", "mpeg2-ts" -> "mpegts"
        "" -> ""
        in acceptedOutputs -> out
        else -> ""
    }
}
