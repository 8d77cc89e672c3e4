package com.vellenix.plus

import java.net.URLEncoder
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Endereço do servidor Xtream e credenciais da sessão. Normaliza a DNS digitada ou vinda do
 * painel (esquema, barra final, scripts e caminhos de mídia colados junto) e monta as URLs de
 * player_api.php, get.php e dos streams live/movie/series.
 */
object XtreamEndpoint {

    /** Base normalizada mais usuário e senha já limpos. */
    data class Connection(
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        val isComplete: Boolean
            get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    // Segmentos que marcam o fim da base: scripts .php e pastas de mídia do Xtream.
    private val MEDIA_SEGMENTS = setOf("live", "movie", "series", "timeshift")

    /**
     * Resolve dns + usuário + senha. Se usuário/senha vierem vazios e a DNS for uma URL completa
     * (get.php/player_api.php?username=&password= ou /live/u/p/id.ts), eles são lidos dela.
     */
    fun resolve(dns: String?, username: String?, password: String?): Connection {
        val raw = clean(dns)
        var user = username?.trim().orEmpty()
        var pass = password?.trim().orEmpty()
        val parsed = parse(raw)
        if (parsed != null && (user.isBlank() || pass.isBlank())) {
            val qUser = parsed.queryParameter("username")?.trim().orEmpty()
            val qPass = parsed.queryParameter("password")?.trim().orEmpty()
            if (qUser.isNotBlank() && qPass.isNotBlank()) {
                if (user.isBlank()) user = qUser
                if (pass.isBlank()) pass = qPass
            } else {
                // /live/{user}/{pass}/{id}.ext
                val segments = parsed.pathSegments.filter { it.isNotBlank() }
                val kindIdx = segments.indexOfFirst { it.lowercase(Locale.US) in MEDIA_SEGMENTS }
                if (kindIdx >= 0 && segments.size >= kindIdx + 4) {
                    if (user.isBlank()) user = segments[kindIdx + 1]
                    if (pass.isBlank()) pass = segments[kindIdx + 2]
                }
            }
        }
        return Connection(normalizeBase(raw), user, pass)
    }

    /**
     * "host:8080/get.php?..." -> "http://host:8080". Mantém o caminho antes do script/pasta de
     * mídia (servidores em subpasta). Vazio quando não dá para entender a DNS.
     */
    fun normalizeBase(value: String?): String {
        val url = parse(clean(value)) ?: return ""
        val kept = ArrayList<String>()
        for (segment in url.pathSegments) {
            if (segment.isBlank()) continue
            val lower = segment.lowercase(Locale.US)
            if (lower.endsWith(".php") || lower in MEDIA_SEGMENTS) break
            kept.add(segment)
        }
        val sb = StringBuilder()
        sb.append(url.scheme).append("://").append(hostForUrl(url.host))
        if (url.port != HttpUrl.defaultPort(url.scheme)) sb.append(':').append(url.port)
        kept.forEach { sb.append('/').append(it) }
        return sb.toString()
    }

    /** Normaliza cada DNS, descarta vazias e repetidas (mesma base de conta), mantendo a ordem. */
    fun normalizeDnsList(values: Iterable<String?>?): List<String> {
        val out = ArrayList<String>()
        values?.forEach { raw ->
            val base = normalizeBase(raw)
            if (base.isNotBlank() && out.none { sameAccountBase(it, base) }) out.add(base)
        }
        return out
    }

    /**
     * Mesma conta: mesmo host, porta e subpasta; o esquema não conta (http/https do mesmo
     * servidor). Vazio nunca é igual.
     */
    fun sameAccountBase(a: String?, b: String?): Boolean {
        val left = accountKey(a)
        val right = accountKey(b)
        return left.isNotBlank() && left == right
    }

    /** Bases a tentar para uma DNS ou URL: a normalizada e a mesma com o outro esquema. */
    fun candidateBases(value: String?): List<String> {
        val base = normalizeBase(value)
        if (base.isBlank()) return emptyList()
        val out = linkedSetOf(base)
        val swapped = when {
            base.startsWith("https://") -> "http://" + base.removePrefix("https://")
            base.startsWith("http://") -> "https://" + base.removePrefix("http://")
            else -> ""
        }
        if (swapped.isNotBlank()) out.add(swapped)
        return out.toList()
    }

    /** Troca a base de uma URL de requisição, mantendo caminho e query. Vazio se não der. */
    fun rebaseRequestUrl(url: String?, base: String?): String {
        val source = parse(clean(url)) ?: return ""
        val target = normalizeBase(base)
        if (target.isBlank()) return ""
        val currentBase = normalizeBase(url)
        val currentPath = parse(currentBase)?.encodedPath.orEmpty().trimEnd('/')
        val tail = source.encodedPath.removePrefix(currentPath)
        val query = source.encodedQuery
        return target + tail + if (query.isNullOrEmpty()) "" else "?$query"
    }

    /** {base}/player_api.php?username=&password=[&action=][&extras] */
    fun playerApi(
        base: String?,
        user: String?,
        pass: String?,
        action: String? = null,
        extras: Map<String, String?> = emptyMap()
    ): String {
        val root = normalizeBase(base)
        if (root.isBlank()) return ""
        val sb = StringBuilder(root)
            .append("/player_api.php?username=").append(encode(user?.trim().orEmpty()))
            .append("&password=").append(encode(pass?.trim().orEmpty()))
        action?.trim()?.takeIf { it.isNotBlank() }?.let { sb.append("&action=").append(encode(it)) }
        extras.forEach { (key, value) ->
            if (key.isNotBlank() && value != null) sb.append('&').append(encode(key)).append('=').append(encode(value))
        }
        return sb.toString()
    }

    /** {base}/get.php?username=&password=&type=[&output=] */
    fun playlist(
        base: String?,
        user: String?,
        pass: String?,
        type: String = "m3u_plus",
        output: String? = "mpegts"
    ): String {
        val root = normalizeBase(base)
        if (root.isBlank()) return ""
        val sb = StringBuilder(root)
            .append("/get.php?username=").append(encode(user?.trim().orEmpty()))
            .append("&password=").append(encode(pass?.trim().orEmpty()))
            .append("&type=").append(encode(type.ifBlank { "m3u_plus" }))
        output?.trim()?.takeIf { it.isNotBlank() }?.let { sb.append("&output=").append(encode(it)) }
        return sb.toString()
    }

    /** {base}/{live|movie|series}/{user}/{pass}/{id}.{ext}; live sem extensão vira .ts, VOD .mp4. */
    fun stream(
        base: String?,
        user: String?,
        pass: String?,
        kind: String,
        streamId: String,
        extension: String? = null
    ): String {
        val root = normalizeBase(base)
        if (root.isBlank() || streamId.isBlank()) return ""
        val folder = when (kind.trim().lowercase(Locale.US)) {
            "movie", "movies", "vod", "filme", "filmes" -> "movie"
            "series", "serie", "episode", "episodes" -> "series"
            else -> "live"
        }
        val ext = normalizeExtension(extension, if (folder == "live") "ts" else "mp4")
        return "$root/$folder/${segment(user)}/${segment(pass)}/${segment(streamId)}.$ext"
    }

    /** Formato antigo do XUI para live: {base}/{user}/{pass}/{id}.{ext}. */
    fun legacyXuiLiveStream(
        base: String?,
        user: String?,
        pass: String?,
        streamId: String,
        extension: String? = null
    ): String {
        val root = normalizeBase(base)
        if (root.isBlank() || streamId.isBlank()) return ""
        val ext = normalizeExtension(extension, "ts")
        return "$root/${segment(user)}/${segment(pass)}/${segment(streamId)}.$ext"
    }

    private fun normalizeExtension(value: String?, fallback: String): String {
        val ext = value?.trim()?.trimStart('.')?.lowercase(Locale.US).orEmpty()
        return when (ext) {
            "" -> fallback
            "mpegts", "mpeg-ts", "mpeg2ts", "mpeg2-ts" -> "ts"
            "hls" -> "m3u8"
            else -> ext
        }
    }

    private fun accountKey(value: String?): String {
        val base = normalizeBase(value)
        if (base.isBlank()) return ""
        val url = parse(base) ?: return ""
        val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else url.port.toString()
        return url.host.lowercase(Locale.US) + ":" + port + url.encodedPath.trimEnd('/').lowercase(Locale.US)
    }

    // Remove BOM, espaços e aspas; sem esquema assume http.
    private fun clean(value: String?): String {
        var text = value.orEmpty().replace("\uFEFF", "").trim().trim('"', '\'').trim()
        if (text.isBlank() || text.equals("null", ignoreCase = true)) return ""
        if (!text.contains("://")) text = "http://" + text.trimStart('/')
        return text
    }

    private fun parse(value: String): HttpUrl? = if (value.isBlank()) null else value.toHttpUrlOrNull()

    private fun hostForUrl(host: String): String = if (host.contains(':')) "[$host]" else host

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun segment(value: String?): String =
        URLEncoder.encode(value?.trim().orEmpty(), "UTF-8").replace("+", "%20")
}
