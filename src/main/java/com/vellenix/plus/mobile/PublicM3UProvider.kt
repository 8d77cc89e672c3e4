/*
 * Loads two public M3U playlists, one for live channels and one for movies, and turns them into
 * the app's LiveItem, MovieItem and CatalogCategory lists. Every public method goes through
 * loadLive or loadMovies, which return the in-memory list when it is non-empty and otherwise parse
 * the text from readM3U into PublicEntry records and store them in a volatile field. readM3U
 * serves text cached in shared preferences for six hours and, when that is stale, fetches over
 * HTTP and blocks the calling thread. Filtering, paging and search then run over the cached list,
 * with norm giving accent- and case-insensitive matching.
 */
package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.R
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale

object PublicM3UProvider {

    private const val URL_BRASIL = "https://iptv-org.github.io/iptv/countries/br.m3u"
    private const val URL_PORTUGUES = "https://iptv-org.github.io/iptv/languages/por.m3u"

    private const val PREF = "public_m3u_cache"
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000), compared against the stored
     * fetch time in readM3U.
     */
    private const val TTL_MS = 6L * 60L * 60L * 1000L

    /**
     * Parsed playlist kept for the life of the process; an empty list counts as not loaded, so the
     * next call tries to load it again.
     */
    @Volatile
    private var liveMemory: List<PublicEntry>? = null

    @Volatile
    private var movieMemory: List<PublicEntry>? = null

    fun liveCategories(context: Context): List<CatalogCategory> {
        // Category ids come out as "br-live-0", "br-live-1", … in order of first appearance in the
        // playlist.
        return categories(loadLive(context), "br-live")
    }

    fun movieCategories(context: Context): List<CatalogCategory> {
        return categories(loadMovies(context), "br-movies")
    }

    fun liveByCategory(context: Context, category: String): List<LiveItem> {
        // A blank category matches every entry; otherwise the cleaned names are compared ignoring
        // case, so an id such as "id:3|name:News" selects group "News".
        val wanted = cleanPublicName(category)

        return loadLive(context)
            .asSequence()
            .filter { entry ->
                wanted.isBlank() || cleanPublicName(entry.group).equals(wanted, ignoreCase = true)
            }
            .map { entry ->
                LiveItem(
                    nome = entry.name,
                    logo = entry.logo.ifBlank {
                        "android.resource://${context.packageName}/${R.drawable.mobile_ic_channel_default}"
                    },
                    url = entry.url,
                    epg = "",
                    categoria = entry.group.ifBlank { "Canais Brasil" }
                )
            }
            .toList()
    }

    fun searchLive(context: Context, query: String): List<LiveItem> {
        // A query that normalizes to blank, such as "!!!", is treated as no query and returns the
        // whole live list.
        val q = norm(query)

        if (q.isBlank()) {
            return liveByCategory(context, "")
        }

        return loadLive(context)
            .asSequence()
            .filter { entry ->
                norm(entry.name).contains(q) || norm(entry.group).contains(q)
            }
            .map { entry ->
                LiveItem(
                    nome = entry.name,
                    logo = entry.logo,
                    url = entry.url,
                    epg = "",
                    categoria = entry.group.ifBlank { "Canais Brasil" }
                )
            }
            .toList()
    }

    fun movieByCategory(
        context: Context,
        category: String,
        offset: Int,
        limit: Int
    ): List<MovieItem> {
        // A negative offset counts as 0 and a limit below 1 counts as 1; offset 40 with limit 20
        // returns the 41st to 60th matching entries.
        val wanted = cleanPublicName(category)

        return loadMovies(context)
            .asSequence()
            .filter { entry ->
                wanted.isBlank() || cleanPublicName(entry.group).equals(wanted, ignoreCase = true)
            }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { entry -> publicMovie(context, entry) }
            .toList()
    }

    fun searchMovies(
        context: Context,
        query: String,
        offset: Int = 0,
        limit: Int = 120
    ): List<MovieItem> {
        // Matching is a substring test on normalized text, so the query "Ação" matches the name
        // "ACAO 24h".
        val q = norm(query)

        if (q.isBlank()) {
            return movieByCategory(context, "", offset, limit)
        }

        return loadMovies(context)
            .asSequence()
            .filter { entry ->
                norm(entry.name).contains(q) || norm(entry.group).contains(q)
            }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { entry -> publicMovie(context, entry) }
            .toList()
    }

    fun randomMovies(context: Context, limit: Int): List<MovieItem> {
        // Shuffles a fresh copy on each call, so repeated calls give different orders while the
        // cached list keeps its order.
        return loadMovies(context)
            .shuffled()
            .take(limit.coerceAtLeast(1))
            .map { entry -> publicMovie(context, entry) }
    }

    fun recentMovies(context: Context, limit: Int): List<MovieItem> {
        // "Recent" here means only the first entries in playlist order.
        return loadMovies(context)
            .take(limit.coerceAtLeast(1))
            .map { entry -> publicMovie(context, entry) }
    }

    fun findLiveByUrl(context: Context, url: String): LiveItem? {
        // Only the input is trimmed; parse already trims the stored URLs, so the comparison is
        // exact and case-sensitive.
        val clean = url.trim()

        if (clean.isBlank()) {
            return null
        }

        return loadLive(context)
            .firstOrNull { entry -> entry.url == clean }
            ?.let { entry ->
                LiveItem(
                    nome = entry.name,
                    logo = entry.logo,
                    url = entry.url,
                    epg = "",
                    categoria = entry.group.ifBlank { "Canais Brasil" }
                )
            }
    }

    fun findMovieByName(context: Context, title: String): MovieItem? {
        val clean = norm(title)

        if (clean.isBlank()) {
            return null
        }

        return loadMovies(context)
            .firstOrNull { entry ->
                val name = norm(entry.name)

                // Containment is tested both ways, so the title "Matrix" matches the entry "The
                // Matrix" and the reverse, and the first hit in playlist order wins.
                name == clean || name.contains(clean) || clean.contains(name)
            }
            ?.let { entry -> publicMovie(context, entry) }
    }

    private fun publicMovie(context: Context, entry: PublicEntry): MovieItem {
        // The description "Grátis • group" is the same prefix that cleanPublicName strips, so it
        // can be passed back as a category.
        val group = entry.group.ifBlank { "Português" }
        val logo = entry.logo.ifBlank {
            "android.resource://${context.packageName}/${R.drawable.mobile_ic_movie}"
        }

        return MovieItem(
            entry.name,
            logo,
            entry.url,
            "Grátis • $group",
            null
        )
    }

    private fun categories(entries: List<PublicEntry>, prefix: String): List<CatalogCategory> {
        // A linked map keeps groups in first-seen order; groups [News, Sports, News] give News
        // with total 2 at position 0 and Sports with total 1 at position 1.
        val counts = linkedMapOf<String, Int>()

        entries.forEach { entry ->
            val name = entry.group
                .trim()
                .ifBlank { "Geral" }

            counts[name] = (counts[name] ?: 0) + 1
        }

        return counts.entries.mapIndexed { index, item ->
            CatalogCategory(
                id = "$prefix-$index",
                name = item.key,
                total = item.value,
                position = index
            )
        }
    }

    private fun loadLive(context: Context): List<PublicEntry> {
        // Returns from loadLive directly when a non-empty parsed list is already cached.
        liveMemory?.takeIf { it.isNotEmpty() }?.let { return it }

        val raw = readM3U(context, "br", URL_BRASIL)
        val parsed = parse(raw, preferBrazil = true)

        // An empty result is still stored, but the check above ignores it, so a failed load is
        // retried on the next call.
        liveMemory = parsed

        return parsed
    }

    private fun loadMovies(context: Context): List<PublicEntry> {
        movieMemory?.takeIf { it.isNotEmpty() }?.let { return it }

        val raw = readM3U(context, "por", URL_PORTUGUES)
        val parsed = parse(raw, preferBrazil = false)

        movieMemory = parsed

        return parsed
    }

    private fun readM3U(context: Context, key: String, url: String): String {
        // Each playlist uses two preference keys, "<key>_body" for the text and "<key>_at" for the
        // time it was saved.
        val prefs = context.applicationContext.mobileSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val body = prefs.getString("${key}_body", "") ?: ""
        val at = prefs.getLong("${key}_at", 0L)

        if (body.isNotBlank() && now - at < TTL_MS) {
            return body
        }

        // Any exception during the fetch falls back to the stored body, which may be stale or
        // empty.
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "MegaFlix/1.0 Android")

            val fresh = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnects in finally so the connection is released even when reading throws.
                connection.disconnect()
            }

            // Only text that begins with the M3U header is cached, with the time taken before the
            // request; any other response keeps the old body and timestamp.
            if (fresh.startsWith("#EXTM3U")) {
                prefs.edit()
                    .putString("${key}_body", fresh)
                    .putLong("${key}_at", now)
                    .apply()

                fresh
            } else {
                body
            }
        }.getOrDefault(body)
    }

    /**
     * Works line by line as a small state machine: an #EXTINF line sets the pending attributes and
     * name, the next line starting with "http" completes an entry, and other lines are skipped
     * without clearing that state.
     */
    private fun parse(raw: String, preferBrazil: Boolean): List<PublicEntry> {
        if (raw.isBlank()) return emptyList()

        val entries = mutableListOf<PublicEntry>()
        val seen = HashSet<String>()
        var attrs = emptyMap<String, String>()
        var name = ""

        raw.lineSequence().forEach { lineRaw ->
            val line = lineRaw.trim()

            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                attrs = attrs(line)
                // The title is the text after the last comma; "#EXTINF:-1
                // group-title=\"News\",Channel One" gives "Channel One", with tvg-name and then
                // tvg-id as fallbacks.
                name = line
                    .substringAfterLast(',', "")
                    .trim()
                    .ifBlank { attrs["tvg-name"].orEmpty().trim() }
                    .ifBlank { attrs["tvg-id"].orEmpty().trim() }

                return@forEach
            }

            if (line.startsWith("http", ignoreCase = true)) {
                val cleanName = name.trim()
                val url = line.trim()

                // A URL with no preceding #EXTINF has a blank name and is skipped.
                if (cleanName.isNotBlank() && url.isNotBlank()) {
                    // The literal fallback is never blank, so every stored entry has a non-blank
                    // group.
                    val group = firstNotBlank(
                        attrs["group-title"],
                        attrs["group"],
                        if (preferBrazil) "Canais Brasil" else "Português"
                    )

                    val logo = firstNotBlank(
                        attrs["tvg-logo"],
                        attrs["logo"]
                    )

                    val country = firstNotBlank(
                        attrs["tvg-country"],
                        attrs["country"]
                    )

                    // Duplicates are keyed on normalized name plus exact URL, so "Canal Um" and
                    // "CANAL UM" with the same URL keep only the first.
                    val key = norm(cleanName) + "|" + url

                    if (seen.add(key)) {
                        entries += PublicEntry(
                            name = cleanName,
                            logo = logo,
                            url = url,
                            group = group,
                            country = country
                        )
                    }
                }

                // Pending state is cleared after every URL line, so one #EXTINF never names two
                // URLs.
                attrs = emptyMap()
                name = ""
            }
        }

        return entries
    }

    private fun attrs(line: String): Map<String, String> {
        val map = HashMap<String, String>()

        // Captures key="value" pairs; keys are lowercased and values kept as written, and a
        // repeated key keeps its last value.
        Regex("""([A-Za-z0-9_-]+)=\"([^\"]*)\"""")
            .findAll(line)
            .forEach { match ->
                map[match.groupValues[1].lowercase(Locale.US)] = match.groupValues[2]
            }

        return map
    }

    private fun firstNotBlank(vararg values: String?): String {
        // Nulls are skipped and values trimmed; it returns an empty string when nothing is left.
        return values.asSequence()
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    // Accepts plain names or "key:value|name:..." ids and strips the free-content label.
    private fun cleanPublicName(category: String): String {
        // "id:7|name:Grátis • Esportes" is split on "|", the name part gives "Grátis • Esportes",
        // and the prefix removal and trim leave "Esportes"; when several parts start with "name:",
        // the last one wins.
        var clean = category.trim()

        if (clean.contains(":") && clean.contains("|")) {
            clean.split("|").forEach { part ->
                if (part.startsWith("name:", ignoreCase = true)) {
                    clean = part.substringAfter(":").trim()
                }
            }
        } else if (clean.startsWith("name:", ignoreCase = true)) {
            clean = clean.substringAfter(":").trim()
        }

        return clean
            .removePrefix("Grátis •")
            .removePrefix("Gratis •")
            .removePrefix("Grátis")
            .removePrefix("Gratis")
            .trim()
    }

    private fun norm(value: String?): String {
        val clean = value
            ?.trim()
            .orEmpty()
            .lowercase(Locale("pt", "BR"))

        // Returns early so the regex work below runs only on non-blank text.
        if (clean.isBlank()) return ""

        return runCatching {
            // Accents are split off by NFD and removed, then each run of other characters becomes
            // one space; "  São Paulo-TV! " becomes "sao paulo tv", while text with no Latin
            // letters or digits becomes empty.
            Normalizer.normalize(clean, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .replace("[^a-z0-9]+".toRegex(), " ")
                .trim()
        }.getOrDefault(clean)
    }

    /**
     * One playlist record; name and URL are trimmed and non-blank, and logo may be empty.
     */
    private data class PublicEntry(
        val name: String,
        val logo: String,
        val url: String,
        val group: String,
        val country: String
    )
}
