package com.vellenix.plus

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread

class IPTVRepo(context: Context) {
    private val appCtx = context.applicationContext
    private val dbHelper = IPTVDb(appCtx)
    private val catalogTrailingTechnicalTagsRegex =
        Regex(
            "\\s*(?:\\[[^\\]]{1,50}\\]|\\([^\\)]{1,50}\\)|(?:4k|uhd|ultra\\s*hd|2160p?|1440p?|1080p?|hd|fhd|fullhd|hdr|hdr10|hqplus|sdr|full\\s*hd|1440|1080))\\s*$",
            RegexOption.IGNORE_CASE
        )

    companion object {
        @Volatile private var movieIndexesReadyGlobal = false
        private val movieIndexLock = Any()
    }

    fun countKidsSeriesFast(): Int {
        return try {
            // A non-empty cache is trusted as is, so it returns 0 without querying when no cached
            // category looks like kids content. Any exception also yields 0.
            val cachedCounts = readCategoryCountsCache("series_category_counts")
            if (cachedCounts.isNotEmpty()) {
                cachedCounts
                    .filterKeys { category -> isKidsCategoryNameForRepo(category) }
                    .values
                    .sum()
            } else {
            ensureKidsIndexes()
            val db = dbHelper.readableDatabase
            val sql = """
                SELECT COUNT(*)
                FROM series
                WHERE serie<>'' AND series_id<>'' AND category<>''
                  AND LOWER(category) NOT LIKE '%anime%'
                  AND LOWER(category) NOT LIKE '%crunchyroll%'
                  AND LOWER(category) NOT LIKE '%otaku%'
                  AND (
                    LOWER(category) LIKE '%infant%' OR
                    LOWER(category) LIKE '%animacao%' OR
                    LOWER(category) LIKE '%cartoon%' OR
                    LOWER(category) LIKE '%desenho%' OR
                    LOWER(category) LIKE '%kids%' OR
                    LOWER(category) LIKE '%kid%' OR
                    LOWER(category) LIKE '%crianca%' OR
                    LOWER(category) LIKE '%crianças%' OR
                    LOWER(category) LIKE '%famil%' OR
                    LOWER(category) LIKE '%family%'
                )
            """.trimIndent()
                db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            }
        } catch (_: Exception) { 0 }
    }

    /**
     * Leaves epg_agendamentos, continue_watching, jogos_cache and episodes_watched untouched,
     * unlike apagarTudo. The transaction means either every table is emptied or none is.
     */
    fun clearAll() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Lowercases with the default locale, drops accents after NFD decomposition, and turns every
     * other non a-z0-9 character into a space, so "Crianças (HD)!" becomes "criancas hd". If
     * normalizing throws, only the trim and lowercase apply.
     */
    private fun normKey(s: String): String {
        return try {
            val lower = s.trim().lowercase(Locale.getDefault())
            val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
            val noDiacritics = nfd.replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
            val clean = noDiacritics.replace("[^a-z0-9 ]".toRegex(), " ")
            clean.replace("\\s+".toRegex(), " ").trim()
        } catch (_: Exception) { s.trim().lowercase(Locale.getDefault()) }
    }

    /**
     * Strips technical tags from the end one at a time until nothing changes, so "Matrix 1080p HD"
     * becomes "matrix 1080p hd", then "matrix 1080p", then "matrix". The tags are matched on the
     * normKey output, not on the raw title.
     */
    fun catalogContentTitleKey(title: String): String {
        val normalized = normKey(title)
        if (normalized.isBlank()) return ""
        var cleaned = normalized
        while (true) {
            val next =
                catalogTrailingTechnicalTagsRegex
                    .replace(cleaned, "")
                    .trim()
            // Stops before a strip would leave nothing, so a title made only of tags, such as
            // "4K", keeps its last non-blank form.
            if (next == cleaned || next.isBlank()) break
            cleaned = next
        }
        // A blank title gives "". Otherwise the result is never blank and falls back to the plain
        // normalized key.
        return cleaned.ifBlank { normalized }
    }

