package com.vellenix.plus

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so getInstance is the only way to get a helper. Passing the
 * application context means the helper holds no reference to an Activity or other short-lived
 * Context.
 */
class IPTVDb private constructor(context: Context) : SQLiteOpenHelper(
        context.applicationContext,
        DB_NAME,
        null,
        DB_VERSION
) {

    companion object {
        /**
         * The file name on disk; changing it makes the app open a new, empty database instead of
         * the existing one.
         */
        const val DB_NAME = "iptv_cache.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. For example,
         * a device at 22 runs the blocks for <23, <24, <25 and <26 in order, then
         * ensureRuntimeSchema. New steps need their own "oldVersion < N" block matching the new
         * number.
         */
        const val DB_VERSION = 26

        @Volatile
        private var instance: IPTVDb? = null

        /**
         * Double-checked locking: the first null check skips the lock once the helper exists. The
         * second check inside synchronized stops two threads that both saw null from each building
         * a helper.
         */
        fun getInstance(context: Context): IPTVDb {
            return instance ?: synchronized(this) {
                instance ?: IPTVDb(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Turns on WAL for the helper before any connection is opened; a failure is ignored and the
     * database works in its default journal mode.
     */
    init {
        try {
            setWriteAheadLoggingEnabled(true)
        } catch (_: Exception) {
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)

        try {
            db.enableWriteAheadLogging()
        } catch (_: Exception) {
        }

        try {
            db.execSQL("PRAGMA busy_timeout=5000")
        } catch (_: Exception) {
        }

        try {
            db.execSQL("PRAGMA synchronous=NORMAL")
        } catch (_: Exception) {
        }

        try {
            db.execSQL("PRAGMA temp_store=MEMORY")
        } catch (_: Exception) {
        }
    }

    /**
     * Indexes refer to tables and columns, so they are built last. ensureRuntimeSchema also adds
     * the retro tables, which createCoreTables does not create.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createCoreTables(db)
        ensureRuntimeSchema(db)
        createIndexes(db)
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. An execSQL outside a try that throws rolls
     * the whole upgrade back and leaves the stored version unchanged, so it is retried on the next
     * open. The blocks are cumulative: a file at version 5 runs every block from <6 to <26.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Caught because the column may already exist, or live may be missing; either case makes
        // ALTER TABLE throw.
        if (oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE live ADD COLUMN epg TEXT")
            } catch (_: Exception) {
            }
        }

        if (oldVersion < 7) {
            // Uses the same layout as the epg table in createCoreTables, so upgraded and fresh
            // files match.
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

        // Dropping and recreating clears any favorites stored under versions below 9. The
        // recreated table rejects a second row with the same url because of UNIQUE.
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
            // The same jogos_cache layout that createCoreTables uses.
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

        if (oldVersion < 11) {
            // Goes through addColumnIfMissing, so a series table that already has these columns,
            // for example one created fresh, does not make the upgrade throw.
            addColumnIfMissing(db, "series", "poster", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "series", "rating", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "series", "tmdb_id", "INTEGER DEFAULT 0")
        }

        if (oldVersion < 12) {
            try {
                // Dropping clears saved progress for files below version 12. The new table already
                // has duration, so the v22 step that adds it finds the column present.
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
                   duration INTEGER DEFAULT 0,
                   last_watched INTEGER
                 )
                 """.trimIndent()
            )
        }

        if (oldVersion < 13) {
            // New rows get status 'AGENDADO' unless the insert sets one; epg_start and canal_url
            // are required.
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
            // Same check-first add as the v11 block, applied to the plot, backdrop and year
            // fields.
            addColumnIfMissing(db, "series", "plot", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "series", "backdrop", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "series", "year", "TEXT DEFAULT ''")
        }

        if (oldVersion < 15) {
            addColumnIfMissing(db, "series", "series_id", "TEXT DEFAULT ''")
        }

        if (oldVersion < 16) {
            // tmdb_id is added here and again at v25. The second add finds the column and does
            // nothing.
            addColumnIfMissing(db, "movies", "movie_id", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "movies", "tmdb_id", "INTEGER DEFAULT 0")
        }

        if (oldVersion < 17) {
            // Same layout as episodes_watched in createCoreTables.
            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS episodes_watched(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  serie TEXT,
                  season INTEGER,
                  episode INTEGER,
                  watched INTEGER DEFAULT 1,
                  updated_at INTEGER
                )
                """.trimIndent()
            )
        }

        if (oldVersion < 18) {
            // Same order-table layout as createCoreTables: one row per category name with a
            // posicao value.
            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS movie_categories_order(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  nome TEXT,
                  posicao INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
        }

        if (oldVersion < 19) {
            // Live and series get the same order-table layout as movies got at v18.
            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS live_categories_order(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  nome TEXT,
                  posicao INTEGER DEFAULT 0
                )
                """.trimIndent()
            )

            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS series_categories_order(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  nome TEXT,
                  posicao INTEGER DEFAULT 0
                )
                """.trimIndent()
            )
        }

        if (oldVersion < 20) {
            // Not in a try: if any order table already holds two rows with the same nome, the
            // unique index fails and the whole upgrade rolls back.
            createOrderIndexes(db)
        }

        // Each index has its own try, so a missing epg or live table skips only that index.
        if (oldVersion < 21) {
            try {
                db.execSQL(
                        "CREATE INDEX IF NOT EXISTS idx_epg_channel_time ON epg(channel_name, start_time, end_time)"
                )
            } catch (_: Exception) {
            }

            try {
                db.execSQL(
                        "CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)"
                )
            } catch (_: Exception) {
            }
        }

        if (oldVersion < 22) {
            // These columns back the stream_id index and the backfill below, so they are added
            // first.
            addColumnIfMissing(db, "live", "stream_id", "INTEGER DEFAULT 0")
            addColumnIfMissing(db, "live", "epg_channel_id", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "live", "category_id", "TEXT DEFAULT ''")
            addColumnIfMissing(db, "continue_watching", "duration", "INTEGER DEFAULT 0")

            try {
                // Fills an empty or NULL epg_channel_id from the legacy epg column. For example,
                // epg_channel_id '' with epg 'ch1' becomes 'ch1'; 'abc' stays 'abc'; '' with a
                // NULL epg becomes ''.
                db.execSQL(
                        "UPDATE live SET epg_channel_id = COALESCE(NULLIF(epg_channel_id, ''), epg, '')"
                )
            } catch (_: Exception) {
            }

            try {
                db.execSQL(
                        "CREATE INDEX IF NOT EXISTS idx_live_stream_id ON live(stream_id)"
                )
            } catch (_: Exception) {
            }
        }

        if (oldVersion < 23) {
            // Catalog indexes whose tables do not exist yet fail quietly here. The createIndexes
            // call inside ensureRuntimeSchema at the end retries them once the tables exist.
            createIndexes(db)
        }

        if (oldVersion < 24) {
            // Check-first adds, so a movies table that already has these columns is left as it is.
            addColumnIfMissing(db, "movies", "poster", "TEXT DEFAULT ''")
        }

        if (oldVersion < 25) {
            addColumnIfMissing(db, "movies", "tmdb_id", "INTEGER DEFAULT 0")
        }

        if (oldVersion < 26) {
            // Failures inside are swallowed, so this step can never abort the upgrade.
            createRetroRomNamesTable(db)
        }

        // The final pass brings every starting version to the same full schema. It covers tables
        // and columns that no numbered block creates, such as the catalog index, category count
        // and retro catalog tables.
        ensureRuntimeSchema(db)
    }

    /**
     * Belongs to the single helper, so the schema probe runs at most once per process after it
     * succeeds. The volatile read lets later opens skip the lock.
     */
    @Volatile private var runtimeSchemaValidated = false

    /**
     * Runs after onCreate or onUpgrade whenever a connection is opened. If ensureRuntimeSchema
     * throws, the flag stays false and the exception leaves onOpen, so the next open probes again.
     * The flag is set even when repairs inside ensureRuntimeSchema were swallowed.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        if (!runtimeSchemaValidated) {
            synchronized(this) {
                if (!runtimeSchemaValidated) {
                    if (!isRuntimeSchemaHealthyFast(db)) {
                        ensureRuntimeSchema(db)
                    }
                    runtimeSchemaValidated = true
                }
            }
        }
    }

    /**
     * A LIMIT 0 query reads no rows, but compiling it fails on an unknown table or column, so each
     * call checks that those names exist. For example, a live table without category_id makes the
     * first rawQuery throw, and the method returns false. The probe covers only these six tables.
     * Missing retro tables or category count tables do not trigger a repair here.
     */
    private fun isRuntimeSchemaHealthyFast(db: SQLiteDatabase): Boolean {
        return try {
            db.rawQuery(
                    "SELECT category_id, stream_id, epg_channel_id FROM live LIMIT 0",
                    null
            ).use { }

            db.rawQuery("SELECT poster, movie_id, tmdb_id FROM movies LIMIT 0", null).use { }

            db.rawQuery("SELECT poster, series_id, tmdb_id FROM series LIMIT 0", null).use { }

            db.rawQuery(
                    "SELECT content_key, posicao FROM movie_catalog_index LIMIT 0",
                    null
            ).use { }

            db.rawQuery(
                    "SELECT content_key, posicao FROM series_catalog_index LIMIT 0",
                    null
            ).use { }

            db.rawQuery("SELECT duration FROM continue_watching LIMIT 0", null).use { }

            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Everything uses IF NOT EXISTS, so an existing table keeps its old columns;
     * addColumnIfMissing in ensureRuntimeSchema fills in the gaps. None of these statements is
     * caught, so a failure here ends onCreate or ensureRuntimeSchema.
     */
    private fun createCoreTables(db: SQLiteDatabase) {
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS live(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              name TEXT,
              logo TEXT,
              url TEXT,
              category TEXT,
              epg TEXT,
              stream_id INTEGER DEFAULT 0,
              epg_channel_id TEXT DEFAULT '',
              category_id TEXT DEFAULT ''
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
              poster TEXT DEFAULT '',
              movie_id TEXT DEFAULT '',
              tmdb_id INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        // Series rows name the show in serie, not name; the episodes and episodes_watched tables
        // use the same column.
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
              series_id TEXT DEFAULT ''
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
              category TEXT
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS episodes_watched(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              serie TEXT,
              season INTEGER,
              episode INTEGER,
              watched INTEGER DEFAULT 1,
              updated_at INTEGER
            )
            """.trimIndent()
        )

        // url is UNIQUE, so inserting a second favorite with the same url fails unless the insert
        // resolves the conflict.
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

        // Like favorites, one row per url; position and duration default to 0 until written.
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
              duration INTEGER DEFAULT 0,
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

        // Same scheduling layout as the v13 upgrade step.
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

        // The three order tables are also created here, so a fresh file has them before
        // createOrderIndexes adds their unique indexes.
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS live_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS movie_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS series_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        // Fresh files get the catalog and count tables during core creation. ensureRuntimeSchema
        // repeats both calls, which changes nothing when the tables exist.
        createCatalogIndexTables(db)
        createCategoryCountTables(db)
    }

    /**
     * category is the primary key, so each category has one count row per table. The indexes sort
     * by posicao, then by case-insensitive category name. These statements are not caught, so a
     * failure propagates to the caller.
     */
    private fun createCategoryCountTables(db: SQLiteDatabase) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS movie_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS series_category_counts(category TEXT PRIMARY KEY, total INTEGER NOT NULL DEFAULT 0, posicao INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movie_category_counts_pos ON movie_category_counts(posicao, category COLLATE NOCASE)"
        )
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_category_counts_pos ON series_category_counts(posicao, category COLLATE NOCASE)"
        )
    }

    /**
     * Text columns are NOT NULL DEFAULT '', so omitted values are stored as empty strings rather
     * than NULL. content_key and posicao are the columns the onOpen probe checks.
     */
    private fun createCatalogIndexTables(db: SQLiteDatabase) {
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS movie_catalog_index(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              name TEXT NOT NULL DEFAULT '',
              logo TEXT NOT NULL DEFAULT '',
              url TEXT NOT NULL DEFAULT '',
              category TEXT NOT NULL DEFAULT '',
              movie_id TEXT NOT NULL DEFAULT '',
              tmdb_id INTEGER DEFAULT 0,
              content_key TEXT NOT NULL DEFAULT '',
              posicao INTEGER DEFAULT 0,
              updated_at INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS series_catalog_index(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              serie TEXT NOT NULL DEFAULT '',
              poster TEXT NOT NULL DEFAULT '',
              category TEXT NOT NULL DEFAULT '',
              series_id TEXT NOT NULL DEFAULT '',
              tmdb_id INTEGER DEFAULT 0,
              content_key TEXT NOT NULL DEFAULT '',
              posicao INTEGER DEFAULT 0,
              updated_at INTEGER DEFAULT 0
            )
            """.trimIndent()
        )
    }

    private fun createOrderTables(db: SQLiteDatabase) {
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS live_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS movie_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS series_categories_order(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              nome TEXT,
              posicao INTEGER DEFAULT 0
            )
            """.trimIndent()
        )
    }

    /**
     * With these unique indexes, each category name can appear in only one row per order table,
     * and a duplicate insert fails with a constraint error. SQLite treats NULLs in a unique index
     * as distinct, so several rows with a NULL nome are still allowed. These statements are not
     * caught.
     */
    private fun createOrderIndexes(db: SQLiteDatabase) {
        db.execSQL(
                """
            CREATE UNIQUE INDEX IF NOT EXISTS idx_live_categories_order_nome
            ON live_categories_order(nome)
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE UNIQUE INDEX IF NOT EXISTS idx_movie_categories_order_nome
            ON movie_categories_order(nome)
            """.trimIndent()
        )

        db.execSQL(
                """
            CREATE UNIQUE INDEX IF NOT EXISTS idx_series_categories_order_nome
            ON series_categories_order(nome)
            """.trimIndent()
        )
    }

    /**
     * The order indexes come first and any error there propagates. Every other index has its own
     * try, so a missing table or column skips only that index. The NOCASE indexes match
     * case-insensitive name lookups and ordering.
     */
    private fun createIndexes(db: SQLiteDatabase) {
        createOrderIndexes(db)

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_epg_channel_time ON epg(channel_name, start_time, end_time)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_live_name ON live(name COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            // Leads with category and then id, so rows of one category can be read in id order
            // from the index.
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_live_category_id ON live(category, id)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_live_stream_id ON live(stream_id)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movies_category_name ON movies(category, name COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movies_movie_id ON movies(movie_id)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movies_tmdb_id ON movies(tmdb_id)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_nome ON favorites(tipo, nome COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_continue_tipo_nome ON continue_watching(tipo, nome COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }


        try {
            // Serves rows filtered by category and ordered by posicao, then by case-insensitive
            // name. content_key gets its own index below for direct lookups.
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movie_catalog_category_pos ON movie_catalog_index(category, posicao, name COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_movie_catalog_key ON movie_catalog_index(content_key)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_catalog_category_pos ON series_catalog_index(category, posicao, serie COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }

        try {
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_series_catalog_key ON series_catalog_index(content_key)"
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Can run any number of times. Order matters: tables first, then missing columns, then indexes
     * that use those columns. For example, a movie_catalog_index built before posicao existed
     * survives CREATE TABLE IF NOT EXISTS unchanged. The v755 add then supplies posicao, and only
     * after that does createIndexes build idx_movie_catalog_category_pos.
     */
    private fun ensureRuntimeSchema(db: SQLiteDatabase) {
        createCoreTables(db)

        // Each add is checked first and its errors are swallowed, so a column that is already
        // present or cannot be added never stops the pass.
        addColumnIfMissing(db, "movies", "poster", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "movies", "movie_id", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "movies", "tmdb_id", "INTEGER DEFAULT 0")

        addColumnIfMissing(db, "series", "poster", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "series", "rating", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "series", "plot", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "series", "backdrop", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "series", "year", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "series", "tmdb_id", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "series", "series_id", "TEXT DEFAULT ''")

        addColumnIfMissing(db, "live", "stream_id", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "live", "epg_channel_id", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "live", "category_id", "TEXT DEFAULT ''")
        addColumnIfMissing(db, "continue_watching", "duration", "INTEGER DEFAULT 0")

        // Both are also called by createCoreTables just above; with IF NOT EXISTS the second run
        // changes nothing.
        createCatalogIndexTables(db)
        createCategoryCountTables(db)
        createRetroCatalogCacheTable(db)
        createRetroRomNamesTable(db)
        // These catch up catalog tables that were created with fewer columns.
        addColumnIfMissing(db, "movie_catalog_index", "tmdb_id", "INTEGER DEFAULT 0")
        // SQLite lets ALTER TABLE add a NOT NULL column only when it has a non-null default. The
        // '' default is what makes this add succeed on a table that already has rows.
        addColumnIfMissing(db, "movie_catalog_index", "content_key", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(db, "movie_catalog_index", "posicao", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "movie_catalog_index", "updated_at", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "series_catalog_index", "tmdb_id", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "series_catalog_index", "content_key", "TEXT NOT NULL DEFAULT ''")
        addColumnIfMissing(db, "series_catalog_index", "posicao", "INTEGER DEFAULT 0")
        addColumnIfMissing(db, "series_catalog_index", "updated_at", "INTEGER DEFAULT 0")
        // Called last so every table and column the indexes name exists by now.
        createIndexes(db)
    }

    /**
     * The key is (platform_slug, slug, query): the same slug can be cached once per platform for
     * each query string. A failure anywhere in the try also skips the index.
     */
    private fun createRetroCatalogCacheTable(db: SQLiteDatabase) {
        try {
            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS retro_catalog_cache (
                    platform_slug TEXT NOT NULL,
                    slug TEXT NOT NULL,
                    title TEXT DEFAULT '',
                    description TEXT DEFAULT '',
                    cover TEXT DEFAULT '',
                    platform TEXT DEFAULT '',
                    genre TEXT DEFAULT '',
                    year TEXT DEFAULT '',
                    size TEXT DEFAULT '',
                    rating TEXT DEFAULT '',
                    downloads TEXT DEFAULT '',
                    page INTEGER DEFAULT 1,
                    query TEXT DEFAULT '',
                    sort_order INTEGER DEFAULT 0,
                    updated_at INTEGER DEFAULT 0,
                    PRIMARY KEY(platform_slug, slug, query)
                )
                """.trimIndent()
            )
            // The index follows the order of platform, query and sort_order, with the newest
            // updated_at first inside each group.
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_retro_catalog_cache_platform ON retro_catalog_cache(platform_slug, query, sort_order, updated_at DESC)"
            )
        } catch (_: Exception) {
        }
    }


    /**
     * The key is (platform_slug, query, slug). Rows are served by page and sort_order through the
     * first index and by case-insensitive title through the second. Any failure is swallowed, so
     * callers, including onUpgrade, carry on without the table.
     */
    private fun createRetroRomNamesTable(db: SQLiteDatabase) {
        try {
            db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS retro_rom_names (
                    platform_slug TEXT NOT NULL,
                    query TEXT NOT NULL DEFAULT '',
                    slug TEXT NOT NULL,
                    title TEXT NOT NULL DEFAULT '',
                    description TEXT DEFAULT '',
                    cover TEXT DEFAULT '',
                    platform TEXT DEFAULT '',
                    genre TEXT DEFAULT '',
                    year TEXT DEFAULT '',
                    size TEXT DEFAULT '',
                    rating TEXT DEFAULT '',
                    downloads TEXT DEFAULT '',
                    developer TEXT DEFAULT '',
                    views TEXT DEFAULT '',
                    version TEXT DEFAULT '',
                    video_url TEXT DEFAULT '',
                    created_at TEXT DEFAULT '',
                    page INTEGER NOT NULL DEFAULT 1,
                    sort_order INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(platform_slug, query, slug)
                )
                """.trimIndent()
            )
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_retro_rom_names_page ON retro_rom_names(platform_slug, query, page, sort_order)"
            )
            db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_retro_rom_names_title ON retro_rom_names(platform_slug, query, title COLLATE NOCASE)"
            )
        } catch (_: Exception) {
        }
    }

    /**
     * ALTER TABLE ADD COLUMN fails if the column already exists, so existence is checked first.
     * Every error, including one from a missing table, is swallowed. Table and column names are
     * spliced into the SQL text because SQLite cannot bind identifiers as parameters.
     */
    private fun addColumnIfMissing(
            db: SQLiteDatabase,
            table: String,
            column: String,
            definition: String
    ) {
        try {
            if (!columnExists(db, table, column)) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
        } catch (_: Exception) {
        }
    }

    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean {
        return try {
            db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                // Without a name field the answer is unknown, so true is returned and
                // addColumnIfMissing skips the ALTER.
                if (nameIndex < 0) return true

                while (cursor.moveToNext()) {
                    val current = cursor.getString(nameIndex)
                    if (current.equals(column, ignoreCase = true)) {
                        return true
                    }
                }
                false
            }
        } catch (_: Exception) {
            true
        }
    }
}
