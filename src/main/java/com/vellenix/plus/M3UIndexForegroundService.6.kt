package com.vellenix.plus

import android.app.Service
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import java.io.File

class M3UIndexForegroundService : Service() {

    private fun indexSeriesFromFile(db: SQLiteDatabase, file: File, catMap: HashMap<String, String>, expectedCount: Int, targetTable: String): Int {
        val reader = openCatalogReader(file) ?: return 0
        var total = 0
        var inTx = false
        val sql = "INSERT INTO $targetTable (serie, logo, poster, category, series_id, plot, rating, backdrop, year, tmdb_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        var stmt: SQLiteStatement? = null
        try {
            stmt = db.compileStatement(sql)
            db.beginTransaction()
            inTx = true
            var inTxCount = 0
            var processedObjects = 0
            reader.beginArray()
            while (reader.hasNext()) {
                // Abort early if the server configuration changed while indexing
                if ((processedObjects and 127) == 0) {
                    ensureServerGenerationCurrent()
                }
                val obj = readStreamObject(reader)
                if (obj != null) {
                    val sid = firstNotBlank(obj.optAnyString("series_id"), obj.optAnyString("stream_id"), obj.optAnyString("id"), obj.optAnyString("num"))
                    // The numbered fallback means the name is never blank, so a row is skipped
                    // only when it has no id.
                    val serie = firstNotBlank(obj.optAnyString("name"), obj.optAnyString("title"), obj.optAnyString("series_name"), "Série $processedObjects")
                    val logo = firstNotBlank(obj.optAnyString("cover"), obj.optAnyString("stream_icon"), obj.optAnyString("poster"), obj.optAnyString("logo"), obj.optAnyString("icon"), obj.optAnyString("thumbnail"))
                    val catId = obj.firstCategoryId()
                    val cat = catMap[catId] ?: firstNotBlank(obj.optAnyString("category_name"), obj.optAnyString("group"), catId.ifBlank { "Séries" })
                    if (serie.isNotBlank() && sid.isNotBlank()) {
                        try {
                            val plot = firstNotBlank(obj.optAnyString("plot"), obj.optAnyString("description"), obj.optAnyString("overview"))
                            val rating = firstNotBlank(obj.optAnyString("rating"), obj.optAnyString("rating_5based"))
                            val backdrop = firstNotBlank(obj.optAnyString("backdrop"), obj.optAnyString("backdrop_path"))
                            val year = firstNotBlank(obj.optAnyString("year"), obj.optAnyString("releaseDate"), obj.optAnyString("release_date")).take(24)
                            // A missing or non-numeric id is stored as 0 rather than failing the
                            // row.
                            val tmdbId = firstNotBlank(obj.optAnyString("tmdb_id"), obj.optAnyString("tmdb")).toLongOrNull() ?: 0L
                            stmt.clearBindings()
                            bindString(stmt, 1, serie)
                            bindString(stmt, 2, logo)
                            // The same image fills both the logo and poster columns.
                            bindString(stmt, 3, logo)
                            bindString(stmt, 4, cat)
                            bindString(stmt, 5, sid)
                            bindString(stmt, 6, plot)
                            bindString(stmt, 7, rating)
                            bindString(stmt, 8, backdrop)
                            bindString(stmt, 9, year)
                            stmt.bindLong(10, tmdbId)
                            stmt.executeInsert()
                            total++
                            inTxCount++
                        } catch (t: Exception) {
                            Log.w("M3UIndexService", "Ignorando série inválida durante indexação streaming: $serie", t)
                        }
                    }
                    // Every parsed object advances the counter, inserted or not, so placeholder
                    // names and batching follow input position.
                    processedObjects++
                    // Commit in batches of 500 inserts to keep transactions short
                    if (inTxCount >= 500) {
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        // Cleared before beginTransaction so that, if it throws, finally does not
                        // end a transaction that is no longer open.
                        inTx = false
                        db.beginTransaction()
                        inTx = true
                        inTxCount = 0
                    }
                    if (processedObjects % 500 == 0 && expectedCount > 0) {
                        val denom = expectedCount.coerceAtLeast(1)
                        // Progress stays within 94..95 and reaches 95 once half the expected
                        // objects are read, e.g. 1000 of 2000 gives 2000/2000 = 1.
                        val p = 94 + ((processedObjects * 2) / denom).coerceAtMost(1)
                        updateProgress(p, "series")
                    }
                } else processedObjects++
            }
            reader.endArray()
            // Checked again before the last commit, so a change found here leaves the final batch
            // uncommitted.
            ensureServerGenerationCurrent()
            db.setTransactionSuccessful()
        } catch (t: Exception) {
            Log.e("M3UIndexService", "Falha index series streaming", t)
        } finally {
            try { reader.close() } catch (_: Exception) {}
            // Ending without setTransactionSuccessful rolls back the open batch.
            if (inTx) try { db.endTransaction() } catch (_: Exception) {}
            try { stmt?.close() } catch (_: Exception) {}
        }
        return total
    }

