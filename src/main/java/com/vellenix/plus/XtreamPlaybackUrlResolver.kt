/*
 * Rewrites cached Xtream playback URLs so they point at the active server and credentials, keeping
 * the stream id, extension, query and fragment. The active profile comes from the saved session
 * or, failing that, from the "iptv" preferences. A URL is rewritten only when its user and
 * password match the active profile or a complete saved server. `resolve` handles both the
 * kind-prefixed path and the legacy three-segment path. `alternateLivePath` switches a live URL
 * between those two forms. In both, any parse, credential or match failure returns the trimmed
 * input unchanged.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Resolve URLs de playback guardadas no cache de conteúdos para o servidor Xtream ATIVO.
 *
 * Os IDs (`/movie/{user}/{pass}/id`) mantêm-se, por isso substituímos o host + credenciais
 * pelas ativas.
 *
 * Só mexe em URLs cujas credenciais pertençam a um dos perfis conhecidos.
 *
 * Padrões Xtream tratados:
 *   • `{host}/movie/{user}/{pass}/12345.mkv`
 *   • `{host}/series/{user}/{pass}/678.mp4`
 *   • `{host}/live/{user}/{pass}/9901.ts`
 *   • legacy `/{user}/{pass}/{id}.ts`
 */
object XtreamPlaybackUrlResolver {

    /**
     * Path segments are lowercased before this lookup, so "Movie" or "LIVE" also select the
     * kind-prefixed form.
     */
    private val streamKinds = setOf("live", "movie", "series")

    fun resolve(context: Context, rawUrl: String?): String {
        val input = rawUrl?.trim().orEmpty()
        // Null or whitespace-only input yields an empty string rather than null.
        if (input.isBlank()) return ""

        // Input that OkHttp cannot parse as an http or https URL, or input when no complete active
        // profile exists, is returned trimmed but otherwise untouched.
        val url = input.toHttpUrlOrNull() ?: return input
        val active = activeCredentials(context) ?: return input
        val knownCreds = knownProfiles(context, active)

        // Só reescreve credenciais se corresponderem a um dos perfis conhecidos (evita tocar M3U alheias).
        fun belongs(user: String, pass: String): Boolean =
            knownCreds.any { it.username == user && it.password == pass }

        // Blank segments are dropped so that a trailing or doubled slash does not shift the
        // indexes; "/movie/u/p/12.mkv/" still gives [movie, u, p, 12.mkv].
        val segments = url.pathSegments.filter { it.isNotBlank() }
        if (segments.isEmpty()) return input

        // Caso 1: /movie|series|live/{user}/{pass}/{id}…
        val kindIdx = segments.indexOfFirst { it.lowercase(Locale.US) in streamKinds }
        // The first kind segment wins, so any base path in front of it is skipped; for
        // "/movie/u/p/12345.mkv", kindIdx is 0 and the size of 4 exceeds 0 + 3.
        if (kindIdx >= 0 && segments.size > kindIdx + 3) {
            val kind = segments[kindIdx].lowercase(Locale.US)
            val oldUser = segments[kindIdx + 1]
            val oldPass = segments[kindIdx + 2]
            val fileSegment = segments[kindIdx + 3]
            if (belongs(oldUser, oldPass) && fileSegment.isNotBlank()) {
                // The split happens at the first dot: "12345.mkv" gives id "12345" and ext "mkv",
                // "12345" gives a null ext, and "1.2.ts" gives id "1" and ext "2.ts".
                val streamId = fileSegment.substringBefore('.').trim()
                if (streamId.isBlank()) return input
                val ext = fileSegment.substringAfter('.', "").trim().ifBlank { null }

                val rebuilt = runCatching {
                    XtreamEndpoint.stream(active.dns, active.username, active.password, kind, streamId, ext)
                }.getOrNull()
                val rebuiltUrl = rebuilt?.toHttpUrlOrNull()
                if (rebuiltUrl != null) return preserveSuffix(rebuiltUrl, url).toString()
            }
            // Once a kind segment with three segments after it is found, the legacy case is never
            // tried, even when the credentials did not match.
            return input
        }

        // Caso 2 (legacy XUI): /{user}/{pass}/{id}.ts
        if (segments.size < 3) return input
        // The legacy form reads the last three segments, so "/u/p/9901.ts" gives user "u", pass
        // "p" and file "9901.ts".
        val oldUser = segments[segments.lastIndex - 2]
        val oldPass = segments[segments.lastIndex - 1]
        val last = segments.last()
        if (!belongs(oldUser, oldPass) || last.isBlank()) return input

        val streamId = last.substringBefore('.').trim()
        val ext = last.substringAfter('.', "").trim().ifBlank { null }
        val extLower = ext?.lowercase(Locale.US)
        // The legacy form is accepted only with no extension or a transport-stream or m3u8
        // extension, so "/u/p/7.jpg" stays unchanged even with known credentials.
        if (streamId.isBlank() ||
            extLower != null && extLower !in setOf("ts", "mpegts", "mpeg-ts", "mpeg2ts", "mpeg2-ts", "m3u8")
        ) return input

        val rebuilt = runCatching {
            XtreamEndpoint.legacyXuiLiveStream(active.dns, active.username, active.password, streamId, ext)
        }.getOrNull() ?: return input

        return preserveSuffix(rebuilt.toHttpUrlOrNull() ?: return input, url).toString()
    }

