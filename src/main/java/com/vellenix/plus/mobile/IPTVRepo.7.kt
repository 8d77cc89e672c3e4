package com.vellenix.plus.mobile

import android.content.Context
import java.util.Locale

class IPTVRepo(
    private val appCtx: Context,
    private val dbHelper: IPTVDb
) {
    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenFav = HashSet<String>()

        // Newest favorites come first, so when names collide after normKey the most recent entry
        // is kept.
        db.rawQuery(
            "SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                // Rows missing a name or url are skipped before dedup, so they never claim a key.
                if (nome.isBlank() || url.isBlank()) continue
                val key = normKey(nome)
                if (seenFav.contains(key)) continue
                seenFav.add(key)

                out.add(
                    MovieItem(
                        name = nome,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }
        return out
    }

    private fun queryList(sql: String): List<String> {
        val db = dbHelper.readableDatabase
        db.rawQuery(sql, null).use { c ->
            val out = ArrayList<String>()
            // Null values become empty strings, so the list has one entry for every row.
            while (c.moveToNext()) out.add(c.getString(0) ?: "")
            return out
        }
    }

    fun getMovieByNameLike(title: String): MovieItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.findMovieByName(appCtx, title)
        }
        val db = dbHelper.readableDatabase
        // A blank title becomes "%%" and returns whichever row comes first.
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            val nome = c.getString(0) ?: ""
            val capa = c.getString(1) ?: ""
            val url  = c.getString(2) ?: ""
            val cat  = c.getString(3) ?: ""
            // A row with a blank name or url yields null, not the next match.
            if (nome.isBlank() || url.isBlank()) return null
            return MovieItem(
                name = nome,
                logo = normalizePoster(capa),
                url = url,
                category = cat
            )
        }
    }

    fun findLiveChannelByNameLike(name: String): LiveItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchLive(appCtx, name).firstOrNull()
        }
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${name.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            return liveItem(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                c.getString(4) ?: "",
                cursorStreamId(c, 5)
            )
        }
    }

    fun getLiveChannelByName(name: String): LiveItem? {
        // In guest mode the name goes to the public list untrimmed and without the blank check.
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.searchLive(appCtx, name).firstOrNull()
        }

        val clean = name.trim()
        // A blank name is rejected here because "%%" in the fallback LIKE query would match any
        // channel.
        if (clean.isBlank()) return null
        val db = dbHelper.readableDatabase

        // An exact case-insensitive match is tried first; only if none exists does the substring
        // search run.
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name = ? COLLATE NOCASE LIMIT 1",
            arrayOf(clean)
        ).use { c ->
            if (c.moveToFirst()) {
                return liveItem(
                    c.getString(0) ?: "",
                    c.getString(1) ?: "",
                    c.getString(2) ?: "",
                    c.getString(3) ?: "",
                    c.getString(4) ?: "",
                    cursorStreamId(c, 5)
                )
            }
        }

        // Among substring matches, the shortest name wins, as the closest one to the query.
        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE ORDER BY LENGTH(name) ASC LIMIT 1",
            arrayOf("%" + clean + "%")
        ).use { c ->
            if (c.moveToFirst()) {
                return liveItem(
                    c.getString(0) ?: "",
                    c.getString(1) ?: "",
                    c.getString(2) ?: "",
                    c.getString(3) ?: "",
                    c.getString(4) ?: "",
                    cursorStreamId(c, 5)
                )
            }
        }

        return null
    }

    fun getLiveChannelByUrl(url: String): LiveItem? {
        if (GuestMode.isGuest(appCtx)) {
            return PublicM3UProvider.findLiveByUrl(appCtx, url)
        }
        // The url match is exact and case-sensitive after trimming.
        val clean = url.trim()
        if (clean.isBlank()) return null
        val db = dbHelper.readableDatabase

        db.rawQuery(
            "SELECT name, logo, url, epg, category, stream_id FROM live WHERE url = ? LIMIT 1",
            arrayOf(clean)
        ).use { c ->
            if (!c.moveToFirst()) return null
            return liveItem(
                c.getString(0) ?: "",
                c.getString(1) ?: "",
                c.getString(2) ?: "",
                c.getString(3) ?: "",
                c.getString(4) ?: "",
                cursorStreamId(c, 5)
            )
        }
    }

    fun getCachedJogosHoje(): String? {
        // The date must be built exactly as in saveJogosHoje (same pattern, UTC) or the lookup key
        // will never match the stored one.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val today = fmt.format(java.util.Date())

        dbHelper.readableDatabase.rawQuery(
            "SELECT json FROM jogos_cache WHERE data=? LIMIT 1",
            arrayOf(today)
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun saveJogosHoje(json: String) {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val today = fmt.format(java.util.Date())

        val db = dbHelper.writableDatabase
        // Every row is deleted before the insert, so the cache holds at most one day's entry.
        db.execSQL("DELETE FROM jogos_cache")

        val cv = android.content.ContentValues().apply {
            put("data", today)
            put("json", json)
            put("atualizado_em", System.currentTimeMillis())
        }
        db.insert("jogos_cache", null, cv)
    }

    fun listByStreaming(provider: String): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        // Locale.US keeps the upper-casing independent of the device language, to line up with
        // UPPER(category) in the query.
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"

        // This set is shared with the series query below, so a series whose normalized name
        // matches an earlier movie is dropped.
        val seenMovies = HashSet<String>()

        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)

                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }

        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val cat   = c.getString(1) ?: ""
                if (serie.isBlank()) continue

                val key = normKey(serie)
                if (seenMovies.contains(key)) continue
                seenMovies.add(key)

                // Series rows carry no logo or url here; only the name and category are filled in.
                out.add(
                    MovieItem(
                        name = serie,
                        logo = "",
                        url = "",
                        category = cat
                    )
                )
            }
        }

        return out
    }

    /**
     * Returns MovieItem entries first, then SeriesItem entries, so callers must type-check each
     * element. Movies and series keep separate seen-sets, so a movie and a series with the same
     * name both appear.
     */
    fun listByStreamingUnified(provider: String): List<Any> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<Any>()
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"


        val seenMovieKeys = HashSet<String>()
        db.rawQuery(
            "SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url  = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val key = normKey(name)
                if (seenMovieKeys.contains(key)) continue
                seenMovieKeys.add(key)

                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        category = c.getString(3) ?: ""
                    )
                )
            }
        }


        val seenSeries = HashSet<String>()
        db.rawQuery(
            """
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE UPPER(category) LIKE ?
              AND serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY serie COLLATE NOCASE
            """.trimIndent(),
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val poster = normalizePoster(c.getString(1))
                val cat   = c.getString(2) ?: ""
                val sid   = c.getString(3) ?: ""
                // Accepts a comma decimal, e.g. "8,5" becomes 8.5; a missing or unparsable rating
                // stays null.
                val rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()

                if (serie.isBlank()) continue

                // Series are deduplicated by series_id; only when the id is blank does the key
                // fall back to name plus category, e.g. "x|y", so same-named series in different
                // categories both survive.
                val key = sid.trim().ifBlank { "${normKey(serie)}|${normKey(cat)}" }
                if (seenSeries.contains(key)) continue
                seenSeries.add(key)

                out.add(
                    SeriesItem(
                        serie = serie,
                        logo = poster,
                        category = cat,
                        seriesId = sid,
                        rating = rating
                    )
                )
            }
        }

        return out
    }

    fun listSeriesByStreaming(provider: String): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val p = provider.uppercase(Locale.US)
        val like = "%$p%"

        val seen = HashSet<String>()

        db.rawQuery(
            "SELECT serie, category FROM series WHERE UPPER(category) LIKE ? ORDER BY serie COLLATE NOCASE",
            arrayOf(like)
        ).use { c ->
            while (c.moveToNext()) {
                val serie = c.getString(0) ?: ""
                val cat   = c.getString(1) ?: ""
                if (serie.isBlank()) continue

                val key = normKey(serie)
                if (seen.contains(key)) continue
                seen.add(key)

                out.add(SeriesItem(serie = serie, logo = "", category = cat))
            }
        }

        return out
    }

    fun saveContinueWatching(
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        syncRemote: Boolean = true
    ) {
        val db = dbHelper.writableDatabase
        val cv = android.content.ContentValues().apply {
            put("tipo", tipo)
            put("nome", nome)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("position", position)
            put("last_watched", System.currentTimeMillis())
        }
        // A row that conflicts on a unique or primary key is replaced, so repeated saves update
        // the position instead of adding rows.
        db.insertWithOnConflict(
            "continue_watching",
            null,
            cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )

        // The remote push runs only after the local write has been done.
        if (syncRemote) {
            try {
                ContinueWatchingSyncManager.push(
                    context = appCtx,
                    tipo = tipo,
                    nome = nome,
                    logo = logo,
                    url = url,
                    category = category,
                    positionMs = position
                )
            } catch (e: Exception) {
                // remote sync failures must not break the local save
            }
        }
    }

}