    private fun indexFromCachedJson(prefs: SharedPreferences, selectiveSync: Boolean = false, refreshLive: Boolean = true, refreshVod: Boolean = true, refreshSeries: Boolean = true): Boolean {
        ensureServerGenerationCurrent()
        val connection = XtreamEndpoint.resolve(prefs.getString("host", ""), prefs.getString("user", ""), prefs.getString("pass", ""))
        val host = connection.baseUrl
        val user = connection.username
        val pass = connection.password
        // Without selective sync, all three catalogs are always refreshed.
        val shouldRefreshLive = !selectiveSync || refreshLive
        val shouldRefreshVod = !selectiveSync || refreshVod
        val shouldRefreshSeries = !selectiveSync || refreshSeries

        val liveCatJson = if (shouldRefreshLive) readCacheText(prefs, "cache_live_cat_path", "cache_live_cat") else ""
        val vodCatJson = if (shouldRefreshVod) readCacheText(prefs, "cache_vod_cat_path", "cache_vod_cat") else ""
        val seriesCatJson = if (shouldRefreshSeries) readCacheText(prefs, "cache_series_cat_path", "cache_series_cat") else ""
        val liveFile = if (shouldRefreshLive) resolveCacheFile(prefs, "cache_live_path", "cache_live.json") else null
        val vodFile = if (shouldRefreshVod) resolveCacheFile(prefs, "cache_vod_path", "cache_vod.json") else null
        val seriesFile = if (shouldRefreshSeries) resolveCacheFile(prefs, "cache_series_path", "cache_series.json") else null
        // Fall back to legacy in-preferences JSON only when no cache file exists
        val liveJson = if (shouldRefreshLive && liveFile == null) readCacheText(prefs, "cache_live_path", "cache_live_json") else ""
        val vodJson = if (shouldRefreshVod && vodFile == null) readCacheText(prefs, "cache_vod_path", "cache_vod_json") else ""
        val seriesJson = if (shouldRefreshSeries && seriesFile == null) readCacheText(prefs, "cache_series_path", "cache_series_json") else ""
        val liveCats = if (shouldRefreshLive) orderedCategoryNames(liveCatJson, "Outros") else emptyList()
        val vodCats = if (shouldRefreshVod) orderedCategoryNames(vodCatJson, "Filmes") else emptyList()
        val seriesCats = if (shouldRefreshSeries) orderedCategoryNames(seriesCatJson, "Séries") else emptyList()
        val liveCatMap = if (shouldRefreshLive) mapCats(liveCatJson, "Outros") else HashMap()
        val vodCatMap = if (shouldRefreshVod) mapCats(vodCatJson, "Filmes") else HashMap()
        val seriesCatMap = if (shouldRefreshSeries) mapCats(seriesCatJson, "Séries") else HashMap()

        ensureServerGenerationCurrent()
        val dbHandle = IPTVDb.getInstance(this)
        val db = dbHandle.writableDatabase
        prepareCategoryCountTables(db)
        prepareFastCatalogIndexTables(db)

        // Progress steps 82, 88, 94 and 96 follow the order live, vod, series, catalog.
        val live = if (shouldRefreshLive) {
            ensureServerGenerationCurrent()
            updateProgress(82, "live")
            rebuildLiveAtomically(db, liveFile, liveJson, liveCatMap, host, user, pass, prefs.getInt("cache_live_size", 0))
        } else 0

        val movies = if (shouldRefreshVod) {
            ensureServerGenerationCurrent()
            updateProgress(88, "vod")
            rebuildVodAtomically(db, vodFile, vodJson, vodCatMap, host, user, pass, prefs.getInt("cache_vod_size", 0))
        } else 0

        val series = if (shouldRefreshSeries) {
            ensureServerGenerationCurrent()
            updateProgress(94, "series")
            rebuildSeriesAtomically(db, seriesFile, seriesJson, seriesCatMap, prefs.getInt("cache_series_size", 0))
        } else 0

        ensureServerGenerationCurrent()
        updateProgress(96, "catalogo")
        // The fast indexes must follow the rebuilds, since they are derived from the new rows.
        if (shouldRefreshVod) rebuildMovieFastCatalogIndex(db)
        if (shouldRefreshSeries) rebuildSeriesFastCatalogIndex(db)
        // With no category list, order falls back to the categories in the freshly indexed rows,
        // which needs the rebuilds done first.
        if (shouldRefreshLive) replaceCategoryOrder(db, "live_categories_order", liveCats.ifEmpty { listIndexedContentCategories(db, "live", "category") })
        if (shouldRefreshVod) replaceCategoryOrder(db, "movie_categories_order", vodCats.ifEmpty { listIndexedContentCategories(db, "movies", "category") })
        if (shouldRefreshSeries) replaceCategoryOrder(db, "series_categories_order", seriesCats.ifEmpty { listIndexedContentCategories(db, "series", "category") })
        if (shouldRefreshVod) rebuildCategoryCountCache(db, "movie_category_counts", "movies", vodCats.ifEmpty { listIndexedContentCategories(db, "movies", "category") }, "name", "url")
        if (shouldRefreshSeries) rebuildCategoryCountCache(db, "series_category_counts", "series", seriesCats.ifEmpty { listIndexedContentCategories(db, "series", "category") }, "serie", "series_id")
        // These count whole tables, including catalogs not refreshed in this run.
        val totalLive = countTable(db, "live")
        val totalMovies = countTable(db, "movies")
        val totalSeries = countTable(db, "series")
        ensureServerGenerationCurrent()
        setDebug(prefs, live, movies, series, totalLive, totalMovies, totalSeries)

        val expectedLive = prefs.getInt("cache_live_size", 0)
        val expectedVod = prefs.getInt("cache_vod_size", 0)
        val expectedSeries = prefs.getInt("cache_series_size", 0)
        // Fails when a catalog expected rows but its table is empty, or when all three tables are
        // empty.
        return !((expectedLive > 0 && totalLive <= 0)
            || (expectedVod > 0 && totalMovies <= 0)
            || (expectedSeries > 0 && totalSeries <= 0)
            || (totalLive <= 0 && totalMovies <= 0 && totalSeries <= 0))
    }
}