    /**
     * The output keeps the input order and has exactly one entry per input.
     */
    fun resolveAll(context: Context, urls: Iterable<String>): ArrayList<String> =
        urls.mapTo(ArrayList()) { resolve(context, it) }

    /**
     * Alterna, para o mesmo canal e com as credenciais ativas, entre a forma
     * `/live/{user}/{pass}/{id}.ts` e a forma «Xtream legacy» `/{user}/{pass}/{id}.ts`.
     */
    fun alternateLivePath(context: Context, rawUrl: String?): String {
        val input = rawUrl?.trim().orEmpty()
        if (input.isBlank()) return input
        val url = input.toHttpUrlOrNull() ?: return input
        val active = activeCredentials(context) ?: return input
        val knownCreds = knownProfiles(context, active)

        fun belongs(user: String, pass: String): Boolean =
            knownCreds.any { it.username == user && it.password == pass }

        // Separa "{id}.{ext}" em id e extensão (null quando vazia).
        fun fileParts(file: String): Pair<String, String?> {
            val streamId = file.substringBefore('.').trim()
            val ext = file.substringAfter('.', "").trim().ifBlank { null }
            return streamId to ext
        }

        val segments = url.pathSegments.filter { it.isNotBlank() }
        if (segments.isEmpty()) return input

        // Only "live" is recognised here; "/movie/u/p/1.mkv" falls to the legacy branch and comes
        // back unchanged because mkv is not an accepted extension.
        val liveIdx = segments.indexOfFirst { it.equals("live", ignoreCase = true) }
        val rebuilt: String
        if (liveIdx >= 0 && segments.size > liveIdx + 3) {
            // /live/{user}/{pass}/{id} → legacy /{user}/{pass}/{id}
            val oldUser = segments[liveIdx + 1]
            val oldPass = segments[liveIdx + 2]
            val fileSegment = segments[liveIdx + 3]
            if (!belongs(oldUser, oldPass)) return input
            val (streamId, ext) = fileParts(fileSegment)
            if (streamId.isBlank()) return input
            rebuilt = XtreamEndpoint.legacyXuiLiveStream(
                active.dns, active.username, active.password, streamId, ext
            )
        } else {
            // legacy /{user}/{pass}/{id} → /live/{user}/{pass}/{id}
            if (segments.size < 3) return input
            val oldUser = segments[segments.lastIndex - 2]
            val oldPass = segments[segments.lastIndex - 1]
            val fileSegment = segments.last()
            if (!belongs(oldUser, oldPass)) return input
            val (streamId, ext) = fileParts(fileSegment)
            val extLower = ext?.lowercase(Locale.US)
            if (streamId.isBlank() ||
                extLower != null && extLower !in setOf("ts", "mpegts", "mpeg-ts", "mpeg2ts", "mpeg2-ts", "m3u8")
            ) return input
            rebuilt = XtreamEndpoint.stream(
                active.dns, active.username, active.password, "live", streamId, ext
            )
        }
        return preserveSuffix(rebuilt.toHttpUrlOrNull() ?: return input, url).toString()
    }

    private fun activeCredentials(context: Context): MultiServerManager.ServerProfile? {
        // A failure while reading the saved session counts as no session, and the code moves on to
        // the preferences.
        val v2 = runCatching { AuthSessionManager.getSavedCredentials(context.applicationContext) }.getOrNull()
        if (v2 != null && v2.isComplete()) {
            return MultiServerManager.ServerProfile(
                "active", "Servidor ativo", v2.dns, v2.username, v2.password
            )
        }
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // Missing preference keys are read as empty strings, which normally makes the result
        // incomplete and the function return null.
        val r = XtreamEndpoint.resolve(
            prefs.getString("host", ""),
            prefs.getString("user", ""),
            prefs.getString("pass", "")
        )
        return if (r.isComplete) {
            MultiServerManager.ServerProfile(
                "active_prefs", "Servidor ativo", r.baseUrl, r.username, r.password
            )
        } else null
    }

    private fun knownProfiles(context: Context, active: MultiServerManager.ServerProfile): List<MultiServerManager.ServerProfile> {
        // The active profile comes first, then complete saved servers whose credentials are not
        // already listed. If loading the servers fails, only the active profile is matched.
        val list = mutableListOf(active)
        val servers = runCatching { MultiServerManager.getServers(context.applicationContext) }
            .getOrDefault(emptyList())
        for (s in servers) {
            if (s.isComplete() && list.none { it.sameCredentials(s) }) list.add(s)
        }
        return list
    }

    private fun preserveSuffix(rebuilt: HttpUrl, original: HttpUrl): HttpUrl {
        val b = rebuilt.newBuilder()
        val oldQuery = original.encodedQuery
        // A null or blank original query is not copied, so the rebuilt URL keeps whatever query it
        // already had.
        if (!oldQuery.isNullOrBlank()) b.encodedQuery(oldQuery)
        val frag = original.fragment
        // A fragment that is present but empty is still copied, since only null is skipped.
        if (frag != null) b.fragment(frag)
        return b.build()
    }
}
