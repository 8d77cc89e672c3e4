/*
 * Fetches football games from remote endpoints, turns loosely shaped JSON into JogoItem values and
 * keeps the result in memory for a minute. fetchJogos answers from the cache when it can;
 * otherwise it calls fetchFromNetwork under a lock, which tries each endpoint in turn and stops at
 * the first one that yields games. parsePayload walks the JSON tree with collectObject and
 * collectArray to gather game-like objects, maps them with parseGame, drops duplicates by gameKey
 * and sorts them. The cache and cacheAt fields are written only inside the lock, and clearCache
 * resets both.
 */
package com.vellenix.plus.mobile

import android.content.Context
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit

object SportsRepository {
    /**
     * How long, in milliseconds, a non-empty cache is served before the network is asked again.
     */
    private const val CACHE_MS = 60_000L

    /**
     * Built on first use. callTimeout caps the whole call at 6 seconds, even when the connect and
     * read limits have not run out.
     */
    private val http: OkHttpClient by lazy {
        AppHttp.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val lock = Any()
    /**
     * Volatile so that the fast-path check in fetchJogos, made outside the lock, sees values
     * written inside it.
     */
    @Volatile private var cacheAt = 0L
    @Volatile private var cache: List<JogoItem> = emptyList()

    @JvmStatic
    fun fetchJogos(context: Context, forceRefresh: Boolean = false): List<JogoItem> {
        val now = System.currentTimeMillis()
        // Fast path without locking. With cacheAt = 10_000 and now = 65_000, the age is 55_000 <
        // 60_000, so the cached list is returned.
        if (!forceRefresh && cache.isNotEmpty() && now - cacheAt < CACHE_MS) return cache

        synchronized(lock) {
            val now2 = System.currentTimeMillis()
            // Checked again after taking the lock, so a thread that waited while another thread
            // refreshed returns that fresh list instead of fetching again.
            if (!forceRefresh && cache.isNotEmpty() && now2 - cacheAt < CACHE_MS) return cache

            val fresh = fetchFromNetwork(context.applicationContext)
            // An empty fetch leaves the old cache and cacheAt as they were, so the caller gets the
            // previous list, possibly empty, and the next call tries the network again.
            if (fresh.isNotEmpty()) {
                cache = fresh
                cacheAt = System.currentTimeMillis()
                return fresh
            }
            return cache
        }
    }

    @JvmStatic
    fun clearCache() {
        synchronized(lock) {
            cache = emptyList()
            cacheAt = 0L
        }
    }

    private fun fetchFromNetwork(context: Context): List<JogoItem> {
        // linkedSetOf drops duplicate URLs but keeps their order, and blank routes are filtered
        // out before any request is built.
        val endpoints = linkedSetOf(
            FutApiRoutes.jogos(context),
            FutApiRoutes.jogosHoje(context),
            FutApiRoutes.aoVivo(context)
        ).filter { it.isNotBlank() }

        for (endpoint in endpoints) {
            // Any exception from building the request, the call or parsing becomes an empty list,
            // so the loop moves on to the next endpoint.
            val result = runCatching {
                val request = FutApiRoutes.request(context, endpoint)
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use emptyList()
                    val raw = response.body?.string().orEmpty().trim()
                    if (raw.isBlank()) return@use emptyList()
                    parsePayload(raw, context)
                }
            }.getOrDefault(emptyList())
            if (result.isNotEmpty()) return result
        }
        return emptyList()
    }

    private fun parsePayload(raw: String, context: Context): List<JogoItem> {
        val objects = ArrayList<JSONObject>()
        val trimmed = raw.trim()

        when {
            // A body that fails to parse gives null, which the collectors ignore. A body starting
            // with any other character collects nothing.
            trimmed.startsWith("[") -> collectArray(runCatching { JSONArray(trimmed) }.getOrNull(), objects, 0)
            trimmed.startsWith("{") -> collectObject(runCatching { JSONObject(trimmed) }.getOrNull(), objects, 0)
        }

        // distinctBy keeps the first object with each key. Games whose startAtMs is 0 or negative
        // sort after the timed ones in the same league, and hora is compared as text.
        return objects
            .mapNotNull { parseGame(it, context) }
            .distinctBy { gameKey(it) }
            .sortedWith(
                compareBy<JogoItem> { leaguePriority(it.liga) }
                    .thenBy { it.startAtMs.takeIf { value -> value > 0L } ?: Long.MAX_VALUE }
                    .thenBy { it.hora }
            )
    }

