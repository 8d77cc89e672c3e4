package com.vellenix.plus

import android.app.Service
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.HashMap

class M3UIndexForegroundService : Service() {

    /**
     * targetTable is interpolated into the SQL and must be a known table name.
     */
    private fun indexLive(db: SQLiteDatabase, json: String, catMap: HashMap<String, String>, host: String, user: String, pass: String, targetTable: String = "live"): Int {
        val arr = safeRootArray(json)
        var count = 0

        val sql = """
            INSERT INTO $targetTable (name, logo, url, category, epg, stream_id, epg_channel_id, category_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()

        val stmt = db.compileStatement(sql)
        try {
            db.beginTransaction()
            var inTx = true
            var txCounter = 0
            val total = arr.length()
            try {
                for (i in 0 until total) {

                    // Re-check the server generation every 128 entries
                    if ((i and 0x7f) == 0) {
                        ensureServerGenerationCurrent()
                    }
                    val o = arr.optJSONObject(i) ?: continue

                    val streamId = firstNotBlank(
                        o.optAnyString("stream_id"),
                        o.optAnyString("id"),
                        o.optAnyString("streamId"),
                        o.optAnyString("num")
                    )
                    val name = firstNotBlank(
                        o.optAnyString("name"),
                        o.optAnyString("title"),
                        o.optAnyString("stream_display_name"),
                        o.optAnyString("stream_name"),
                        "Canal $i"
                    )
                    val logo = firstNotBlank(
                        o.optAnyString("stream_icon"),
                        o.optAnyString("cover"),
                        o.optAnyString("logo"),
                        o.optAnyString("icon"),
                        o.optAnyString("stream_icon_url"),
                        o.optAnyString("thumbnail")
                    )
                    val catId = o.firstCategoryId()
                    val tvgId = firstNotBlank(
                        o.optAnyString("epg_channel_id"),
                        o.optAnyString("epg"),
                        o.optAnyString("tvg_id"),
                        o.optAnyString("tvg-id")
                    )

                    // A name from catMap takes priority over any category text in the entry. The
                    // raw catId, or "Outros", is the final fallback.
                    val category = catMap[catId]
                        ?: firstNotBlank(
                            o.optAnyString("category_name"),
                            o.optAnyString("group"),
                            o.optAnyString("group-title"),
                            catId.takeIf { it.isNotBlank() } ?: "Outros"
                        )

                    val url = buildLiveUrl(o, host, user, pass, streamId)

                    // Skipped rows are not counted, so many skips can make validateStageCount
                    // reject the stage.
                    if (name.isBlank() || url.isBlank()) {
                        Log.d("M3UIndexService", "skip live idx=$i name=$name streamId=$streamId urlBlank=${url.isBlank()}")
                        continue
                    }

                    try {
                        stmt.clearBindings()
                        bindString(stmt, 1, name)
                        bindString(stmt, 2, logo)
                        bindString(stmt, 3, url)
                        bindString(stmt, 4, category)
                        bindString(stmt, 5, tvgId)
                        // A streamId that is not numeric, or is blank, is stored as 0.
                        stmt.bindLong(6, streamId.toLongOrNull() ?: 0L)
                        // The same tvgId fills both the epg and the epg_channel_id columns.
                        bindString(stmt, 7, tvgId)
                        bindString(stmt, 8, catId)
                        stmt.executeInsert()
                        count++
                        txCounter++
                    } catch (e: Exception) {
                        Log.e("M3UIndexService", "insert live fail idx=$i name=$name", e)
                    }

                    // Commit every 1000 inserted rows so that one transaction never holds the
                    // whole list. Rows that were skipped or failed do not count toward the 1000.
                    // The generation is checked before each commit, so a stale server aborts the
                    // run before that chunk is committed.
                    if (txCounter >= 1000) {
                        ensureServerGenerationCurrent()
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        // Cleared between end and begin so that, if beginTransaction throws, the
                        // finally block does not end a transaction that is not open.
                        inTx = false
                        db.beginTransaction()
                        inTx = true
                        txCounter = 0
                    }

                    if (i % 1000 == 0) {
                        // Maps progress into 82..88. Example: i=500 with total=1000 reports 85.
                        // The guard on total avoids division by zero.
                        updateProgress(82 + ((i * 6) / total.coerceAtLeast(1)), "live")
                    }
                }
                // A failure here or later leaves inTx true, so the final chunk is rolled back.
                // Chunks committed earlier stay in the target table, and the rebuild callers drop
                // that stage table.
                ensureServerGenerationCurrent()
                db.setTransactionSuccessful()
            } finally {
                if (inTx) {
                    try { db.endTransaction() } catch (_: Exception) {}
                }
            }
            return count
        } finally {
            // The statement is closed after the transaction has been ended.
            try { stmt.close() } catch (_: Exception) {}
        }
    }

    /**
     * The rows are built in a stage table, validated, then swapped in. On any failure the stage is
     * dropped and the error is rethrown, leaving the live table as it was.
     */
    private fun rebuildLiveAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int
    ): Int {
        val stage = "sync_live_stage"
        prepareStageTable(db, stage, "live")
        return try {
            val inserted = if (root != null) {
                indexLiveFromFile(db, root, catMap, host, user, pass, expectedCount, stage)
            } else {
                indexLive(db, json, catMap, host, user, pass, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            // Runs only after validation has passed, so a truncated stage never replaces the
            // current rows.
            swapStageIntoLive(db, stage)
            inserted
        } catch (error: Exception) {
            dropStageTable(db, stage)
            throw error
        }
    }

    private fun rebuildVodAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        host: String,
        user: String,
        pass: String,
        expectedCount: Int
    ): Int {
        val stage = "sync_movies_stage"
        prepareStageTable(db, stage, "movies")
        return try {
            val inserted = if (root != null) {
                indexVodFromFile(db, root, catMap, host, user, pass, expectedCount, stage)
            } else {
                indexVod(db, json, catMap, host, user, pass, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            swapStageIntoMovies(db, stage)
            inserted
        } catch (error: Exception) {
            dropStageTable(db, stage)
            throw error
        }
    }

    private fun rebuildSeriesAtomically(
        db: SQLiteDatabase,
        root: File?,
        json: String,
        catMap: HashMap<String, String>,
        expectedCount: Int
    ): Int {
        val stage = "sync_series_stage"
        prepareStageTable(db, stage, "series")
        return try {
            val inserted = if (root != null) {
                indexSeriesFromFile(db, root, catMap, expectedCount, stage)
            } else {
                indexSeries(db, json, catMap, stage)
            }
            validateStageCount(stage, inserted, expectedCount)
            swapStageIntoSeries(db, stage)
            inserted
        } catch (error: Exception) {
            dropStageTable(db, stage)
            throw error
        }
    }

    // Recreates the staging table with the columns of the given target table
    private fun prepareStageTable(db: SQLiteDatabase, stage: String, kind: String) {
        // Dropping first keeps leftover rows from an earlier aborted run out of the new stage.
        dropStageTable(db, stage)
        // Any other kind creates no table, and the inserts that follow will fail.
        when (kind) {
            "live" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  name TEXT, logo TEXT, url TEXT, category TEXT, epg TEXT,
                  stream_id INTEGER DEFAULT 0, epg_channel_id TEXT DEFAULT '', category_id TEXT DEFAULT ''
                )
                """.trimIndent()
            )
            "series" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  serie TEXT, logo TEXT, poster TEXT DEFAULT '', category TEXT,
                  series_id TEXT DEFAULT '', plot TEXT DEFAULT '', rating TEXT DEFAULT '',
                  backdrop TEXT DEFAULT '', year TEXT DEFAULT '', tmdb_id INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
            "movies" -> db.execSQL(
                """
                CREATE TABLE $stage(
                  name TEXT, logo TEXT, url TEXT, category TEXT, poster TEXT DEFAULT '',
                  movie_id TEXT DEFAULT '', tmdb_id INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
        }
    }

    // Rejects an empty stage, or one holding less than 70% of the expected rows
    private fun validateStageCount(stage: String, inserted: Int, expected: Int) {
        // When expected is 0 or below, an empty stage is accepted.
        if (expected > 0 && inserted <= 0) {
            throw IllegalStateException("stage_empty:$stage expected=$expected")
        }
        // Uses Long to avoid Int overflow of expected * 70. Example: expected 100 requires at
        // least 70 rows, and expected 19 gets only the empty check.
        if (expected >= 20 && inserted < (expected * 70L / 100L).toInt().coerceAtLeast(1)) {
            throw IllegalStateException("stage_truncated:$stage inserted=$inserted expected=$expected")
        }
    }

    private fun swapStageIntoLive(db: SQLiteDatabase, stage: String) {
        // Delete, copy and drop run in one transaction, so readers see either the old rows or the
        // new ones. If the generation check throws, nothing is deleted.
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("live", null, null)
            db.execSQL(
                """
                INSERT INTO live(name,logo,url,category,epg,stream_id,epg_channel_id,category_id)
                SELECT name,logo,url,category,epg,stream_id,epg_channel_id,category_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun swapStageIntoMovies(db: SQLiteDatabase, stage: String) {
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("movies", null, null)
            db.execSQL(
                """
                INSERT INTO movies(name,logo,url,category,poster,movie_id,tmdb_id)
                SELECT name,logo,url,category,poster,movie_id,tmdb_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun swapStageIntoSeries(db: SQLiteDatabase, stage: String) {
        db.beginTransaction()
        try {
            ensureServerGenerationCurrent()
            db.delete("series", null, null)
            db.execSQL(
                """
                INSERT INTO series(serie,logo,poster,category,series_id,plot,rating,backdrop,year,tmdb_id)
                SELECT serie,logo,poster,category,series_id,plot,rating,backdrop,year,tmdb_id FROM $stage
                """.trimIndent()
            )
            db.execSQL("DROP TABLE IF EXISTS $stage")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun dropStageTable(db: SQLiteDatabase, stage: String) {
        // Errors are swallowed so that a failing drop cannot replace the exception being rethrown
        // by the rebuild.
        try {
            db.execSQL("DROP TABLE IF EXISTS $stage")
        } catch (_: Exception) {}
    }

}
