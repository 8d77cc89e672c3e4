/*
 * Builds a short list of sports highlight cards (UFC, basketball, Formula 1) from JSON endpoints
 * and keeps them in a two-level cache. fetchHighlights first tries the in-memory list, then, under
 * lock, a copy saved in SharedPreferences, and only then runs the three sport fetchers in
 * parallel. Each fetcher calls fetchJson over a list of candidate URLs through one shared
 * OkHttpClient and reads loosely named fields through the first and firstArray helpers. A
 * non-empty result replaces the memory cache, stamps cacheAt and is written to disk; if every
 * fetcher fails, the previous list is returned unchanged.
 */
package com.vellenix.plus

import android.content.Context
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object SportsSpecialRepository {
    /**
     * Five minutes (300000 ms) is the freshness window for the memory list, and for a disk copy
     * once it is loaded, because loading sets cacheAt to the saved time.
     */
    private const val CACHE_MS = 5L * 60L * 1000L
    /**
     * 24 hours (86400000 ms) is the hard limit: a disk copy older than this is ignored even when
     * stale reads are allowed.
     */
    private const val DISK_CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    private const val PREFS_NAME = "sports_special_fast_cache"
    private const val PREFS_KEY_AT = "saved_at"
    private const val PREFS_KEY_JSON = "payload"
    /**
     * lock serialises cache reloads and refreshes; httpLock only guards building the client, so
     * client creation never waits on a cache refresh.
     */
    private val lock = Any()
    private val httpLock = Any()
    @Volatile private var cacheAt: Long = 0L
    @Volatile private var cache: List<SportsSpecialHighlight> = emptyList()
    @Volatile private var sharedHttp: OkHttpClient? = null

    /**
     * Blocks the calling thread on network I/O. With forceRefresh false and data fetched 4 minutes
     * ago it returns at once; at 6 minutes it goes on to the locked path.
     */
    @JvmStatic
    fun fetchHighlights(context: Context, forceRefresh: Boolean = false): List<SportsSpecialHighlight> {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        if (!forceRefresh && cache.isNotEmpty() && (now - cacheAt) < CACHE_MS) return cache

        return synchronized(lock) {
            // Time is read again after acquiring the lock because another caller may have
            // refreshed while this one waited; the check two lines down then avoids a second
            // fetch.
            val nowLocked = System.currentTimeMillis()
            if (cache.isEmpty()) {
                // allowStale accepts any disk copy up to 24 hours old, so a failed refresh still
                // has something to return.
                val diskCacheValue = readDiskCache(appContext, allowStale = true)
                if (diskCacheValue.isNotEmpty()) cache = diskCacheValue
            }
            if (!forceRefresh && cache.isNotEmpty() && (nowLocked - cacheAt) < CACHE_MS) return cache

            // One thread per sport so the three fetches overlap; each fetcher may still try
            // several URLs one after another.
            val pool = Executors.newFixedThreadPool(3)
            val value = try {
                val futures = listOf(
                    pool.submit(Callable { fetchUfc(appContext) }),
                    pool.submit(Callable { fetchBasketball(appContext) }),
                    pool.submit(Callable { fetchFormula1(appContext) })
                )
                // get() waits in list order, so results stay UFC, basketball, Formula 1; a null
                // drops that sport, and an exception thrown inside a fetcher surfaces here as
                // ExecutionException.
                futures.mapNotNull { it.get() }
            } finally {
                // The pool is created per refresh, and shutdownNow releases its threads even when
                // get() throws.
                pool.shutdownNow()
            }

            // An empty result means all three failed: the old list is kept and cacheAt is not
            // bumped, so the next call tries the network again. A partial result, however,
            // replaces the whole list.
            if (value.isNotEmpty()) {
                cache = value
                cacheAt = System.currentTimeMillis()
                writeDiskCache(appContext, value)
                value
            } else {
                cache
            }
        }
    }

    /**
     * Never touches the network: it returns the memory list, or a disk copy up to 24 hours old
     * regardless of the five-minute window, or an empty list.
     */
    @JvmStatic
    fun cachedHighlights(context: Context): List<SportsSpecialHighlight> {
        if (cache.isNotEmpty()) return cache
        return synchronized(lock) {
            if (cache.isEmpty()) {
                val diskCacheValue = readDiskCache(context.applicationContext, allowStale = true)
                if (diskCacheValue.isNotEmpty()) cache = diskCacheValue
            }
            cache
        }
    }

    /**
     * Resets only the memory state; a following fetch can still reload the disk copy, and returns
     * it without a network call if it was saved less than five minutes ago.
     */
    @JvmStatic
    fun clearCache() {
        synchronized(lock) {
            cacheAt = 0L
            cache = emptyList()
        }
    }

    /**
     * Also wipes the saved copy; apply() writes asynchronously and any failure is swallowed.
     */
    @JvmStatic
    fun clearCache(context: Context) {
        clearCache()
        try {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Double-checked lazy creation: the unlocked read serves later calls, and the read inside
     * httpLock stops two threads each building a client.
     */
    private fun client(context: Context): OkHttpClient {
        sharedHttp?.let { return it }
        synchronized(httpLock) {
            sharedHttp?.let { return it }
            val appContext = context.applicationContext
            val built = try {
                val dispatcher = Dispatcher().apply {
                    maxRequests = 12
                    maxRequestsPerHost = 6
                }
                // Connect 3 s, read and write 5 s, and a 6 s cap on each whole call.
                AppHttpClientFactory.newBuilder(appContext)
                    .dispatcher(dispatcher)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .callTimeout(6, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
            } catch (_: Throwable) {
                // If the app factory throws, a plain client with similar timeouts is used, without
                // the factory's settings or the custom dispatcher.
                OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .callTimeout(6, TimeUnit.SECONDS)
                    .build()
            }
            sharedHttp = built
            return built
        }
    }

    // Tries each URL in turn and returns the first JSON payload; a bare array is wrapped under "items".
    private fun fetchJson(context: Context, urls: List<String>): JSONObject? {
        val http = client(context)
        // Blank URLs are skipped and duplicates are tried once, in the order given, so earlier
        // routes win.
        for (url in urls.filter { it.isNotBlank() }.distinct()) {
            val parsed = try {
                // use closes the response. A non-2xx status, an empty body or a body starting with
                // neither { nor [ yields null, and the next URL is tried.
                http.newCall(FutApiRoutes.request(context, url)).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body?.string().orEmpty().trim()
                    if (body.isBlank()) return@use null
                    when {
                        body.startsWith("{") -> JSONObject(body)
                        body.startsWith("[") -> JSONObject().put("items", JSONArray(body))
                        else -> null
                    }
                }
            } catch (_: Throwable) {
                // Network, timeout and JSON parse errors all fall through to the next URL instead
                // of propagating.
                null
            }
            if (parsed != null) return parsed
        }
        return null
    }

    private fun fetchUfc(context: Context): SportsSpecialHighlight? {
        val json = fetchJson(context, listOf(FutApiRoutes.ufcEventos(context), FutApiRoutes.ufc(context))) ?: return null
        // Only the first event in the list becomes the card.
        val events = json.firstArray("eventos", "events", "items") ?: return null
        if (events.length() == 0) return null
        val event = events.optJSONObject(0) ?: return null
        val eventName = event.first("evento", "nome", "name", "title").ifBlank { "UFC" }
        val date = event.first("data", "date")
        val time = event.first("hora", "horario", "time")
        val channel = event.first("canal", "channel", "onde_assistir")
        val location = event.first("local", "location")
        val fights = event.firstArray("lutas", "fights", "card")
        val fightLines = mutableListOf<String>()
        var mainLeft = ""
        var mainRight = ""
        var mainTitle = "Card de lutas disponível"
        if (fights != null) {
            // At most six fights are read; entries that are not objects are skipped.
            for (index in 0 until minOf(fights.length(), 6)) {
                val fight = fights.optJSONObject(index) ?: continue
                val left = fighter(fight.optJSONObject("vermelho") ?: fight.optJSONObject("red"))
                val right = fighter(fight.optJSONObject("azul") ?: fight.optJSONObject("blue"))
                val explicitFight = fight.first("luta", "fight", "nome", "title")
                // With red corner "A" and no blue name this gives "A x TBD"; with neither name it
                // falls back to the fight's own title, which may be blank.
                val computedFight = if (left.first.isNotBlank() || right.first.isNotBlank()) {
                    "${left.first.ifBlank { "TBD" }} x ${right.first.ifBlank { "TBD" }}"
                } else {
                    explicitFight
                }
                if (computedFight.isNotBlank()) fightLines.add(computedFight)
                // The first fight is treated as the main event: its line becomes the subtitle and
                // its fighters' images fill the two image slots.
                if (index == 0) {
                    if (computedFight.isNotBlank()) mainTitle = computedFight
                    mainLeft = left.second
                    mainRight = right.second
                }
            }
        }
        // The broadcast channel is preferred over the venue in the meta line.
        val venue = channel.ifBlank { location }
        val dateTime = listOf(formatDate(date), time, venue).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "Próximo evento do UFC" }
        val details = mutableListOf<String>()
        // This header line can be blank; blanks are filtered out when the card is built.
        details.add(listOf(eventName, formatDate(date), time).filter { it.isNotBlank() }.joinToString(" • "))
        details.addAll(fightLines)
        if (channel.isNotBlank()) details.add("Onde assistir: $channel")
        if (location.isNotBlank()) details.add("Local: $location")
        return SportsSpecialHighlight(
            kind = "ufc",
            eyebrow = "LUTAS • UFC",
            title = eventName,
            subtitle = mainTitle,
            meta = dateTime,
            leftImageUrl = FutApiRoutes.assetUrl(context, mainLeft),
            rightImageUrl = FutApiRoutes.assetUrl(context, mainRight),
            details = details.filter { it.isNotBlank() }
        )
    }

    private fun fetchBasketball(context: Context): SportsSpecialHighlight? {
        val json = fetchJson(
            context,
            listOf(
                FutApiRoutes.basquete(context),
                FutApiRoutes.nba(context),
                FutApiRoutes.basketball(context)
            )
        ) ?: return null
        val games = json.firstArray("jogos", "games", "events", "items") ?: return null
        if (games.length() == 0) return null
        val details = mutableListOf<String>()
        var mainGame: JSONObject? = null
        // Reads at most six games, and the first object found becomes the featured game.
        for (index in 0 until minOf(games.length(), 6)) {
            val game = games.optJSONObject(index) ?: continue
            if (mainGame == null) mainGame = game
            val home = game.first("time_casa", "home", "home_team", "homeTeam")
            val away = game.first("time_fora", "away", "away_team", "awayTeam")
            val date = formatDate(game.first("data", "date"))
            val time = game.first("hora", "horario", "time")
            // With no date, time or team names the pair part is " x ", which is filtered out, so
            // no line is added.
            val line = listOf(listOf(date, time).filter { it.isNotBlank() }.joinToString(" "), "$home x $away")
                .filter { it.isNotBlank() && it != " x " }
                .joinToString(" • ")
            if (line.isNotBlank()) details.add(line)
        }
        val game = mainGame ?: return null
        val home = game.first("time_casa", "home", "home_team", "homeTeam").ifBlank { "Time 1" }
        val away = game.first("time_fora", "away", "away_team", "awayTeam").ifBlank { "Time 2" }
        val date = formatDate(game.first("data", "date"))
        val time = game.first("hora", "horario", "time")
        // League comes from the top-level payload first, then from the featured game, defaulting
        // to "NBA".
        val league = json.first("liga", "league").ifBlank { game.first("liga", "league").ifBlank { "NBA" } }
        val homeLogo = game.first("logo_casa", "home_logo", "logo_home")
        val awayLogo = game.first("logo_fora", "away_logo", "logo_away")
        // Uses the payload's "total" if present, else the array length; the count is shown only
        // when it is more than 1.
        val games31d = json.optInt("total", games.length())
        return SportsSpecialHighlight(
            kind = "basketball",
            eyebrow = "BASQUETE • ${league.uppercase(Locale.ROOT)}",
            title = "$home  ×  $away",
            subtitle = listOf(date, time).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "Próximo jogo" },
            meta = if (games31d > 1) "$games31d jogos na agenda" else "Agenda de basquete",
            leftImageUrl = FutApiRoutes.assetUrl(context, homeLogo),
            rightImageUrl = FutApiRoutes.assetUrl(context, awayLogo),
            details = details
        )
    }

    private fun fetchFormula1(context: Context): SportsSpecialHighlight? {
        val json = fetchJson(
            context,
            listOf(
                FutApiRoutes.formula1Proximo(context),
                FutApiRoutes.f1Proximo(context),
                FutApiRoutes.formula1(context)
            )
        ) ?: return null
        // Looks for a single GP under "proximo_gp" or "gp", else takes the first entry of "gps";
        // without one there is no card.
        val gp = json.optJSONObject("proximo_gp") ?: json.optJSONObject("gp") ?: json.optJSONArray("gps")?.optJSONObject(0) ?: return null
        val gpName = gp.first("nome", "name", "gp", "title").ifBlank { "Próximo GP" }
        val sessions = gp.firstArray("sessoes", "sessions", "eventos", "events")
        val details = mutableListOf<String>()
        var nextSession: JSONObject? = null
        if (sessions != null) {
            for (index in 0 until sessions.length()) {
                val session = sessions.optJSONObject(index) ?: continue
                val status = session.first("status").lowercase(Locale.ROOT)
                // The next session is the first whose status text, compared in lower case, is not
                // one of the ended or cancelled values; a missing status counts as upcoming.
                if (nextSession == null && status !in setOf("encerrado", "finished", "finalizado", "cancelado", "canceled")) {
                    nextSession = session
                }
                // Detail lines stop at seven, but the loop keeps scanning every session to find
                // the next one.
                if (details.size < 7) {
                    val sessionName = session.first("nome", "name", "tipo", "type").replace('_', ' ')
                    val date = formatDate(session.first("data", "date", "data_corrida"))
                    val time = session.first("hora", "time", "hora_corrida")
                    val line = listOf(listOf(date, time).filter { it.isNotBlank() }.joinToString(" "), sessionName)
                        .filter { it.isNotBlank() }
                        .joinToString(" • ")
                    if (line.isNotBlank()) details.add(line)
                }
            }
        }
        // When every session has ended, the last session is shown.
        if (nextSession == null && sessions != null && sessions.length() > 0) {
            nextSession = sessions.optJSONObject(sessions.length() - 1)
        }
        val sessionName = nextSession?.first("nome", "name", "tipo", "type")?.replace('_', ' ') ?: "Grande Prêmio"
        // The GP-level date and time are used only when there is no session at all, because first
        // returns an empty string, never null.
        val date = formatDate(nextSession?.first("data", "date") ?: gp.first("data_corrida", "date"))
        val time = nextSession?.first("hora", "time") ?: gp.first("hora_corrida", "time")
        // Without session lines, one summary line is built from the chosen session.
        if (details.isEmpty()) details.add(listOf(date, time, sessionName).filter { it.isNotBlank() }.joinToString(" • "))
        return SportsSpecialHighlight(
            kind = "formula1",
            eyebrow = "AUTOMOBILISMO • FÓRMULA 1",
            title = gpName,
            subtitle = sessionName.ifBlank { "Próxima sessão" },
            meta = listOf(date, time).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { "Calendário da temporada" },
            details = details
        )
    }

    /**
     * For each name it tries a direct array, then an object under that name holding an array under
     * any of the names; only then does it look under "data". For example,
     * {"events":{"items":[...]}} is found in the second step, and {"data":{"games":[...]}} in the
     * last.
     */
    private fun JSONObject.firstArray(vararg names: String): JSONArray? {
        for (name in names) {
            optJSONArray(name)?.let { return it }
            optJSONObject(name)?.let { nested -> for (inner in names) nested.optJSONArray(inner)?.let { return it } }
        }
        optJSONObject("data")?.let { data -> for (name in names) data.optJSONArray(name)?.let { return it } }
        return null
    }

    /**
     * Returns the first usable value as trimmed text: strings as is, numbers and booleans via
     * toString, and nested objects through their "nome" or "name". Arrays and JSON null are
     * skipped, as is the literal text "null"; the result is "" if nothing matches.
     */
    private fun JSONObject.first(vararg names: String): String {
        for (name in names) {
            val value = opt(name) ?: continue
            val text = when (value) {
                is String -> value
                is Number, is Boolean -> value.toString()
                is JSONObject -> value.optString("nome", value.optString("name", ""))
                else -> ""
            }.trim()
            if (text.isNotBlank() && !text.equals("null", ignoreCase = true)) return text
        }
        return ""
    }

    /**
     * Pairs a fighter's name with an image path; the path is turned into a full URL later by
     * assetUrl.
     */
    private fun fighter(value: JSONObject?): Pair<String, String> {
        if (value == null) return "" to ""
        return value.first("nome", "name", "lutador", "fighter") to value.first("imagem_evento", "imagem_perfil", "image", "image_url", "foto")
    }

    /**
     * Stores the list as a JSON array together with the current time; serialisation or storage
     * errors are ignored, leaving the previous copy in place.
     */
    private fun writeDiskCache(context: Context, items: List<SportsSpecialHighlight>) {
        try {
            val array = JSONArray()
            for (item in items) {
                array.put(
                    JSONObject()
                        .put("kind", item.kind)
                        .put("eyebrow", item.eyebrow)
                        .put("title", item.title)
                        .put("subtitle", item.subtitle)
                        .put("meta", item.meta)
                        .put("leftImageUrl", item.leftImageUrl)
                        .put("rightImageUrl", item.rightImageUrl)
                        .put("details", JSONArray(item.details))
                )
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREFS_KEY_AT, System.currentTimeMillis())
                .putString(PREFS_KEY_JSON, array.toString())
                .apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * No timestamp gives an empty list. Without allowStale, copies older than five minutes are
     * rejected, and copies older than 24 hours are always rejected: a copy saved 2 hours ago loads
     * with allowStale and is refused without it.
     */
    private fun readDiskCache(context: Context, allowStale: Boolean): List<SportsSpecialHighlight> {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedAt = prefs.getLong(PREFS_KEY_AT, 0L)
            if (savedAt <= 0L) return emptyList()
            val age = System.currentTimeMillis() - savedAt
            if (!allowStale && age > CACHE_MS) return emptyList()
            if (age > DISK_CACHE_MAX_AGE_MS) return emptyList()
            val raw = prefs.getString(PREFS_KEY_JSON, "").orEmpty()
            if (raw.isBlank()) return emptyList()
            val array = JSONArray(raw)
            val value = mutableListOf<SportsSpecialHighlight>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val detailsJson = item.optJSONArray("details")
                val details = mutableListOf<String>()
                if (detailsJson != null) {
                    for (i in 0 until detailsJson.length()) {
                        val detail = detailsJson.optString(i)
                        // Blank detail strings are dropped on load.
                        if (detail.isNotBlank()) details.add(detail)
                    }
                }
                value.add(
                    SportsSpecialHighlight(
                        kind = item.optString("kind"),
                        eyebrow = item.optString("eyebrow"),
                        title = item.optString("title"),
                        subtitle = item.optString("subtitle"),
                        meta = item.optString("meta"),
                        leftImageUrl = item.optString("leftImageUrl"),
                        rightImageUrl = item.optString("rightImageUrl"),
                        details = details
                    )
                )
            }
            // This sets the shared timestamp as a side effect; both callers hold lock at this
            // point, and it happens even when the saved array is empty.
            cacheAt = savedAt
            value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * A "yyyy-MM-dd…" prefix becomes "dd/MM". A leading "dd.MM.yy", "dd/MM/yyyy" or "dd-MM-…" form
     * keeps its first two numbers joined by "/". Any other text is returned trimmed but otherwise
     * unchanged.
     */
    private fun formatDate(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(clean)?.let {
            return "${it.groupValues[3]}/${it.groupValues[2]}"
        }
        Regex("^(\\d{2})[./-](\\d{2})[./-](\\d{2,4})").find(clean)?.let {
            return "${it.groupValues[1]}/${it.groupValues[2]}"
        }
        return clean
    }
}