    // Lower values sort first; unknown leagues get 100.
    internal fun leaguePriority(value: String): Int {
        // Lowercases, strips accents and folds dashes, underscores and runs of spaces. For
        // example, "Brasileirão Série-A" becomes "brasileirao serie a".
        val n = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace('-', ' ')
            .replace('_', ' ')
            .replace("\\s+".toRegex(), " ")
            .trim()

        // Branches are tried in order and the first match wins. "brazil serie a" gets 0 here
        // before the Italian branch is reached, a bare "serie a" gets 4, and "brasileirao serie b"
        // matches nothing and gets 100.
        return when {
            n.contains("brasileirao serie a") ||
                n.contains("brasileirao a") ||
                n.contains("brasileiro serie a") ||
                n.contains("campeonato brasileiro serie a") ||
                n.contains("serie a brasil") ||
                n.contains("brazil serie a") ||
                n.contains("brazilian serie a") ||
                (n.contains("brasileirao") && !n.contains("serie b") && !n.contains("serie c") && !n.contains("serie d")) -> 0

            n.contains("la liga") ||
                n.contains("laliga") ||
                n.contains("primera division espanha") ||
                n.contains("spain la liga") -> 1

            n.contains("premier league") ||
                n.contains("english premier") -> 2

            n.contains("ligue 1") ||
                n.contains("ligue1") ||
                n.contains("france ligue 1") -> 3

            n.contains("liga italiana") ||
                n.contains("serie a italiana") ||
                n.contains("italian serie a") ||
                n.contains("serie a italy") ||
                n.contains("italy serie a") ||
                n == "serie a" -> 4

            n.contains("champions league") ||
                n.contains("uefa champions") ||
                n == "ucl" -> 5

            n.contains("europa league") ||
                n.contains("uefa europa") ||
                n.contains("liga europa") ||
                n == "uel" -> 6

            else -> 100
        }
    }

    /**
     * Depth is capped at 4 levels. An object that looks like a game is still searched, so games
     * nested inside it are collected too.
     */
    private fun collectObject(obj: JSONObject?, out: MutableList<JSONObject>, depth: Int) {
        if (obj == null || depth > 4) return
        if (looksLikeGame(obj)) out.add(obj)

        val preferredKeys = listOf("data", "jogos", "games", "items", "events", "matches", "results", "partidas", "ao_vivo")
        for (key in preferredKeys) {
            when (val value = obj.opt(key)) {
                is JSONArray -> collectArray(value, out, depth + 1)
                is JSONObject -> collectObject(value, out, depth + 1)
            }
        }

        // out is shared across the whole walk, so once any game has been collected anywhere, later
        // objects skip this full-key scan.
        if (out.isNotEmpty()) return

        // Nothing found under the known keys: scan every key.
        val keys = obj.keys()
        while (keys.hasNext()) {
            val value = obj.opt(keys.next())
            when (value) {
                is JSONArray -> collectArray(value, out, depth + 1)
                is JSONObject -> collectObject(value, out, depth + 1)
            }
        }
    }

    private fun collectArray(arr: JSONArray?, out: MutableList<JSONObject>, depth: Int) {
        if (arr == null || depth > 4) return
        for (i in 0 until arr.length()) {
            when (val item = arr.opt(i)) {
                is JSONObject -> collectObject(item, out, depth + 1)
                is JSONArray -> collectArray(item, out, depth + 1)
            }
        }
    }

    /**
     * An object counts as a game if any listed home or away key gives a non-blank value, or if
     * home, away, home_team or away_team holds an object.
     */
    private fun looksLikeGame(o: JSONObject): Boolean {
        val casa = first(o, "time_casa", "timeCasa", "time1", "home", "home_team", "homeTeam", "mandante", "casa", "equipe_casa", "team_home")
        val fora = first(o, "time_fora", "timeFora", "time2", "away", "away_team", "awayTeam", "visitante", "fora", "equipe_fora", "team_away")
        return casa.isNotBlank() || fora.isNotBlank() || o.optJSONObject("home") != null || o.optJSONObject("away") != null || o.optJSONObject("home_team") != null || o.optJSONObject("away_team") != null
    }

