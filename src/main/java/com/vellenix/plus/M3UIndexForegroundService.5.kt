package com.vellenix.plus

import android.app.Service
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import java.io.File
import java.util.HashMap

// Indexes live and VOD catalog entries from a streamed JSON file into a database table.
class M3UIndexForegroundService : Service() {

    private fun indexLiveFromFile(
        db: SQLiteDatabase,
        file: File,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int,
        targetTable: String
    ): Int {
        // A null reader returns 0 before any statement or transaction exists, so the finally block
        // has nothing to release.
        val reader = openCatalogReader(file) ?: return 0
        var added = 0
        // Tracks whether a transaction is open, so the finally block ends only a transaction that
        // was actually begun.
        var inTx = false
        var statement: SQLiteStatement? = null
        try {
            statement = db.compileStatement("INSERT INTO $targetTable (name, logo, url, category, epg, stream_id, epg_channel_id, category_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
            db.beginTransaction()
            inTx = true

            reader.beginArray()
            var index = 0
            var batch = 0
            while (reader.hasNext()) {
                // Periodically make sure the source has not changed while indexing
                if ((index and 127) == 0) {
                    ensureServerGenerationCurrent()
                }
                val obj = readStreamObject(reader)
                if (obj == null) {
                    index++
                    continue
                }

                val streamId = firstNotBlank(
                    optAnyString(obj, "stream_id"),
                    optAnyString(obj, "id"),
                    optAnyString(obj, "streamId"),
                    optAnyString(obj, "num")
                )
                val displayName = firstNotBlank(
                    optAnyString(obj, "name"),
                    optAnyString(obj, "title"),
                    optAnyString(obj, "stream_display_name"),
                    optAnyString(obj, "stream_name"),
                    "Canal $index"
                )
                val logo = firstNotBlank(
                    optAnyString(obj, "stream_icon"),
                    optAnyString(obj, "cover"),
                    optAnyString(obj, "logo"),
                    optAnyString(obj, "icon"),
                    optAnyString(obj, "stream_icon_url"),
                    optAnyString(obj, "thumbnail")
                )
                val categoryId = firstCategoryId(obj)
                val epg = firstNotBlank(
                    optAnyString(obj, "epg_channel_id"),
                    optAnyString(obj, "epg"),
                    optAnyString(obj, "tvg_id"),
                    optAnyString(obj, "tvg-id")
                )
                // The category-map lookup by id wins; a blank id with no name fields falls back to
                // "Outros".
                val category = catMap[categoryId]
                    ?: firstNotBlank(
                        optAnyString(obj, "category_name"),
                        optAnyString(obj, "group"),
                        optAnyString(obj, "group-title"),
                        categoryId.ifBlank { "Outros" }
                    )
                val url = buildLiveUrl(obj, host, user, pass, streamId)

                if (displayName.isNotBlank() && url.isNotBlank()) {
                    try {
                        statement.clearBindings()
                        bindString(statement, 1, displayName)
                        bindString(statement, 2, logo)
                        bindString(statement, 3, url)
                        bindString(statement, 4, category)
                        bindString(statement, 5, epg)
                        // A missing or non-numeric id is stored as 0 rather than failing the row.
                        statement.bindLong(6, streamId.toLongOrNull() ?: 0L)
                        // The same EPG value fills both the epg and epg_channel_id columns.
                        bindString(statement, 7, epg)
                        bindString(statement, 8, categoryId)
                        statement.executeInsert()
                        added++
                        batch++
                    } catch (e: Exception) {
                        Log.w("M3UIndexService", "Ignorando canal inválido durante indexação streaming: $displayName", e)
                    }
                }

                index++
                if (batch >= 1000) {
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    inTx = false
                    batch = 0

                    db.beginTransaction()
                    inTx = true
                }
                if (index % 1000 == 0 && expectedCount > 0) {
                    // Progress stays within 82..87, for example index 3000 of 6000 expected gives
                    // 82 + 3000*6/6000 = 85.
                    updateProgress(82 + (index * 6 / expectedCount.coerceAtLeast(1)).coerceAtMost(5), "live")
                }
            }
            reader.endArray()
            // If this final check throws, setTransactionSuccessful is never reached and the last
            // partial batch rolls back on endTransaction.
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha index live streaming", e)
        } finally {
            try { reader.close() } catch (_: Exception) {}
            // Ending without setTransactionSuccessful rolls back the open batch.
            if (inTx) { try { db.endTransaction() } catch (_: Exception) {} }
            statement?.let { try { it.close() } catch (_: Exception) {} }
        }
        return added
    }

    private fun indexVodFromFile(
        db: SQLiteDatabase,
        file: File,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int,
        targetTable: String = "movies"
    ): Int {
        val reader = openCatalogReader(file) ?: return 0
        var added = 0
        var inTx = false
        var statement: SQLiteStatement? = null
        try {
            statement = db.compileStatement("INSERT INTO $targetTable (name, logo, url, category, poster, movie_id, tmdb_id) VALUES (?, ?, ?, ?, ?, ?, ?)")
            db.beginTransaction()
            inTx = true

            reader.beginArray()
            var index = 0
            var batch = 0
            while (reader.hasNext()) {
                // Periodically make sure the source has not changed while indexing
                if ((index and 127) == 0) {
                    ensureServerGenerationCurrent()
                }
                val obj = readStreamObject(reader)
                if (obj == null) {
                    index++
                    continue
                }

                val movieId = firstNotBlank(
                    optAnyString(obj, "stream_id"),
                    optAnyString(obj, "id"),
                    optAnyString(obj, "movie_id"),
                    optAnyString(obj, "num")
                )
                val displayName = firstNotBlank(
                    optAnyString(obj, "name"),
                    optAnyString(obj, "title"),
                    optAnyString(obj, "stream_name"),
                    "Filme $index"
                )
                val poster = firstNotBlank(
                    optAnyString(obj, "stream_icon"),
                    optAnyString(obj, "cover"),
                    optAnyString(obj, "movie_image"),
                    optAnyString(obj, "logo"),
                    optAnyString(obj, "icon"),
                    optAnyString(obj, "thumbnail")
                )
                // Resolved before the catMap lookup so the map key matches the stored category_id.
                val categoryId = firstCategoryId(obj)
                val category = catMap[categoryId]
                    ?: firstNotBlank(
                        optAnyString(obj, "category_name"),
                        optAnyString(obj, "group"),
                        categoryId.ifBlank { "Filmes" }
                    )
                val url = buildVodUrl(obj, host, user, pass, movieId)

                if (displayName.isNotBlank() && url.isNotBlank()) {
                    try {
                        val tmdbId = firstNotBlank(
                            optAnyString(obj, "tmdb_id"),
                            optAnyString(obj, "tmdb")
                        )
                        // A missing or non-numeric TMDB id is stored as 0.
                        val tmdbIdLong = tmdbId.toLongOrNull() ?: 0L
                        statement.clearBindings()
                        bindString(statement, 1, displayName)
                        bindString(statement, 2, poster)
                        bindString(statement, 3, url)
                        bindString(statement, 4, category)
                        // Uses the explicit poster field when present, otherwise the same image as
                        // the logo column.
                        bindString(statement, 5, firstNotBlank(optAnyString(obj, "poster"), poster))
                        // Bound as text, unlike the live stream id, which is stored as a number.
                        bindString(statement, 6, movieId)
                        statement.bindLong(7, tmdbIdLong)
                        statement.executeInsert()
                        added++
                        batch++
                    } catch (e: Exception) {
                        Log.w("M3UIndexService", "Ignorando filme inválido durante indexação streaming: $displayName", e)
                    }
                }

                index++
                if (batch >= 1000) {
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    inTx = false
                    batch = 0

                    db.beginTransaction()
                    inTx = true
                }
                if (index % 1000 == 0 && expectedCount > 0) {
                    // Progress stays within 88..93, for example index 2000 of 4000 expected gives
                    // 88 + 2000*6/4000 = 91.
                    updateProgress(88 + (index * 6 / expectedCount.coerceAtLeast(1)).coerceAtMost(5), "vod")
                }
            }
            reader.endArray()
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha index vod streaming", e)
        } finally {
            try { reader.close() } catch (_: Exception) {}
            if (inTx) { try { db.endTransaction() } catch (_: Exception) {} }
            statement?.let { try { it.close() } catch (_: Exception) {} }
        }
        return added
    }

}
