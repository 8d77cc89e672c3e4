package com.vellenix.plus

import android.app.Service
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import java.text.Normalizer
import java.util.Locale

class M3UIndexForegroundService : Service() {

    /**
     * True for kids, cartoon or family categories. Anime-like categories are always false, even
     * when they also contain a kids keyword.
     */
    private fun isKidsCategoryForFastIndex(category: String): Boolean {
        // Lowercase, strip accents via NFD and combining marks, then turn punctuation into single
        // spaces, so "Animação/Família" becomes "animacao familia" and matches the unaccented
        // keywords below.
        val c = try {
            category
                .trim()
                .lowercase(Locale.ROOT)
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            // Fallback keeps accents, so an accented category such as "criança" will not match the
            // unaccented keywords here.
            category.trim().lowercase(Locale.ROOT)
        }

        val animeLike =
            c.contains("anime") ||
                c.contains("crunchyroll") ||
                c.contains("otaku") ||
                c.contains("japan") ||
                c.contains("japones") ||
                c.contains("japonesa") ||
                c.contains("animacao japonesa") ||
                c.contains("donghua")

        // The anime check must run first: "animacao japonesa" contains "animacao", so a
        // Japanese-animation category would otherwise be flagged as kids content.
        if (animeLike) return false

        // These are substring tests, so "infant" also matches "infantil" and "famil" matches
        // "familia".
        return c.contains("infant") ||
            c.contains("animacao") ||
            c.contains("cartoon") ||
            c.contains("desenho") ||
            c.contains("kids") ||
            c.contains("kid") ||
            c.contains("crianca") ||
            c.contains("criancas") ||
            c.contains("famil") ||
            c.contains("family")
    }

