package com.vellenix.plus

import android.content.Context

/**
 * Endereço final da logo de um canal: "//" ganha https, caminho relativo usa o servidor IPTV
 * ativo (prefs iptv host), data: passa como está e logos que já falharam (RemoteImageFailureGuard)
 * voltam vazias.
 */
object ChannelLogoResolver {

    fun resolve(context: Context, rawLogo: String?): String {
        val raw = rawLogo?.trim().orEmpty()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return ""
        if (raw.startsWith("data:", ignoreCase = true)) return raw
        val clean = raw.replace(" ", "%20")
        val full = when {
            clean.startsWith("//") -> "https:$clean"
            clean.startsWith("http://", true) || clean.startsWith("https://", true) -> clean
            else -> {
                val host = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                    .getString("host", "").orEmpty().trim().trimEnd('/')
                if (host.isBlank()) return ""
                host + "/" + clean.trimStart('/')
            }
        }
        return RemoteImageFailureGuard.sanitize(full)
    }
}
