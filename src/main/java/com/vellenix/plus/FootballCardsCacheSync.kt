/*
 * Builds and caches one merged JSON list of games for the home cards, fetched from three routes in
 * parallel with a single fallback route. refreshHomeCardsIfDue returns a fresh cache when one
 * exists and otherwise calls fetchHomeCardsJson. That method folds each response through
 * appendPayload, appendWalk and appendArray into one shared array and one shared key set, so a
 * game seen on several routes is kept once. Attempt and success times go to the preferences file
 * the scheduler also uses, and a successful fetch re-arms the hourly alarm.
 */
package com.vellenix.plus

import android.content.Context
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object FootballCardsCacheSync {
    private const val PREFS = "football_cards_refresh"
    private const val KEY_LAST_ATTEMPT = "last_attempt_at"
    private const val KEY_LAST_SUCCESS = "last_success_at"

    /**
     * Any repository exception becomes null, so callers only ever see a cache string or null.
     */
    fun getCachedHomeCards(repo: IPTVRepo, allowStale: Boolean = true): String? {
        return try {
            repo.getFootballHomeCardsCache(allowStale)
        } catch (_: Exception) {
            null
        }
    }

    fun refreshHomeCardsIfDue(
        context: Context,
        repo: IPTVRepo,
        force: Boolean = false
    ): String? {
        // Without force, a cache the repository still treats as fresh skips the network entirely.
        if (!force) {
            val cached = getCachedHomeCards(repo, allowStale = false)
            if (cached != null) return cached
        }

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The attempt time is recorded before fetching, so it is written even when the fetch
        // fails.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis()).apply()

        val fetched = try {
            fetchHomeCardsJson(appContext)
        } catch (_: Exception) {
            ""
        }

        // A blank result means nothing was merged or the fetch threw; in that case the cache and
        // the success time are left untouched.
        if (fetched.isNotBlank()) {
            try {
                repo.saveFootballHomeCardsCache(fetched)
            } catch (_: Exception) {
            }
            // The success time is recorded even if saving the cache threw just above.
            prefs.edit().putLong(KEY_LAST_SUCCESS, System.currentTimeMillis()).apply()
            try {
                FootballCardsCacheScheduler.scheduleNext(appContext)
            } catch (_: Exception) {
            }
            return fetched
        }

        // On failure this returns the last cache even if stale, or null when no cache exists.
        return getCachedHomeCards(repo, allowStale = true)
    }

    /**
     * Returns 0 when no refresh has ever succeeded.
     */
    fun lastRefreshSuccessAt(context: Context): Long {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SUCCESS, 0L)
    }

    /**
     * Timeouts cap each call at 7 seconds. If the three parallel routes merge nothing, the
     * fallback jogos route is tried. An empty merge returns an empty string rather than an empty
     * object.
     */
    private fun fetchHomeCardsJson(context: Context): String {
        val mergedGames = JSONArray()
        val seenKeys = HashSet<String>()
        val client = AppHttpClientFactory.newBuilder(context)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        // One thread per route lets the three calls overlap, but results are merged in list order,
        // so on a duplicate key the ao_vivo copy wins over hoje, and hoje wins over amanha.
        val executor = Executors.newFixedThreadPool(3)
        try {
            val routes = listOf(
                Triple("ao_vivo", true, FutApiRoutes.aoVivo(context)),
                Triple("hoje", false, FutApiRoutes.jogosHoje(context)),
                Triple("amanha", false, FutApiRoutes.jogosAmanha(context))
            )
            val futures = routes.map { (label, liveOnly, url) ->
                executor.submit(Callable {
                    Triple(label, liveOnly, fetchPayload(client, context, url))
                })
            }

            futures.forEach { future ->
                val (label, liveOnly, payload) = try {
                    future.get()
                } catch (_: Throwable) {
                    // A failed future skips only that route; fetchPayload already turns HTTP and
                    // network errors into an empty string.
                    return@forEach
                }
                try {
                    // A malformed body makes the JSON parser throw; catching here keeps whatever
                    // games were merged before the error.
                    appendPayload(mergedGames, seenKeys, payload, label, liveOnly)
                } catch (_: Exception) {
                }
            }
        } finally {
            // If an exception escapes before every future has been read, shutdownNow interrupts
            // any calls still running.
            executor.shutdownNow()
        }

        if (mergedGames.length() == 0) {
            // This call and its parse run on the caller's thread with no catch, so a malformed
            // jogos body throws up to refreshHomeCardsIfDue, which treats it as an empty fetch.
            val jogosPayload = fetchPayload(client, context, FutApiRoutes.jogos(context))
            appendPayload(mergedGames, seenKeys, jogosPayload, "jogos")
        }

        return if (mergedGames.length() > 0) {
            JSONObject().put("jogos", mergedGames).toString()
        } else ""
    }

    /**
     * Chooses a parser by the first non-space character: a leading [ is read as a game array, and
     * anything else as an object to walk. Returns how many games were newly added; invalid JSON
     * throws.
     */
    private fun appendPayload(
        mergedGames: JSONArray,
        seenKeys: MutableSet<String>,
        raw: String,
        origem: String,
        liveOnly: Boolean = false
    ): Int {
        val before = mergedGames.length()
        val body = raw.trim()
        if (body.isBlank()) return 0
        when {
            body.startsWith("[") ->
                appendArray(mergedGames, seenKeys, JSONArray(body), origem)
            else -> {
                val obj = JSONObject(body)
                appendWalk(liveOnly, mergedGames, seenKeys, obj, origem)
            }
        }
        return mergedGames.length() - before
    }

    /**
     * Skips non-object items and copies each object item before tagging it. It sets rota_origem
     * only when that field is blank, and adds the item only when its dedup key is non-empty and
     * unseen.
     */
    private fun appendArray(
        mergedGames: JSONArray,
        seenKeys: MutableSet<String>,
        array: JSONArray,
        origem: String
    ): Int {
        val before = mergedGames.length()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val normalizado = JSONObject(item.toString())
            if (normalizado.optString("rota_origem").isBlank()) {
                normalizado.put("rota_origem", origem)
            }
            // Each key part prefers the first field name and falls back to the alternative, so
            // payloads using either naming dedupe against each other.
            val competicao = normalizado.optString("liga").ifBlank {
                normalizado.optString("competicao")
            }
            val dia = normalizado.optString("data").ifBlank {
                normalizado.optString("data_jogo")
            }
            val hora = normalizado.optString("hora").ifBlank {
                normalizado.optString("horario")
            }
            val casa = normalizado.optString("time_casa").ifBlank {
                normalizado.optString("time1")
            }
            val fora = normalizado.optString("time_fora").ifBlank {
                normalizado.optString("time2")
            }
            // Example: liga Copa, no date, hora 20:00, time_casa A and time_fora B give the key
            // copa##20:00#a#b.
            val key = listOf(competicao, dia, hora, casa, fora)
                .joinToString("#") { it.trim().lowercase() }
            // An item whose five parts are all blank yields only separators and is dropped;
            // seenKeys.add returns false on a repeat, so the first copy wins.
            if (key.replace("#", "").isNotBlank() && seenKeys.add(key)) {
                mergedGames.put(normalizado)
            }
        }
        return mergedGames.length() - before
    }

    /**
     * Searches an object for game arrays under fixed key names and recurses into nested day
     * objects and wrapper objects, stopping below depth 4. Arrays under generic or wrapper keys
     * take the effective origin, while arrays named ao_vivo, hoje or amanha are tagged with that
     * name.
     */
    private fun appendWalk(
        liveOnly: Boolean,
        mergedGames: JSONArray,
        seenKeys: MutableSet<String>,
        obj: JSONObject,
        origem: String,
        depth: Int = 0
    ) {
        if (depth > 4) return
        // On the live route every generically keyed array is tagged ao_vivo, whatever origin the
        // recursion passed in.
        val origemEfetiva = if (liveOnly) "ao_vivo" else origem
        val topKeys = listOf("jogos", "items", "partidas", "matches", "events", "games")
        for (key in topKeys) {
            val array = obj.optJSONArray(key)
            if (array != null) appendArray(mergedGames, seenKeys, array, origemEfetiva)
        }
        obj.optJSONArray("ao_vivo")?.let { appendArray(mergedGames, seenKeys, it, "ao_vivo") }
        obj.optJSONArray("hoje")?.let { appendArray(mergedGames, seenKeys, it, "hoje") }
        obj.optJSONArray("amanha")?.let { appendArray(mergedGames, seenKeys, it, "amanha") }

        obj.optJSONObject("ao_vivo")?.let {
            appendWalk(liveOnly, mergedGames, seenKeys, it, "ao_vivo", depth + 1)
        }
        obj.optJSONObject("hoje")?.let {
            appendWalk(liveOnly, mergedGames, seenKeys, it, "hoje", depth + 1)
        }
        obj.optJSONObject("amanha")?.let {
            appendWalk(liveOnly, mergedGames, seenKeys, it, "amanha", depth + 1)
        }

        // Wrapper keys may hold either an array or an object; objects are walked one level deeper
        // with the effective origin.
        for (key in listOf("data", "result", "payload", "response")) {
            val array = obj.optJSONArray(key)
            if (array != null) appendArray(mergedGames, seenKeys, array, origemEfetiva)
            val nested = obj.optJSONObject(key)
            if (nested != null) {
                appendWalk(liveOnly, mergedGames, seenKeys, nested, origemEfetiva, depth + 1)
            }
        }
    }

    /**
     * A non-2xx status, missing body or exception becomes an empty string, which appendPayload
     * treats as nothing to add.
     */
    private fun fetchPayload(client: OkHttpClient, context: Context, url: String): String {
        return try {
            client.newCall(FutApiRoutes.request(context, url)).execute().use { response ->
                if (response.isSuccessful) response.body?.string().orEmpty() else ""
            }
        } catch (_: Exception) {
            ""
        }
    }
}