    private fun tableHasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        return try {
            // The table name is interpolated, not bound, so pass only fixed internal names. Column
            // 1 of table_info is the column name. Any error returns false, and callers treat the
            // column as missing.
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1).orEmpty()
                    if (name.equals(column, ignoreCase = true)) return true
                }
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun ensureFastCatalogIndexSchema(db: SQLiteDatabase) {
        try {
            if (tableExists(db, "movie_catalog_index")) {
                if (!tableHasColumn(db, "movie_catalog_index", "content_key")) {
                    // content_key is the primary key, and SQLite cannot add a primary key with
                    // ALTER TABLE. The table is dropped here and recreated by
                    // prepareFastCatalogIndexTables.
                    db.execSQL("DROP TABLE IF EXISTS movie_catalog_index")
                } else {
                    addColumnIfMissing(db, "movie_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "movie_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "movie_catalog_index", "movie_id", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "url", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "logo", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "movie_catalog_index", "name", "TEXT NOT NULL DEFAULT ''")
                }
            }

            if (tableExists(db, "series_catalog_index")) {
                if (!tableHasColumn(db, "series_catalog_index", "content_key")) {
                    db.execSQL("DROP TABLE IF EXISTS series_catalog_index")
                } else {
                    addColumnIfMissing(db, "series_catalog_index", "is_kids", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "series_catalog_index", "posicao", "INTEGER NOT NULL DEFAULT 0")
                    addColumnIfMissing(db, "series_catalog_index", "series_id", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "poster", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "category", "TEXT NOT NULL DEFAULT ''")
                    addColumnIfMissing(db, "series_catalog_index", "serie", "TEXT NOT NULL DEFAULT ''")
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun addColumnIfMissing(db: SQLiteDatabase, table: String, column: String, definition: String) {
        try {
            if (tableExists(db, table) && !tableHasColumn(db, table, column)) {
                // SQLite requires a non-null default when adding a NOT NULL column. Existing rows
                // receive that default.
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
        } catch (_: Exception) {
        }
    }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        return try {
            // A query error counts as "no table".
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                arrayOf(table)
            ).use { it.moveToFirst() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Idempotent: safe to call before every rebuild, since tables and indexes use IF NOT EXISTS.
     */
    private fun prepareFastCatalogIndexTables(db: SQLiteDatabase) {
        try {
            ensureFastCatalogIndexSchema(db)

            // Checked again after migration because addColumnIfMissing swallows errors. A table
            // still lacking is_kids is dropped so the CREATE below builds it whole.
            if (tableExists(db, "movie_catalog_index") &&
                (!tableHasColumn(db, "movie_catalog_index", "content_key") || !tableHasColumn(db, "movie_catalog_index", "is_kids"))
            ) {
                db.execSQL("DROP TABLE IF EXISTS movie_catalog_index")
            }

            if (tableExists(db, "series_catalog_index") &&
                (!tableHasColumn(db, "series_catalog_index", "content_key") || !tableHasColumn(db, "series_catalog_index", "is_kids"))
            ) {
                db.execSQL("DROP TABLE IF EXISTS series_catalog_index")
            }

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS movie_catalog_index (
                    content_key TEXT PRIMARY KEY,
                    name TEXT NOT NULL DEFAULT '',
                    logo TEXT NOT NULL DEFAULT '',
                    url TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT '',
                    movie_id TEXT NOT NULL DEFAULT '',
                    posicao INTEGER NOT NULL DEFAULT 0,
                    is_kids INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS series_catalog_index (
                    content_key TEXT PRIMARY KEY,
                    serie TEXT NOT NULL DEFAULT '',
                    poster TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT '',
                    series_id TEXT NOT NULL DEFAULT '',
                    posicao INTEGER NOT NULL DEFAULT 0,
                    is_kids INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )

            // Each index is created only if its columns exist. A CREATE INDEX on a missing column
            // throws and would skip every later step in this try.
            if (tableHasColumn(db, "movie_catalog_index", "posicao") && tableHasColumn(db, "movie_catalog_index", "name")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_pos ON movie_catalog_index(posicao, name COLLATE NOCASE)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "category") && tableHasColumn(db, "movie_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_cat ON movie_catalog_index(category, posicao)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "is_kids") && tableHasColumn(db, "movie_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_kids ON movie_catalog_index(is_kids, posicao)")
            }
            if (tableHasColumn(db, "movie_catalog_index", "name")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movie_catalog_index_name ON movie_catalog_index(name COLLATE NOCASE)")
            }

            if (tableHasColumn(db, "series_catalog_index", "posicao") && tableHasColumn(db, "series_catalog_index", "serie")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_pos ON series_catalog_index(posicao, serie COLLATE NOCASE)")
            }
            if (tableHasColumn(db, "series_catalog_index", "category") && tableHasColumn(db, "series_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_cat ON series_catalog_index(category, posicao)")
            }
            if (tableHasColumn(db, "series_catalog_index", "is_kids") && tableHasColumn(db, "series_catalog_index", "posicao")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_kids ON series_catalog_index(is_kids, posicao)")
            }
            if (tableHasColumn(db, "series_catalog_index", "serie")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_catalog_index_name ON series_catalog_index(serie COLLATE NOCASE)")
            }
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha criando tabelas de índice rápido", e)
        }
    }

    private fun rebuildMovieFastCatalogIndex(db: SQLiteDatabase) {
        var stmt: SQLiteStatement? = null
        var txStarted = false
        try {
            // Schema preparation runs before the transaction. Its own failures are only logged,
            // and the rebuild still proceeds.
            prepareFastCatalogIndexTables(db)
            db.beginTransaction()
            txStarted = true
            // Clearing inside the transaction means a failed rebuild rolls back and the previous
            // index survives.
            db.delete("movie_catalog_index", null, null)

            stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO movie_catalog_index(content_key, name, logo, url, category, movie_id, posicao, is_kids)
                VALUES(?,?,?,?,?,?,?,?)
                """.trimIndent()
            )
            val statement = stmt ?: return

            db.rawQuery(
                """
                SELECT rowid, name, logo, url, category, movie_id
                FROM movies
                WHERE name<>'' AND url<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                var pos = 0
                while (c.moveToNext()) {
                    val rowId = c.getLong(0)
                    val name = c.getString(1).orEmpty()
                    val logo = c.getString(2).orEmpty()
                    val url = c.getString(3).orEmpty()
                    val category = c.getString(4).orEmpty()
                    val movieId = c.getString(5).orEmpty()

                    // SQL drops empty and NULL values, but whitespace-only names and urls reach
                    // this point. pos only advances for inserted rows, so posicao counts from 0 in
                    // rowid order.
                    if (name.isBlank() || url.isBlank()) continue
                    // Keying by rowid makes every source row distinct, so movie inserts never
                    // replace each other.
                    val key = "movie_row_$rowId"

                    statement.clearBindings()
                    bindString(statement, 1, key)
                    bindString(statement, 2, name)
                    bindString(statement, 3, logo)
                    bindString(statement, 4, url)
                    bindString(statement, 5, category)
                    bindString(statement, 6, movieId)
                    statement.bindLong(7, pos.toLong())
                    statement.bindLong(8, if (isKidsCategoryForFastIndex(category)) 1L else 0L)
                    statement.executeInsert()
                    pos++
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha reconstruindo índice rápido de filmes", e)
        } finally {
            // No setTransactionSuccessful was reached on error, so endTransaction rolls back the
            // delete and inserts. txStarted stops endTransaction without a matching begin.
            if (txStarted) {
                try {
                    db.endTransaction()
                } catch (_: Exception) {
                }
            }
            try {
                stmt?.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun rebuildSeriesFastCatalogIndex(db: SQLiteDatabase) {
        var stmt: SQLiteStatement? = null
        var txStarted = false
        try {
            prepareFastCatalogIndexTables(db)
            db.beginTransaction()
            txStarted = true
            db.delete("series_catalog_index", null, null)

            stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO series_catalog_index(content_key, serie, poster, category, series_id, posicao, is_kids)
                VALUES(?,?,?,?,?,?,?)
                """.trimIndent()
            )
            val statement = stmt ?: return

            db.rawQuery(
                """
                SELECT rowid, serie, poster, category, series_id
                FROM series
                WHERE serie<>'' AND series_id<>''
                ORDER BY rowid ASC
                """.trimIndent(),
                null
            ).use { c ->
                var pos = 0
                while (c.moveToNext()) {
                    val rowId = c.getLong(0)
                    val serie = c.getString(1).orEmpty()
                    val poster = c.getString(2).orEmpty()
                    val category = c.getString(3).orEmpty()
                    val seriesId = c.getString(4).orEmpty()
                    if (serie.isBlank() || seriesId.isBlank()) continue

                    // Rows with the same trimmed series_id share a key, so INSERT OR REPLACE keeps
                    // only the later row and its posicao. posicao can then have gaps.
                    val key = seriesId.trim().ifBlank { "series_row_$rowId" }
                    statement.clearBindings()
                    bindString(statement, 1, key)
                    bindString(statement, 2, serie)
                    bindString(statement, 3, poster)
                    bindString(statement, 4, category)
                    bindString(statement, 5, seriesId)
                    statement.bindLong(6, pos.toLong())
                    statement.bindLong(7, if (isKidsCategoryForFastIndex(category)) 1L else 0L)
                    statement.executeInsert()
                    pos++
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.e("M3UIndexService", "Falha reconstruindo índice rápido de séries", e)
        } finally {
            if (txStarted) {
                try {
                    db.endTransaction()
                } catch (_: Exception) {
                }
            }
            try {
                stmt?.close()
            } catch (_: Exception) {
            }
        }
    }

}
