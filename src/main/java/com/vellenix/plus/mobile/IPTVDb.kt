/*
 * Keeps one SQLite database for a media cache: live channels, movies, series, episodes, favorites,
 * continue-watching, EPG, scheduled recordings and category order and count tables. Every IPTVDb
 * shares a single OpenHelper that is created lazily under a lock, so all instances hand out
 * connections to the same database. The schema is built by ensureSchema, which runs on create, on
 * every open and at the end of an upgrade. onUpgrade first applies steps gated by the stored
 * version, then ensureSchema, then rewrites category names and rebuilds the count tables. Most DDL
 * failures are caught and ignored, so a table that could not be changed keeps its old shape, and
 * ensureSchema retries the missing columns on the next open.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Thin facade over the shared helper; it holds no state of its own beyond the helper reference.
 */
class IPTVDb(context: Context) {

    /**
     * getHelper returns the process-wide helper, so the context given here only matters for the
     * very first IPTVDb built in the process.
     */
    private val helper: OpenHelper = getHelper(context.applicationContext)

    /**
     * Each access goes through the helper, which caches the open database; the first access (or
     * the first after close) opens the file and runs onCreate or onUpgrade, then onOpen.
     */
    val readableDatabase: SQLiteDatabase
        get() = helper.readableDatabase

    val writableDatabase: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * The helper is shared, so this closes the database for every IPTVDb; a later readableDatabase
     * or writableDatabase access reopens it through the same helper.
     */
    fun close() {
        helper.close()
    }