    /**
     * Flat keys are tried first, and the nested team or league objects are only a fallback.
     * Returns null when both team names are blank.
     */
    private fun parseGame(o: JSONObject, context: Context): JogoItem? {
        val homeObj = firstObject(o, "home", "home_team", "mandante", "casa", "team_home")
        val awayObj = firstObject(o, "away", "away_team", "visitante", "fora", "team_away")
        val leagueObj = firstObject(o, "league", "liga", "competition", "campeonato")

        val timeCasaRaw = first(o, "time_casa", "timeCasa", "time1", "home_name", "homeTeam", "mandante_nome", "casa_nome", "equipe_casa", "team_home")
        val timeCasa = timeCasaRaw.ifBlank { nameFrom(homeObj) }

        val timeForaRaw = first(o, "time_fora", "timeFora", "time2", "away_name", "awayTeam", "visitante_nome", "fora_nome", "equipe_fora", "team_away")
        val timeFora = timeForaRaw.ifBlank { nameFrom(awayObj) }

        if (timeCasa.isBlank() && timeFora.isBlank()) return null

        val logoCasaRaw = first(
            o,
            "logo_casa", "logoCasa", "img_time1_url", "imgTime1Url",
            "home_logo", "logo_home", "homeTeamLogo", "badge_home",
            "escudo_casa", "home_badge", "team_home_logo", "mandante_logo"
        ).ifBlank { logoFrom(homeObj) }
        val logoForaRaw = first(
            o,
            "logo_fora", "logoFora", "img_time2_url", "imgTime2Url",
            "away_logo", "logo_away", "awayTeamLogo", "badge_away",
            "escudo_fora", "away_badge", "team_away_logo", "visitante_logo"
        ).ifBlank { logoFrom(awayObj) }

        // If "liga" or "league" holds an object, first() already reads its name, so leagueObj is
        // used only when none of these keys yields text.
        val logoLigaRaw = first(o, "liga", "league", "campeonato", "competition", "tournament").ifBlank { nameFrom(leagueObj) }
        val logoLigaImg = first(
            o,
            "logo_liga", "logo_competicao", "img_competicao_url",
            "league_logo", "competition_logo", "badge_league", "campeonato_logo"
        ).ifBlank { logoFrom(leagueObj) }

        return JogoItem(
            logoLigaRaw.ifBlank { "Futebol" },
            first(o, "data", "data_jogo", "date", "dia", "match_date", "dateEvent", "date_event"),
            first(o, "hora", "horario", "time", "hour", "match_time", "strTime", "hora_jogo"),
            timeCasa,
            asset(context, logoCasaRaw),
            timeFora,
            asset(context, logoForaRaw),
            first(o, "canal", "canais", "channel", "channels", "tv", "onde_assistir", "where_to_watch"),
            asset(context, first(o, "logo_canal", "channel_logo", "tv_logo")),
            asset(context, logoLigaImg),
            first(o, "start_at_ms", "startAtMs", "timestamp", "start_at", "date_timestamp").toLongOrNull() ?: 0L,
            first(o, "status", "situacao", "state"),
            first(o, "minuto", "minute", "elapsed"),
            first(o, "placar", "score", "resultado")
        )
    }

    private fun firstObject(o: JSONObject, vararg keys: String): JSONObject? = keys.firstNotNullOfOrNull { o.optJSONObject(it) }

    /**
     * Returns the first key whose value becomes non-blank text. Arrays join their non-blank
     * entries, so ["Globo", "", "ESPN"] gives "Globo, ESPN", and the literal text "null" counts as
     * missing.
     */
    private fun first(o: JSONObject, vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
        val value = o.opt(key)
        when (value) {
            null -> null
            is String -> value
            is Number, is Boolean -> value.toString()
            is JSONArray -> buildList {
                for (i in 0 until value.length()) value.optString(i).takeIf { it.isNotBlank() }?.let(::add)
            }.joinToString(", ")
            is JSONObject -> nameFrom(value)
            else -> null
        }?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }.orEmpty()

    private fun nameFrom(o: JSONObject?): String {
        if (o == null) return ""
        return first(o, "name", "nome", "title", "team", "time")
    }

    private fun logoFrom(o: JSONObject?): String {
        if (o == null) return ""
        return first(o, "logo", "logo_url", "logoUrl", "image", "image_url", "imagem", "icon", "escudo", "badge", "badge_url", "strBadge", "team_badge")
    }

    /**
     * Blank input stays blank and is never passed to FutApiRoutes.assetUrl.
     */
    private fun asset(context: Context, raw: String): String {
        if (raw.isBlank()) return ""
        return FutApiRoutes.assetUrl(context, raw)
    }

    /**
     * Home team, away team, date and hour are trimmed and lowercased, so " Flamengo" and
     * "flamengo" on the same date and time produce the same key, for example
     * "flamengo|vasco|2024-05-01|16:00".
     */
    private fun gameKey(j: JogoItem): String = listOf(j.timeCasa, j.timeFora, j.data, j.hora)
        .joinToString("|") { it.trim().lowercase(Locale.ROOT) }
}
