/*
 * Persists home screen data in the "home_disk_cache" preferences: the theme per profile, top
 * movies, top series, recently added movies, one hero item and a raw games JSON string. Each entry
 * is stored with its own save time. Loaders return empty or null once that time is older than 30
 * minutes, zero, or in the future. Lists are stored as JSON arrays cut to a fixed size and rebuilt
 * with defaults for missing fields. restoreToMemory copies every fresh entry except the games
 * string into HomeWarmCache or HomeMemoryCache, together with the time it was saved.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object HomeDiskCache {
    private const val PREF = "home_disk_cache"

    private const val KEY_THEME = "theme"
    private const val KEY_THEME_AT = "theme_at"

    private const val KEY_MOVIES = "top_movies"
    private const val KEY_SERIES = "top_series"
    private const val KEY_RECENT_ADDED = "recent_added"
    private const val KEY_PREMIUM3_HERO = "premium3_hero_v4"
    private const val KEY_GAMES = "games"

    private const val KEY_MOVIES_AT = "top_movies_at"
    private const val KEY_SERIES_AT = "top_series_at"
    private const val KEY_RECENT_ADDED_AT = "recent_added_at"
    private const val KEY_PREMIUM3_HERO_AT = "premium3_hero_v4_at"
    private const val KEY_GAMES_AT = "games_at"

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val TTL_MS = 30L * 60L * 1000L

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /**
     * Fresh only when the time is positive and its age is within 0..TTL_MS inclusive. A time in
     * the future gives a negative diff and counts as stale. Ages of 10 minutes (600,000) are
     * fresh, while 31 minutes (1,860,000) are not.
     */
    private fun isFresh(at: Long): Boolean {
        if (at <= 0L) return false
        val diff = System.currentTimeMillis() - at
        return diff in 0..TTL_MS
    }

    /**
     * Stores the normalized theme under "theme_owner_<owner>" with its own time; profile 0 also
     * writes the legacy keys.
     */
    fun saveTheme(context: Context, theme: String?) {
        val clean = ThemeModeResolver.normalize(theme)

        // Mantem a chave antiga apenas para o perfil 0.
        // Os demais perfis usam chave separada por perfil atual.
        val owner = ThemeModeResolver.currentOwner(context)
        val oldKey = KEY_THEME
        val oldAtKey = KEY_THEME_AT
        val newKey = "theme_owner_$owner"
        val newAtKey = "theme_at_owner_$owner"

        val editor = prefs(context)
            .edit()
            .putString(newKey, clean)
            .putLong(newAtKey, System.currentTimeMillis())

        if (owner == 0) {
            editor.putString(oldKey, clean)
                .putLong(oldAtKey, System.currentTimeMillis())
        }

        editor.apply()
    }

    fun loadTheme(context: Context): String? {
        val p = prefs(context)
        val owner = ThemeModeResolver.currentOwner(context)
        val key = "theme_owner_$owner"
        val atKey = "theme_at_owner_$owner"

        // Takes the per-profile time if present, else the legacy time for profile 0 only, else 0,
        // which isFresh rejects. A profile 2 with no key therefore gets null.
        val savedAt = when {
            p.contains(atKey) -> p.getLong(atKey, 0L)
            owner == 0 -> p.getLong(KEY_THEME_AT, 0L)
            else -> 0L
        }

        if (!isFresh(savedAt)) return null

        // The value falls back in the same way but separately from the time, so profile 0 can pair
        // a per-profile time with the legacy value.
        val raw = when {
            p.contains(key) -> p.getString(key, null)
            owner == 0 -> p.getString(KEY_THEME, null)
            else -> null
        }

        return ThemeModeResolver.normalize(raw)
    }

    /**
     * An empty list is ignored, leaving the previous entry and its time untouched. Only the first
     * 10 items are kept, and a missing rating is written as JSON null so the loader can restore
     * null.
     */
    fun saveTopMovies(context: Context, list: List<MovieItem>) {
        if (list.isEmpty()) return

        val arr = JSONArray()
        list.take(10).forEach { item ->
            arr.put(
                JSONObject()
                    .put("nome", item.nome)
                    .put("logo", item.logo)
                    .put("url", item.url)
                    .put("category", item.category)
                    .put("movieId", item.movieId)
                    .put("tmdbId", item.tmdbId)
                    .put("tmdbRating", item.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }

        // Data and save time go into one edit, so they are written together.
        prefs(context)
            .edit()
            .putString(KEY_MOVIES, arr.toString())
            .putLong(KEY_MOVIES_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadTopMovies(context: Context): List<MovieItem> {
        val p = prefs(context)
        val savedAt = p.getLong(KEY_MOVIES_AT, 0L)

        // A stale entry returns empty without parsing.
        if (!isFresh(savedAt)) return emptyList()

        val raw = p.getString(KEY_MOVIES, null).orEmpty()
        if (raw.isBlank()) return emptyList()

        return try {
            val arr = JSONArray(raw)

            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null

                // Missing fields become "" or 0. The rating is written as a double and read back
                // as a float.
                MovieItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    url = o.optString("url", ""),
                    category = o.optString("category", ""),
                    movieId = o.optString("movieId", ""),
                    tmdbId = o.optInt("tmdbId", 0),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter {
                // Items without a name or url are dropped, so the result can be shorter than what
                // was stored.
                it.nome.isNotBlank() && it.url.isNotBlank()
            }
        } catch (e: Exception) {
            // Unparsable JSON yields an empty list instead of throwing.
            emptyList()
        }
    }

    /**
     * Series store no url or tmdbId, so the loader cannot restore them.
     */
    fun saveTopSeries(context: Context, list: List<SeriesItem>) {
        if (list.isEmpty()) return

        val arr = JSONArray()
        list.take(10).forEach { item ->
            arr.put(
                JSONObject()
                    .put("nome", item.nome)
                    .put("logo", item.logo)
                    .put("category", item.category)
                    .put("seriesId", item.seriesId)
                    .put("tmdbRating", item.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }

        prefs(context)
            .edit()
            .putString(KEY_SERIES, arr.toString())
            .putLong(KEY_SERIES_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadTopSeries(context: Context): List<SeriesItem> {
        val p = prefs(context)
        val savedAt = p.getLong(KEY_SERIES_AT, 0L)

        if (!isFresh(savedAt)) return emptyList()

        val raw = p.getString(KEY_SERIES, null).orEmpty()
        if (raw.isBlank()) return emptyList()

        return try {
            val arr = JSONArray(raw)

            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null

                SeriesItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    category = o.optString("category", ""),
                    seriesId = o.optString("seriesId", ""),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter {
                // Only the name is required here, since no url is stored for series.
                it.nome.isNotBlank()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Same format as saveTopMovies but capped at 6 items.
     */
    fun saveRecentAddedMovies(context: Context, list: List<MovieItem>) {
        if (list.isEmpty()) return

        val arr = JSONArray()
        list.take(6).forEach { item ->
            arr.put(
                JSONObject()
                    .put("nome", item.nome)
                    .put("logo", item.logo)
                    .put("url", item.url)
                    .put("category", item.category)
                    .put("movieId", item.movieId)
                    .put("tmdbId", item.tmdbId)
                    .put("tmdbRating", item.tmdb_rating?.toDouble() ?: JSONObject.NULL)
            )
        }

        prefs(context)
            .edit()
            .putString(KEY_RECENT_ADDED, arr.toString())
            .putLong(KEY_RECENT_ADDED_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadRecentAddedMovies(context: Context): List<MovieItem> {
        val p = prefs(context)
        val savedAt = p.getLong(KEY_RECENT_ADDED_AT, 0L)

        if (!isFresh(savedAt)) return emptyList()

        val raw = p.getString(KEY_RECENT_ADDED, null).orEmpty()
        if (raw.isBlank()) return emptyList()

        return try {
            val arr = JSONArray(raw)

            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null

                MovieItem(
                    nome = o.optString("nome", ""),
                    logo = o.optString("logo", ""),
                    url = o.optString("url", ""),
                    category = o.optString("category", ""),
                    movieId = o.optString("movieId", ""),
                    tmdbId = o.optInt("tmdbId", 0),
                    tmdb_rating = if (o.isNull("tmdbRating")) null else o.optDouble("tmdbRating").toFloat()
                )
            }.filter {
                // The cap of 6 is applied again after filtering.
                it.nome.isNotBlank() && it.url.isNotBlank()
            }.take(6)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A null hero is ignored and the old entry stays. The item's own loadedAt is stored apart from
     * the save time used for freshness.
     */
    fun savePremium3Hero(context: Context, data: HomeMemoryCache.Premium3HeroData?) {
        if (data == null) return

        val obj = JSONObject()
            .put("movieId", data.movieId)
            .put("movieName", data.movieName)
            .put("displayTitle", data.displayTitle)
            .put("starsText", data.starsText)
            .put("overview", data.overview)
            .put("backdropUrl", data.backdropUrl)
            .put("posterUrl", data.posterUrl)
            .put("tmdbId", data.tmdbId)
            .put("releaseYear", data.releaseYear)
            .put("genresText", data.genresText)
            .put("loadedAt", data.loadedAt)

        prefs(context)
            .edit()
            .putString(KEY_PREMIUM3_HERO, obj.toString())
            .putLong(KEY_PREMIUM3_HERO_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadPremium3Hero(context: Context): HomeMemoryCache.Premium3HeroData? {
        val p = prefs(context)
        val savedAt = p.getLong(KEY_PREMIUM3_HERO_AT, 0L)

        if (!isFresh(savedAt)) return null

        val raw = p.getString(KEY_PREMIUM3_HERO, null).orEmpty()
        if (raw.isBlank()) return null

        return try {
            val o = JSONObject(raw)

            HomeMemoryCache.Premium3HeroData(
                movieId = o.optString("movieId", ""),
                movieName = o.optString("movieName", ""),
                displayTitle = o.optString("displayTitle", ""),
                starsText = o.optString("starsText", ""),
                overview = o.optString("overview", ""),
                backdropUrl = o.optString("backdropUrl", ""),
                posterUrl = o.optString("posterUrl", ""),
                tmdbId = o.optInt("tmdbId", 0),
                releaseYear = o.optString("releaseYear", ""),
                genresText = o.optString("genresText", ""),
                loadedAt = o.optLong("loadedAt", System.currentTimeMillis())
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The string is stored as given, without any parsing; a blank string is ignored.
     */
    fun saveGamesJson(context: Context, json: String) {
        if (json.isBlank()) return

        prefs(context)
            .edit()
            .putString(KEY_GAMES, json)
            .putLong(KEY_GAMES_AT, System.currentTimeMillis())
            .apply()
    }

    fun loadGamesJson(context: Context): String? {
        val p = prefs(context)
        val savedAt = p.getLong(KEY_GAMES_AT, 0L)

        if (!isFresh(savedAt)) return null

        // A missing or blank value gives null.
        return p.getString(KEY_GAMES, null).takeIf { !it.isNullOrBlank() }
    }

    /**
     * These getters return the raw save time with no freshness check; the value is 0 if the entry
     * was never saved.
     */
    fun getTopMoviesSavedAt(context: Context): Long {
        return prefs(context).getLong(KEY_MOVIES_AT, 0L)
    }

    fun getTopSeriesSavedAt(context: Context): Long {
        return prefs(context).getLong(KEY_SERIES_AT, 0L)
    }

    fun getRecentAddedSavedAt(context: Context): Long {
        return prefs(context).getLong(KEY_RECENT_ADDED_AT, 0L)
    }

    fun getPremium3HeroSavedAt(context: Context): Long {
        return prefs(context).getLong(KEY_PREMIUM3_HERO_AT, 0L)
    }

    fun getGamesSavedAt(context: Context): Long {
        return prefs(context).getLong(KEY_GAMES_AT, 0L)
    }

    /**
     * Each section has its own try, so one failing entry does not stop the rest. Lists are pushed
     * only when non-empty, and the theme goes into both putTheme and putThemeApi.
     */
    fun restoreToMemory(context: Context) {
        try {
            loadTheme(context)?.let {
                HomeWarmCache.putTheme(it)
                HomeWarmCache.putThemeApi(it)
            }
        } catch (e: Exception) {}

        try {
            val movies = loadTopMovies(context)
            if (movies.isNotEmpty()) {
                // The save time is read again here and passed along with the list.
                HomeMemoryCache.putTop10Movies(movies, getTopMoviesSavedAt(context))
            }
        } catch (e: Exception) {}

        try {
            val series = loadTopSeries(context)
            if (series.isNotEmpty()) {
                HomeMemoryCache.putTop10Series(series, getTopSeriesSavedAt(context))
            }
        } catch (e: Exception) {}

        try {
            val recent = loadRecentAddedMovies(context)
            if (recent.isNotEmpty()) {
                HomeMemoryCache.putRecentAddedMovies(recent, getRecentAddedSavedAt(context))
            }
        } catch (e: Exception) {}

        try {
            loadPremium3Hero(context)?.let {
                HomeMemoryCache.putPremium3Hero(it, getPremium3HeroSavedAt(context))
            }
        } catch (e: Exception) {}
    }
}
