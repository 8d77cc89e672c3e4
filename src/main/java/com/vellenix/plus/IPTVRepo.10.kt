package com.vellenix.plus

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class IPTVRepo private constructor(ctx: Context) {

    private val dbHelper = IPTVDb(ctx)
    /**
     * The application context is kept for sync calls, so the repo never holds onto the caller's
     * context itself.
     */
    private val appCtx = ctx.applicationContext


    // =========================================================
    // VÍDEOS PARADOS / CONTINUAR ASSISTINDO
    // =========================================================
    fun saveContinueWatching(
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        duration: Long,
        syncRemote: Boolean
    ) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return

        val finalTipo = normalizeContinueType(tipo)
        // A blank name falls back to the url so the row always has a display name. Negative
        // position and duration are clamped to 0.
        val finalNome = nome.trim().ifBlank { cleanUrl }
        val finalLogo = logo.trim()
        val finalCategory = category.trim()
        val finalPosition = position.coerceAtLeast(0L)
        val finalDuration = duration.coerceAtLeast(0L)

        // Adult titles are never stored. Any earlier entry for the same url, or for the same tipo
        // and case-insensitive name, is deleted locally and remotely. Failures are ignored so
        // playback is not interrupted.
        if (AdultContentManager.isAdultHistoryContent(finalNome, finalCategory)) {
            runCatching {
                dbHelper.writableDatabase.delete(
                    "continue_watching",
                    "url=? OR (tipo=? AND nome=? COLLATE NOCASE)",
                    arrayOf(cleanUrl, finalTipo, finalNome)
                )
            }
            runCatching { ContinueWatchingSyncManager.remove(appCtx, finalTipo, cleanUrl) }
            return
        }

        val now = System.currentTimeMillis()

        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply {
            put("tipo", finalTipo)
            put("nome", finalNome)
            put("logo", finalLogo)
            put("url", cleanUrl)
            put("category", finalCategory)
            put("position", finalPosition)
            put("duration", finalDuration)
            put("last_watched", now)
        }

        db.beginTransaction()
        try {
            // The url alone is the row key here, even though reads and removal also match tipo. An
            // existing row for this url is overwritten in place, including its tipo.
            val updated = db.update(
                "continue_watching",
                cv,
                "url=?",
                arrayOf(cleanUrl)
            )

            // An insert happens only when no row has this url yet. CONFLICT_REPLACE covers any
            // other unique constraint the table may have. The transaction makes the update and the
            // insert one step.
            if (updated <= 0) {
                db.insertWithOnConflict(
                    "continue_watching",
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Remote sync runs only after the local commit, and its errors are swallowed. The local
        // row is kept even if the push fails.
        if (syncRemote) {
            runCatching {
                ContinueWatchingSyncManager.push(
                    context = appCtx,
                    tipo = finalTipo,
                    nome = finalNome,
                    logo = finalLogo,
                    url = cleanUrl,
                    category = finalCategory,
                    position = finalPosition,
                    duration = finalDuration
                )
            }
        }
    }

    fun removeContinueWatching(
        tipo: String,
        url: String
    ) {
        val finalTipo = normalizeContinueType(tipo)
        val cleanUrl = url.trim()
        // Deletes only when both tipo and url match. Remote removal is still attempted when no
        // local row was deleted.
        if (finalTipo.isBlank() || cleanUrl.isBlank()) return

        dbHelper.writableDatabase.execSQL(
            "DELETE FROM continue_watching WHERE tipo=? AND url=?",
            arrayOf(finalTipo, cleanUrl)
        )

        runCatching {
            ContinueWatchingSyncManager.remove(
                context = appCtx,
                tipo = finalTipo,
                url = cleanUrl
            )
        }
    }



    /**
     * Clears local rows only; nothing is removed remotely. Returns the number of rows deleted, or
     * 0 on failure.
     */
    fun clearContinueWatchingHistory(): Int =
        runCatching {
            dbHelper.writableDatabase.delete(
                "continue_watching",
                null,
                null
            )
        }.getOrDefault(0)

    fun purgeAdultContinueWatching(): Int {
        return runCatching {
            val db = dbHelper.writableDatabase
            val ids = ArrayList<Long>()
            // Adult filtering is done in Kotlin, not SQL, so matching rowids are gathered first
            // and then deleted in one statement. For example, ids 3 and 7 become "rowid IN (?,?)"
            // with args "3" and "7".
            db.rawQuery(
                "SELECT rowid, nome, category FROM continue_watching",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val rowId = cursor.getLong(0)
                    val nome = cursor.getString(1).orEmpty()
                    val category = cursor.getString(2).orEmpty()
                    if (AdultContentManager.isAdultHistoryContent(nome, category)) {
                        ids += rowId
                    }
                }
            }

            // Returns 0 when nothing matches or when any step throws, so callers can't tell those
            // cases apart.
            if (ids.isEmpty()) {
                0
            } else {
                val placeholders = ids.joinToString(",") { "?" }
                db.delete(
                    "continue_watching",
                    "rowid IN ($placeholders)",
                    ids.map { it.toString() }.toTypedArray()
                )
            }
        }.getOrDefault(0)
    }

    /**
     * Returns 0 for blank input, for a missing row and for negative stored values, so 0 also means
     * "start from the beginning".
     */
    fun getContinueWatchingPosition(
        tipo: String,
        url: String
    ): Long {
        val finalTipo = normalizeContinueType(tipo)
        val cleanUrl = url.trim()
        if (finalTipo.isBlank() || cleanUrl.isBlank()) return 0L

        dbHelper.readableDatabase.rawQuery(
            """
            SELECT position
            FROM continue_watching
            WHERE tipo=? AND url=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(finalTipo, cleanUrl)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getLong(0).coerceAtLeast(0L)
            }
        }

        return 0L
    }

    fun getContinueWatchingPositions(
        tipo: String
    ): Map<String, Long> {
        val finalTipo = normalizeContinueType(tipo)
        if (finalTipo.isBlank()) return emptyMap()

        // Keys are trimmed urls in query order. If two rows trim to the same url, the later row's
        // position wins.
        val positions = linkedMapOf<String, Long>()
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT url, position
            FROM continue_watching
            WHERE tipo=? AND url IS NOT NULL AND url<>''
            """.trimIndent(),
            arrayOf(finalTipo)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val url = cursor.getString(0)?.trim().orEmpty()
                if (url.isNotBlank()) {
                    positions[url] = cursor.getLong(1).coerceAtLeast(0L)
                }
            }
        }

        return positions
    }

    fun listContinueWatchingMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenTitles = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, url, category, position, COALESCE(duration, 0)
            FROM continue_watching
            WHERE tipo IN ('movie','movies','filme','filmes')
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0).orEmpty()
                val logo = cursor.getString(1).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val category = cursor.getString(3).orEmpty()
                // A value that can't be read as a long falls back to 0 instead of aborting the
                // whole list.
                val position = runCatching { cursor.getLong(4) }.getOrDefault(0L)
                val duration = runCatching { cursor.getLong(5) }.getOrDefault(0L)

                // Rows come newest first, so the dedupe below keeps only the most recently watched
                // entry for each title key. Adult rows are filtered again here in case they were
                // stored before the save-time check.
                if (nome.isBlank() || url.isBlank() || AdultContentManager.isAdultHistoryContent(nome, category)) continue
                val titleKey = catalogContentTitleKey(nome)
                if (!seenTitles.add(titleKey)) continue

                out.add(
                    MovieItem(
                        name = nome,
                        logo = logo,
                        url = url,
                        category = category,
                        continuePosition = position.coerceAtLeast(0L),
                        continueDuration = duration.coerceAtLeast(0L)
                    )
                )
            }
        }

        return out
    }

    fun listContinueWatchingSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seenTitles = HashSet<String>()

        db.rawQuery(
            """
            SELECT nome, logo, category, url, position, COALESCE(duration, 0)
            FROM continue_watching
            WHERE tipo IN ('series','serie','episodio','episode','episodes')
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0).orEmpty()
                val logo = cursor.getString(1).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val url = cursor.getString(3).orEmpty()
                val position = runCatching { cursor.getLong(4) }.getOrDefault(0L)
                val duration = runCatching { cursor.getLong(5) }.getOrDefault(0L)

                // Unlike movies, a blank url does not drop a series row. continueEpisodeUrl may be
                // empty.
                if (nome.isBlank() || AdultContentManager.isAdultHistoryContent(nome, category)) continue
                val titleKey = catalogContentTitleKey(nome)
                if (!seenTitles.add(titleKey)) continue

                out.add(
                    SeriesItem(
                        serie = nome,
                        poster = logo,
                        category = category,
                        continueEpisodeUrl = url,
                        continuePosition = position.coerceAtLeast(0L),
                        continueDuration = duration.coerceAtLeast(0L)
                    )
                )
            }
        }

        return out
    }



    // =========================================================
    // NOMES DO CATÁLOGO
    // =========================================================
    fun getAllSeriesNames(): List<String> {
        val out = mutableListOf<String>()
        val db = dbHelper.readableDatabase

        val c = db.rawQuery(
            "SELECT DISTINCT serie FROM series",
            null
        )

        while (c.moveToNext()) {
            out.add(c.getString(0))
        }

        c.close()
        return out
    }

    fun getAllMovieNames(): List<String> {
        val out = mutableListOf<String>()
        val db = dbHelper.readableDatabase

        val c = db.rawQuery(
            "SELECT DISTINCT name FROM movies",
            null
        )

        while (c.moveToNext()) {
            out.add(c.getString(0))
        }

        c.close()
        return out
    }



    // =========================================================
    // BUSCA DE SÉRIE POR NOME
    // =========================================================

    fun getSeriesByNameLike(title: String): SeriesItem? {
        ensureFastCatalogOpenIndexes()

        val clean = title.trim()
        if (clean.isBlank()) return null

        val db = dbHelper.readableDatabase

        // A) Prioridade: nome exato.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie = ? COLLATE NOCASE LIMIT 1",
            args = arrayOf(clean)
        )?.let { return it }

        // B) Se não existir exato, tenta começo do nome.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1",
            args = arrayOf("$clean%")
        )?.let { return it }

        // C) Último recurso: LIKE amplo.
        getSeriesByNameLikeReadOne(
            db = db,
            sql = "SELECT serie, poster, category, series_id FROM series WHERE serie LIKE ? COLLATE NOCASE ORDER BY id DESC LIMIT 1",
            args = arrayOf("%$clean%")
        )?.let { return it }

        return null
    }

    private fun getSeriesByNameLikeReadOne(
        db: android.database.sqlite.SQLiteDatabase,
        sql: String,
        args: Array<String>
    ): SeriesItem? {
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) {
                val serie = cursor.getString(0).orEmpty()
                val poster = cursor.getString(1).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val seriesId = cursor.getString(3).orEmpty()
                // Only the first row is checked. A match with a blank name or series_id returns
                // null, which sends the caller on to the next, looser tier.
                if (serie.isNotBlank() && seriesId.isNotBlank()) {
                    return SeriesItem(
                        serie = serie,
                        poster = poster,
                        category = category,
                        series_id = seriesId
                    )
                }
            }
        }
        return null
    }



    // =========================================================
    // CANAIS AO VIVO POR NOME
    // =========================================================
    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seenUrls = HashSet<String>()

        // One query per requested name, taking only the first LIKE match. Output keeps the order
        // of names.
        for (name in names) {
            val c = db.rawQuery(
                """
            SELECT name, logo, url, epg, category, stream_id, epg_channel_id, category_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            LIMIT 1
            """.trimIndent(),
                arrayOf("%$name%")
            )

            c.use {
                if (it.moveToFirst()) {
                    val nome = it.getString(0).orEmpty()
                    val logo = it.getString(1).orEmpty()
                    val url = it.getString(2).orEmpty()
                    val epg = it.getString(3).orEmpty()
                    val categoria = it.getString(4).orEmpty()
                    val streamIdRaw = it.getString(5).orEmpty()
                    val epgChannelIdRaw = it.getString(6).orEmpty()
                    val categoryIdRaw = it.getString(7).orEmpty()

                    // A blank first match is skipped for this name. Other rows that also match are
                    // not tried.
                    if (nome.isBlank() || url.isBlank()) return@use

                    // Duplicates are detected by normalized channel name, not by url. Two
                    // requested names that hit the same channel yield one item.
                    val normalized = normKey(nome)
                    if (seenUrls.contains(normalized)) return@use
                    seenUrls.add(normalized)

                    out.add(
                        buildLiveItem(
                            nome = nome,
                            logo = logo,
                            url = url,
                            epg = epg,
                            categoria = categoria,
                            streamIdRaw = streamIdRaw,
                            epgChannelIdRaw = epgChannelIdRaw,
                            categoryIdRaw = categoryIdRaw
                        )
                    )
                }
            }
        }

        return out
    }

    // =========================================================
    // EPG / AGENDAMENTOS
    // =========================================================

    /**
     * Salva ou substitui um agendamento para o mesmo canal e mesmo horário.
     */
    fun salvarAgendamentoEPG(
        canalNome: String,
        canalLogo: String,
        canalUrl: String,
        titulo: String,
        inicio: Long,
        fim: Long
    ) {
        val db = dbHelper.writableDatabase

        // Delete and insert are not in one transaction. The pair (canal_url, epg_start) identifies
        // a schedule, so saving again replaces it and resets its status to AGENDADO.
        db.execSQL(
            "DELETE FROM epg_agendamentos WHERE canal_url=? AND epg_start=?",
            arrayOf(canalUrl, inicio)
        )

        val cv = ContentValues().apply {
            put("canal_nome", canalNome)
            put("canal_logo", canalLogo)
            put("canal_url", canalUrl)
            put("epg_title", titulo)
            put("epg_start", inicio)
            put("epg_end", fim)
            put("status", "AGENDADO")
            put("criado_em", System.currentTimeMillis())
        }

        db.insert("epg_agendamentos", null, cv)
    }

    fun listarAgendamentosEPG(): List<EPGAgendamento> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EPGAgendamento>()

        // Only pending schedules whose end has not passed are returned, earliest start first.
        db.rawQuery(
            """
            SELECT id, canal_nome, canal_logo, canal_url, epg_title, epg_start, epg_end, status
            FROM epg_agendamentos
            WHERE epg_end >= ? AND status='AGENDADO'
            ORDER BY epg_start ASC
            """.trimIndent(),
            arrayOf(System.currentTimeMillis().toString())
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    EPGAgendamento(
                        id = c.getLong(0),
                        canalNome = c.getString(1).orEmpty(),
                        canalLogo = c.getString(2).orEmpty(),
                        canalUrl = c.getString(3).orEmpty(),
                        epgTitle = c.getString(4).orEmpty(),
                        epgStart = c.getLong(5),
                        epgEnd = c.getLong(6),
                        status = c.getString(7).orEmpty()
                    )
                )
            }
        }

        return out
    }

    fun apagarAgendamentoEPG(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "DELETE FROM epg_agendamentos WHERE id=?",
            arrayOf(id)
        )
    }

    /**
     * Executed schedules stay in the table but no longer appear in listarAgendamentosEPG.
     */
    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?",
            arrayOf(id)
        )
    }



}