    /**
     * Passing null as the cursor factory gives default cursors; DB_VERSION compared with the
     * stored version decides whether onUpgrade runs.
     */
    private class OpenHelper(context: Context) : SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION
    ) {

        /**
         * A new file gets the full current schema in one pass, so none of the version steps in
         * onUpgrade are needed for it.
         */
        override fun onCreate(db: SQLiteDatabase) {
            ensureSchema(db)
        }

        /**
         * Runs after onCreate or onUpgrade and on every later open, so tables or columns that an
         * upgrade step skipped or failed to add are filled in here.
         */
        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            ensureSchema(db)
        }

        /**
         * Each block runs only when the stored version is below its number, and blocks are
         * independent of each other. Example: oldVersion 12 runs the blocks for 13, 14, 15, 16, 17
         * and 19, then ensureSchema and the category repair. Versions 18 and 20 to 23 have no
         * block of their own and rely on those two final calls.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

            // ALTER TABLE throws when the column already exists or the table is absent, so the
            // error is swallowed; ensureSchema adds the column later if it is still missing.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE live ADD COLUMN epg TEXT")
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 19) {
                try {
                    db.execSQL("ALTER TABLE live ADD COLUMN stream_id INTEGER DEFAULT 0")
                } catch (_: Exception) {
                }
            }

            // No try here: IF NOT EXISTS makes it a no-op on an existing table, and any other
            // error leaves onUpgrade, which SQLiteOpenHelper runs in a transaction, so the upgrade
            // rolls back and the version is not raised.
            if (oldVersion < 7) {
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS epg(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  channel_name TEXT,
  start_time INTEGER,
  end_time INTEGER,
  title TEXT,
  description TEXT,
  logo TEXT
)
""".trimIndent()
                )
            }

            // The favorites table is dropped before being recreated, so favorites saved before
            // version 9 are discarded; the new table allows one row per url.
            if (oldVersion < 9) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS favorites")
                } catch (_: Exception) {
                }

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS favorites(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tipo TEXT NOT NULL,
  nome TEXT NOT NULL,
  logo TEXT NOT NULL,
  url TEXT NOT NULL UNIQUE,
  category TEXT,
  criado_em INTEGER
)
""".trimIndent()
                )
            }

            if (oldVersion < 10) {
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS jogos_cache(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  data TEXT,
  json TEXT,
  atualizado_em INTEGER
)
""".trimIndent()
                )
            }

            // Each column has its own try, so an already existing poster column does not stop
            // rating and tmdb_id from being added.
            if (oldVersion < 11) {
                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN poster TEXT DEFAULT ''")
                } catch (_: Exception) {
                }

                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN rating TEXT DEFAULT ''")
                } catch (_: Exception) {
                }

                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN tmdb_id INTEGER DEFAULT 0")
                } catch (_: Exception) {
                }
            }

            // Dropped and recreated, which discards saved playback positions from databases older
            // than version 12; url UNIQUE keeps one resume entry per stream.
            if (oldVersion < 12) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS continue_watching")
                } catch (_: Exception) {
                }

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS continue_watching(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tipo TEXT NOT NULL,
  nome TEXT NOT NULL,
  logo TEXT NOT NULL,
  url TEXT NOT NULL UNIQUE,
  category TEXT,
  position INTEGER DEFAULT 0,
  last_watched INTEGER
)
""".trimIndent()
                )
            }

            // New schedule rows get status 'AGENDADO' unless the insert sets one.
            if (oldVersion < 13) {
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS epg_agendamentos(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  canal_nome TEXT NOT NULL,
  canal_logo TEXT,
  canal_url TEXT NOT NULL,
  epg_title TEXT,
  epg_start INTEGER NOT NULL,
  epg_end INTEGER,
  status TEXT DEFAULT 'AGENDADO',
  criado_em INTEGER
)
""".trimIndent()
                )
            }

            if (oldVersion < 14) {
                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN plot TEXT DEFAULT ''")
                } catch (_: Exception) {
                }

                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN backdrop TEXT DEFAULT ''")
                } catch (_: Exception) {
                }

                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN year TEXT DEFAULT ''")
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 15) {
                try {
                    db.execSQL("ALTER TABLE series ADD COLUMN series_id TEXT DEFAULT ''")
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 16) {
                try {
                    db.execSQL("ALTER TABLE movies ADD COLUMN movie_id TEXT DEFAULT ''")
                } catch (_: Exception) {
                }
            }

            // title is the primary key, so the cache holds at most one backdrop and logo pair per
            // title.
            if (oldVersion < 17) {
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS hero_cache(
  title TEXT PRIMARY KEY,
  backdrop_path TEXT,
  logo_path TEXT,
  updated_at INTEGER
)
""".trimIndent()
                )
            }

            // Creates every table no version block touched and adds any columns still missing, so
            // the repair below can rely on category_id, posicao and the order and count tables
            // being present.
            ensureSchema(db)
            // Runs only on upgrade, not on every open: it overwrites category names and replaces
            // all count rows.
            repairCategoryNamesAndRebuildCounts(db)
        }

        /**
         * Stateless helpers that take the database explicitly; onCreate, onOpen and onUpgrade
         * reach them only through ensureSchema and the repair.
         */
        companion object {
            /**
             * Built from CREATE IF NOT EXISTS and column-existence checks, so running it on an
             * up-to-date database changes nothing, except that empty count tables are refilled
             * from their source tables.
             */
            private fun ensureSchema(db: SQLiteDatabase) {
                // CREATE IF NOT EXISTS leaves an existing older live table untouched, which is why
                // the ensureColumnExists calls below repeat most of these columns.
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS live(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT,
  logo TEXT,
  url TEXT,
  category TEXT,
  title TEXT DEFAULT '' ,
  epg TEXT,
  stream_id INTEGER DEFAULT 0,
  category_id TEXT DEFAULT '',
  category_ids TEXT DEFAULT '',
  epg_channel_id TEXT DEFAULT '',
  direct_source TEXT DEFAULT '',
  posicao INTEGER DEFAULT 0
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS movies(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT,
  logo TEXT,
  url TEXT,
  category TEXT,
  movie_id TEXT DEFAULT '',
  stream_id INTEGER DEFAULT 0,
  category_id TEXT DEFAULT '',
  category_ids TEXT DEFAULT '',
  container_extension TEXT DEFAULT '',
  direct_source TEXT DEFAULT '',
  posicao INTEGER DEFAULT 0,
  rating TEXT DEFAULT '',
  backdrop TEXT DEFAULT '',
  plot TEXT DEFAULT '',
  overview TEXT DEFAULT '',
  title TEXT DEFAULT '',
  year TEXT DEFAULT '',
  poster TEXT DEFAULT ''
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS series(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  serie TEXT,
  logo TEXT,
  category TEXT,
  poster TEXT DEFAULT '',
  rating TEXT DEFAULT '',
  plot TEXT DEFAULT '',
  backdrop TEXT DEFAULT '',
  year TEXT DEFAULT '',
  tmdb_id INTEGER DEFAULT 0,
  series_id TEXT DEFAULT '',
  category_id TEXT DEFAULT '',
  category_ids TEXT DEFAULT '',
  direct_source TEXT DEFAULT '',
  posicao INTEGER DEFAULT 0,
  title TEXT DEFAULT '',
  overview TEXT DEFAULT ''
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS episodes(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  serie TEXT,
  season INTEGER,
  episode INTEGER,
  logo TEXT,
  url TEXT,
  category TEXT,
  title TEXT DEFAULT '' 
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS favorites(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tipo TEXT NOT NULL,
  nome TEXT NOT NULL,
  logo TEXT NOT NULL,
  url TEXT NOT NULL UNIQUE,
  category TEXT,
  criado_em INTEGER
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS continue_watching(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  tipo TEXT NOT NULL,
  nome TEXT NOT NULL,
  logo TEXT NOT NULL,
  url TEXT NOT NULL UNIQUE,
  category TEXT,
  position INTEGER DEFAULT 0,
  last_watched INTEGER
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS epg(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  channel_name TEXT,
  start_time INTEGER,
  end_time INTEGER,
  title TEXT,
  description TEXT,
  logo TEXT
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS jogos_cache(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  data TEXT,
  json TEXT,
  atualizado_em INTEGER
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS epg_agendamentos(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  canal_nome TEXT NOT NULL,
  canal_logo TEXT,
  canal_url TEXT NOT NULL,
  epg_title TEXT,
  epg_start INTEGER NOT NULL,
  epg_end INTEGER,
  status TEXT DEFAULT 'AGENDADO',
  criado_em INTEGER
)
""".trimIndent()
                )

                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS hero_cache(
  title TEXT PRIMARY KEY,
  backdrop_path TEXT,
  logo_path TEXT,
  updated_at INTEGER
)
""".trimIndent()
                )

                // UNIQUE(serie, season, episode) allows one row per episode; what happens on a
                // repeat insert depends on the conflict clause the caller uses.
                db.execSQL(
                    """
CREATE TABLE IF NOT EXISTS episodes_watched (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serie TEXT NOT NULL,
    season INTEGER NOT NULL,
    episode INTEGER NOT NULL,
    watched_at INTEGER NOT NULL DEFAULT 0,
    UNIQUE(serie, season, episode)
)
""".trimIndent()
                )

                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)"
                )

                // Brings tables created by older versions up to the column set declared above;
                // rows that existed before get each column's default, for example posicao 0.
                ensureColumnExists(db, "live", "epg", "TEXT")
                ensureColumnExists(db, "live", "stream_id", "INTEGER DEFAULT 0")
                ensureColumnExists(db, "live", "category_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "live", "category_ids", "TEXT DEFAULT ''")
                ensureColumnExists(db, "live", "epg_channel_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "live", "direct_source", "TEXT DEFAULT ''")
                ensureColumnExists(db, "live", "posicao", "INTEGER DEFAULT 0")

                ensureColumnExists(db, "movies", "movie_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "stream_id", "INTEGER DEFAULT 0")
                ensureColumnExists(db, "movies", "category_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "category_ids", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "container_extension", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "direct_source", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "posicao", "INTEGER DEFAULT 0")
                ensureColumnExists(db, "movies", "rating", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "backdrop", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "plot", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "overview", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "title", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "year", "TEXT DEFAULT ''")
                ensureColumnExists(db, "movies", "poster", "TEXT DEFAULT ''")

                ensureColumnExists(db, "series", "poster", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "rating", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "plot", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "backdrop", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "year", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "tmdb_id", "INTEGER DEFAULT 0")
                ensureColumnExists(db, "series", "series_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "category_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "category_ids", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "direct_source", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "posicao", "INTEGER DEFAULT 0")
                ensureColumnExists(db, "series", "title", "TEXT DEFAULT ''")
                ensureColumnExists(db, "series", "overview", "TEXT DEFAULT ''")

                ensureColumnExists(db, "episodes", "title", "TEXT DEFAULT ''")

                // Order tables are migrated before the counts tables and before the count rebuild,
                // so category_id exists in them when repairOneCategoryTable joins on it.
                ensureCategoryOrderTable(db, "live_categories_order")
                ensureCategoryOrderTable(db, "movie_categories_order")
                ensureCategoryOrderTable(db, "series_categories_order")
                ensureCategoryCountsTable(db, "live_category_counts")
                ensureCategoryCountsTable(db, "movie_category_counts")
                ensureCategoryCountsTable(db, "series_category_counts")
                // Fills a counts table only when it is empty while its source table has rows;
                // populated counts tables are left as they are.
                rebuildEmptyCategoryCounts(db, "live", "live_category_counts")
                rebuildEmptyCategoryCounts(db, "movies", "movie_category_counts")
                rebuildEmptyCategoryCounts(db, "series", "series_category_counts")
            }

            private fun ensureColumnExists(
                db: SQLiteDatabase,
                table: String,
                column: String,
                definition: String
            ) {
                val columns = getColumns(db, table)

                if (columns.contains(column)) {
                    return
                }

                // Example: a live table without posicao gets ALTER TABLE live ADD COLUMN posicao
                // INTEGER DEFAULT 0, and its existing rows then read posicao as 0.
                try {
                    db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
                } catch (_: Exception) {
                }
            }

            // Migrates older category order tables (other column names) to the nome/posicao layout.
            private fun ensureCategoryOrderTable(db: SQLiteDatabase, table: String) {
                val columns = getColumns(db, table)

                if (columns.isEmpty()) {
                    createCategoryOrderTable(db, table)
                    return
                }

                // Already in the current layout; only category_id may still be missing.
                if (columns.contains("nome") && columns.contains("posicao")) {
                    ensureColumnExists(db, table, "category_id", "TEXT DEFAULT ''")
                    return
                }

                // Example: live_categories_order is moved aside as live_categories_order_legacy
                // while its rows are copied.
                val legacy = "${table}_legacy"

                try {
                    // Removes a legacy table left behind by an earlier run so the rename below
                    // does not collide with it.
                    db.execSQL("DROP TABLE IF EXISTS $legacy")
                } catch (_: Exception) {
                }

                try {
                    // Rename first, then create the new table under the original name, so rows can
                    // be copied from the old layout into the new one.
                    db.execSQL("ALTER TABLE $table RENAME TO $legacy")
                    createCategoryOrderTable(db, table)

                    val oldColumns = getColumns(db, legacy)

                    // The first matching pair of name and position columns wins. If none match,
                    // the new table stays empty and the finally block drops the old rows. Because
                    // nome is the primary key, duplicate names collapse to the last copied row,
                    // and category_id is not copied, so it takes the default ''.
                    when {
                        oldColumns.contains("nome") && oldColumns.contains("posicao") -> {
                            db.execSQL(
                                "INSERT OR REPLACE INTO $table(nome, posicao) SELECT nome, posicao FROM $legacy"
                            )
                        }

                        oldColumns.contains("name") && oldColumns.contains("order_index") -> {
                            db.execSQL(
                                "INSERT OR REPLACE INTO $table(nome, posicao) SELECT name, order_index FROM $legacy"
                            )
                        }

                        oldColumns.contains("name") && oldColumns.contains("posicao") -> {
                            db.execSQL(
                                "INSERT OR REPLACE INTO $table(nome, posicao) SELECT name, posicao FROM $legacy"
                            )
                        }

                        oldColumns.contains("nome") && oldColumns.contains("order_index") -> {
                            db.execSQL(
                                "INSERT OR REPLACE INTO $table(nome, posicao) SELECT nome, order_index FROM $legacy"
                            )
                        }
                    }
                } catch (_: Exception) {
                    // If the rename failed the original table is still there and this CREATE IF
                    // NOT EXISTS does nothing; if the copy failed, the new table already exists
                    // and may be empty.
                    createCategoryOrderTable(db, table)
                } finally {
                    // The legacy copy is dropped on success and on failure alike.
                    try {
                        db.execSQL("DROP TABLE IF EXISTS $legacy")
                    } catch (_: Exception) {
                    }
                }
            }

            /**
             * nome is the primary key, so each category name has one position.
             */
            private fun createCategoryOrderTable(db: SQLiteDatabase, table: String) {
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS $table (
                    nome TEXT PRIMARY KEY,
                    category_id TEXT DEFAULT '',
                    posicao INTEGER
                )
                """.trimIndent()
                )

                // Needed when the table already existed without category_id, because the CREATE
                // above then does nothing.
                ensureColumnExists(db, table, "category_id", "TEXT DEFAULT ''")
            }


            /**
             * One row per category name holding its item total and position; SQLite accepts the
             * NOT NULL columns added below because they carry non-null defaults.
             */
            private fun ensureCategoryCountsTable(db: SQLiteDatabase, table: String) {
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS $table (
                    category TEXT PRIMARY KEY,
                    category_id TEXT DEFAULT '',
                    total INTEGER NOT NULL DEFAULT 0,
                    posicao INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
                )

                ensureColumnExists(db, table, "category_id", "TEXT DEFAULT ''")
                ensureColumnExists(db, table, "total", "INTEGER NOT NULL DEFAULT 0")
                ensureColumnExists(db, table, "posicao", "INTEGER NOT NULL DEFAULT 0")
            }

            /**
             * Handles the three catalogue tables in the same way, each paired with its own order
             * and counts table.
             */
            private fun repairCategoryNamesAndRebuildCounts(db: SQLiteDatabase) {
                repairOneCategoryTable(
                    db,
                    "live",
                    "live_categories_order",
                    "live_category_counts"
                )

                repairOneCategoryTable(
                    db,
                    "movies",
                    "movie_categories_order",
                    "movie_category_counts"
                )

                repairOneCategoryTable(
                    db,
                    "series",
                    "series_categories_order",
                    "series_category_counts"
                )
            }

            /**
             * Renames categories in the source table from the order table by category_id, then
             * rebuilds the counts. Example: a live row with category_id '12' and an order row
             * ('Sports', '12') ends with category 'Sports'. Rows with a blank category_id, or with
             * no matching order row that has a non-blank name, keep their category; the EXISTS
             * guard stops the subquery from writing NULL into them.
             */
            private fun repairOneCategoryTable(
                db: SQLiteDatabase,
                sourceTable: String,
                orderTable: String,
                countsTable: String
            ) {
                try {
                    db.execSQL(
                        """
                    UPDATE $sourceTable
                    SET category = (
                        SELECT nome FROM $orderTable
                        WHERE $orderTable.category_id = $sourceTable.category_id
                        LIMIT 1
                    )
                    WHERE TRIM(COALESCE(category_id, '')) <> ''
                      AND EXISTS (
                        SELECT 1 FROM $orderTable
                        WHERE $orderTable.category_id = $sourceTable.category_id
                          AND TRIM(COALESCE(nome, '')) <> ''
                      )
                    """.trimIndent()
                    )

                    // Delete and insert share one try; if the insert fails, the counts table stays
                    // empty until the next open, when ensureSchema's rebuildEmptyCategoryCounts
                    // refills it.
                    db.execSQL("DELETE FROM $countsTable")

                    // Groups by trimmed name, so ' News' and 'News' count together. Example: three
                    // News rows with posicao 5, 2 and NULL give total 3 and posicao 0, because
                    // NULL is read as 0 before MIN. category_id is taken from one row of the
                    // group, and a NULL id is stored as ''.
                    db.execSQL(
                        """
                    INSERT OR REPLACE INTO $countsTable(category, category_id, total, posicao)
                    SELECT TRIM(COALESCE(category, '')) AS category,
                           COALESCE(NULLIF(category_id, ''), '') AS category_id,
                           COUNT(1) AS total,
                           MIN(COALESCE(posicao, 0)) AS posicao
                    FROM $sourceTable
                    WHERE TRIM(COALESCE(category, '')) <> ''
                    GROUP BY TRIM(COALESCE(category, ''))
                    HAVING total > 0
                    """.trimIndent()
                    )
                } catch (_: Exception) {
                }
            }

            /**
             * Example: live_category_counts with 0 rows and live with 500 rows is rebuilt; a
             * counts table with 10 rows is skipped even if live has changed since.
             */
            private fun rebuildEmptyCategoryCounts(
                db: SQLiteDatabase,
                sourceTable: String,
                countsTable: String
            ) {
                try {
                    // tableCount returns 0 for a missing table too; in that case the insert below
                    // fails and the error is swallowed.
                    val countsTotal = tableCount(db, countsTable)
                    val sourceTotal = tableCount(db, sourceTable)

                    if (countsTotal > 0L || sourceTotal <= 0L) {
                        return
                    }

                    db.execSQL(
                        """
                    INSERT OR REPLACE INTO $countsTable(category, category_id, total, posicao)
                    SELECT TRIM(COALESCE(category, '')) AS category,
                           COALESCE(NULLIF(category_id, ''), '') AS category_id,
                           COUNT(1) AS total,
                           MIN(COALESCE(posicao, 0)) AS posicao
                    FROM $sourceTable
                    WHERE TRIM(COALESCE(category, '')) <> ''
                    GROUP BY TRIM(COALESCE(category, ''))
                    HAVING total > 0
                    """.trimIndent()
                    )
                } catch (_: Exception) {
                }
            }

            /**
             * Returns 0 when the query fails or returns no row, so callers cannot tell an empty
             * table from a missing one.
             */
            private fun tableCount(db: SQLiteDatabase, table: String): Long {
                return try {
                    db.rawQuery("SELECT COUNT(1) FROM $table", null).use { cursor ->
                        if (cursor.moveToFirst()) {
                            cursor.getLong(0)
                        } else {
                            0L
                        }
                    }
                } catch (_: Exception) {
                    0L
                }
            }

            private fun getColumns(db: SQLiteDatabase, table: String): Set<String> {
                val columns = linkedSetOf<String>()

                try {
                    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val name = cursor.getString(
                                cursor.getColumnIndexOrThrow("name")
                            ) ?: continue

                            columns.add(name)
                        }
                    }
                } catch (_: Exception) {
                }

                return columns
            }
        }
    }

    companion object {
        /**
         * File name of the database in the app's database directory; every IPTVDb opens this same
         * file.
         */
        const val DB_NAME = "mobile_iptv_cache.db"
        /**
         * Raising this makes the next open call onUpgrade with the stored version as oldVersion;
         * if the stored version is higher, SQLiteOpenHelper's default onDowngrade throws.
         */
        const val DB_VERSION = 23

        /**
         * Volatile lets threads see the assigned helper on the unlocked first check without
         * entering the lock.
         */
        @Volatile
        private var instance: OpenHelper? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * each building a helper; the application context is stored so the helper keeps no
         * reference to the caller's context.
         */
        private fun getHelper(context: Context): OpenHelper {
            return instance ?: synchronized(this) {
                instance ?: OpenHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