    /**
     * Empties every table that clearAll does plus the four extra tables, all in one transaction.
     */
    fun apagarTudo() {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("live", null, null)
            db.delete("movies", null, null)
            db.delete("series", null, null)
            db.delete("episodes", null, null)
            db.delete("favorites", null, null)
            db.delete("epg", null, null)
            db.delete("epg_agendamentos", null, null)
            db.delete("continue_watching", null, null)
            db.delete("jogos_cache", null, null)
            db.delete("episodes_watched", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs on a new thread, and onDone is called on that same thread, not the caller's. An
     * exception is delivered as an empty list.
     */
    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        thread {
            onDone(try {
                listLiveCategories()
            } catch (_: Exception) { emptyList() })
        }
    }

    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            onDone(try {
                listLiveByCategory(category)
            } catch (_: Exception) { emptyList() })
        }
    }

    /**
     * Same threading as above. An exception is delivered as null.
     */
    fun findLiveChannelByNameLikeFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            onDone(try { findLiveChannelByNameLike(name) } catch (_: Exception) { null })
        }
    }

    fun getLiveChannelByNameFromApi(name: String, onDone: (LiveItem?) -> Unit) {
        thread {
            onDone(try { getLiveChannelByName(name) } catch (_: Exception) { null })
        }
    }

    private fun ensureMovieIndexes() {
        // Double-checked flag shared by every instance. It is set only after all indexes succeed,
        // so a failed attempt is retried on the next call.
        if (movieIndexesReadyGlobal) return
        synchronized(movieIndexLock) {
            if (movieIndexesReadyGlobal) return
            try {
                val db = dbHelper.writableDatabase
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_category_name ON movies(category, name COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_movie_id ON movies(movie_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)")
                movieIndexesReadyGlobal = true
            } catch (_: Exception) {
                // fail-safe
            }
        }
    }

    private fun normalizeCategoryLoose(value: String?): String {
        var s = value?.trim().orEmpty()
        s = s.lowercase()
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace("\\p{InCombiningDiacriticalMarks}".toRegex(), "")
        s = s.replace("[^a-z0-9 ]".toRegex(), " ")
        s = s.replace("\\s+".toRegex(), " ").trim()
        return s
    }

    private fun isSpecialCategoryAliasMatch(requested: String, actual: String): Boolean {
        val req = normalizeCategoryLoose(requested)
        val act = normalizeCategoryLoose(actual)
        if (req.isBlank() || act.isBlank()) return false
        if (req == act) return true
        // Only "novela" and "lancamento" requests have aliases. Any other request must match
        // exactly after loose normalization.
        if (req.contains("novela")) return act.contains("novela")
        if (req.contains("lancamento")) {
            return act.contains("lancamento") ||
                act.contains("lancamentos") ||
                act.contains("lancamento do mes") ||
                act.contains("recente") ||
                act.contains("recem adicionado") ||
                act.contains("ultimos adicionados") ||
                act.contains("release")
        }
        return false
    }

    fun countMoviesByCategory(category: String): Int {
        ensureMovieIndexes()
        val db = dbHelper.readableDatabase
        val exactCount = db.rawQuery(
            "SELECT COUNT(DISTINCT name)\nFROM movies\nWHERE category=? AND name<>'' AND url<>''",
            arrayOf(category)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // The full scan with alias matching runs only when the exact match finds nothing and a
        // category was given.
        if (exactCount > 0 || category.isBlank()) return exactCount
        // Counts distinct title keys, so "Matrix" and "Matrix 4K" count once. The exact query
        // above counts distinct raw names instead.
        val seen = HashSet<String>()
        db.rawQuery(
            "SELECT name, category, url FROM movies WHERE name<>'' AND url<>''",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val title = cursor.getString(0).orEmpty()
                val actual = cursor.getString(1).orEmpty()
                if (isSpecialCategoryAliasMatch(category, actual)) {
                    seen.add(catalogContentTitleKey(title))
                }
            }
        }
        return seen.size
    }

    fun listLiveCategories(): List<String> = listLiveCategoriesFast()

    /**
     * The stored order comes first, kept only for categories still in the live table and spelled
     * as the table spells them. Categories it does not list follow in first-insertion order. For
     * example, stored [B, X] with table [A, B] gives [B, A].
     */
    fun listLiveCategoriesFast(): List<String> {
        CatalogMemoryCache.get(appCtx, "cats:live")?.let { return it }
        ensureLiveIndexes()
        val ordered = listIndexedCategoryOrder("live_categories_order")
        val cachedOrder =
            if (ordered.isNotEmpty()) {
                ordered
            } else {
                listCachedCategoryOrder("cache_live_cat_path", "cache_live_cat")
            }
        val orderFromDb = listLiveCategoriesFromDbInsertionOrder()
        if (cachedOrder.isEmpty()) {
            return CatalogMemoryCache.put(appCtx, "cats:live", orderFromDb)
        }
        val keyToDbRaw = LinkedHashMap<String, String>()
        orderFromDb.forEach { raw ->
            val clean = raw.trim()
            if (clean.isNotBlank()) keyToDbRaw.putIfAbsent(normKey(clean), clean)
        }
        val merged = ArrayList<String>(cachedOrder.size + orderFromDb.size)
        val seenKeys = HashSet<String>()
        cachedOrder.forEach { raw ->
            val clean = raw.trim()
            if (clean.isBlank()) return@forEach
            // Stored entries with no matching table category are dropped.
            val resolved = keyToDbRaw[normKey(clean)] ?: return@forEach
            val k = normKey(resolved)
            if (seenKeys.add(k)) merged.add(resolved)
        }
        orderFromDb.forEach { raw ->
            val clean = raw.trim()
            val key = normKey(clean)
            if (clean.isBlank()) return@forEach
            if (seenKeys.add(key)) merged.add(clean)
        }
        return CatalogMemoryCache.put(appCtx, "cats:live", merged)
    }

    private fun listLiveCategoriesFromDbInsertionOrder(): List<String> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<String>(128)
        // Groups case-insensitively and orders by the first rowid seen. SQLite then returns the
        // category spelling of that first row.
        val sql =
            "SELECT category\n" +
                "FROM live\n" +
                "WHERE category IS NOT NULL\n" +
                "  AND TRIM(category) <> ''\n" +
                "GROUP BY category COLLATE NOCASE\n" +
                "ORDER BY MIN(rowid) ASC"
        db.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val cat = c.getString(0)?.trim().orEmpty()
                if (cat.isNotBlank()) out.add(cat)
            }
        }
        return out
    }

    fun listLiveByCategory(category: String): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        // A blank category lists every channel in id order.
        val allCategories = category.isBlank()
        val sql = if (allCategories) {
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live ORDER BY id ASC"
        } else {
            "SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id FROM live WHERE category=? ORDER BY id ASC"
        }
        val selectionArgs = if (allCategories) null else arrayOf(category)
        db.rawQuery(sql, selectionArgs).use { cur ->
            while (cur.moveToNext()) {
                val nome = cur.getString(0).orEmpty()
                val dbLogo = cur.getString(1).orEmpty().trim()
                // A channel without a logo gets a URI pointing at the bundled default drawable.
                val logo = if (dbLogo.isBlank()) {
                    "android.resource://${appCtx.packageName}/${com.vellenix.plus.R.drawable.ic_channel_default}"
                } else {
                    dbLogo
                }
                val url = cur.getString(2).orEmpty()
                val epg = cur.getString(3).orEmpty()
                val categoria = cur.getString(4).orEmpty()
                val streamId = cur.getString(5).orEmpty()
                val epgChannelId = cur.getString(6).orEmpty()
                val categoryId = cur.getString(7).orEmpty()
                // Rows lacking a name or a URL are skipped.
                if (nome.isBlank() || url.isBlank()) continue
                out.add(buildLiveItem(nome, logo, url, epg, categoria, streamId, epgChannelId, categoryId))
            }
        }
        return out
    }

    fun getReadableDatabase(): SQLiteDatabase = dbHelper.readableDatabase

    fun getWritableDatabase(): SQLiteDatabase = dbHelper.writableDatabase

    /**
     * No ready flag here, so the statements run on every call. IF NOT EXISTS makes repeats do
     * nothing, and failures are ignored.
     */
    private fun ensureLiveSearchIndexes() {
        try {
            val db = dbHelper.writableDatabase
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_name_search ON live(name COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_category_search ON live(category COLLATE NOCASE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_url_search ON live(url)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_live_stream_id_search ON live(stream_id)")
        } catch (_: Exception) {
            // fail-safe
        }
    }

}
