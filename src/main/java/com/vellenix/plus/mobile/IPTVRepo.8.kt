package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Context
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread

class IPTVRepo(context: Context, private val dbHelper: IPTVDb) {



    private val appCtx = context.applicationContext

    fun removeContinueWatching(tipo: String, url: String) {
        val db = dbHelper.writableDatabase
        if (tipo.equals("series", ignoreCase = true)) {
            // For series, the given value is compared with both url and nome, so either one
            // removes the entry.
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND (url=? OR nome=?)", arrayOf(tipo, url, url))
        } else {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, url))
        }
        try {
            // A failed sync removal is ignored and the local delete is kept.
            ContinueWatchingSyncManager.remove(appCtx, tipo, url)
        } catch (_: Exception) {
        }
    }

// =========================
// Continue assistindo
// =========================
    fun listContinueWatchingMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>()
        val seen = HashSet<String>()

        // Rows come newest first, so the name dedupe below keeps the most recently watched entry
        // for each normalized name.
        db.rawQuery(
            """
            SELECT nome, logo, url, category
            FROM continue_watching
            WHERE tipo='movie'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url  = c.getString(2) ?: ""
                val cat  = c.getString(3) ?: ""
                if (nome.isBlank() || url.isBlank()) continue
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(MovieItem(nome, logo, url, categoryName = cat))
            }
        }
        return out
    }

    fun listContinueWatchingSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>()
        val seen = HashSet<String>()

        // Same ordering as the movie list, so the newest entry for each series name wins.
        db.rawQuery(
            """
            SELECT nome, logo, category
            FROM continue_watching
            WHERE tipo='series'
            ORDER BY last_watched DESC
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val cat  = c.getString(2) ?: ""
                if (nome.isBlank()) continue
                val key = normKey(nome)
                if (seen.contains(key)) continue
                seen.add(key)
                out.add(SeriesItem(nome, logo, categoryName = cat))
            }
        }
        return out
    }


    fun getSeriesByNameLike(title: String): SeriesItem? {
        // Guest sessions never get series lookups. A blank title becomes "%%", which matches the
        // first row with a non-null serie.
        if (GuestMode.isGuest(appCtx)) return null
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT serie, poster, category FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1",
            arrayOf("%${title.trim()}%")
        ).use { c ->
            if (!c.moveToFirst()) return null
            val nome = c.getString(0) ?: ""
            val poster = c.getString(1) ?: ""
            val cat = c.getString(2) ?: ""
            if (nome.isBlank()) return null
            return SeriesItem(nome, normalizePoster(poster), categoryName = cat)
        }
    }

    fun getAllSeriesNames(): List<String> {
        val names = mutableListOf<String>()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT serie FROM series", null)
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0))
        }
        cursor.close()
        return names
    }

    fun getAllMovieNames(): List<String> {
        val names = mutableListOf<String>()
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT name FROM movies", null)
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0))
        }
        cursor.close()
        return names
    }

    fun findLiveChannelForSportsChannel(channelName: String): LiveItem? {
        // Strips the "Aonde assistir:" label. A request made only of that label returns null.
        val requested = channelName.replace("Aonde assistir:", "", ignoreCase = true).trim()
        if (requested.isBlank()) return null

        val candidates = LinkedHashSet<String>()

        // Adds the cleaned name plus its common spelling variants to the candidate set.
        fun addCandidate(raw: String) {
            // Drops a trailing "+ <number>..." tail and filler words, then stray separators. For
            // example, "SBT + 2 canais" becomes "SBT".
            val clean = raw
                .replace(Regex("\\+\\s*\\d+.*$"), "")
                .replace(Regex("\\b(canais?|transmissao|transmissão|assistir)\\b", RegexOption.IGNORE_CASE), "")
                .trim(' ', ',', '•', '|', '/', '\u002D')
                .trim()

            if (clean.isBlank()) return

            candidates.add(clean)
            candidates.add(clean.replace("+", " ").trim())
            candidates.add(clean.replace("+", "").trim())
            // The first word alone, so "Premiere Clubes" also tries "Premiere".
            candidates.add(clean.substringBefore(" ").trim())
            // Drops a trailing number, so "SporTV 2" also tries "SporTV".
            candidates.add(clean.replace(Regex("\\s+\\d+$"), "").trim())
            // Drops a trailing one-to-three capital-letter code, so "Globo SP" also tries "Globo".
            candidates.add(clean.replace(Regex("\\s+[A-Z]{1,3}$"), "").trim())
        }

        addCandidate(requested)

        requested
            .split(",", "•", "|", "/", ";")
            .forEach { addCandidate(it) }

        val aliases = mapOf(
            "PRIME VIDEO" to listOf("PRIME VIDEO", "PRIME", "AMAZON PRIME", "AMAZON PRIME VIDEO"),
            "CAZÉTV" to listOf("CAZÉTV", "CAZE TV", "CAZETV", "CAZÉ TV"),
            "SPORTV" to listOf("SPORTV", "SporTV"),
            "GLOBO" to listOf("GLOBO", "TV GLOBO"),
            "SBT" to listOf("SBT"),
            "NSPORTS" to listOf("NSPORTS", "N SPORTS")
        )

        // Iterates over a snapshot because addCandidate adds to candidates, and changing a
        // LinkedHashSet while iterating it throws ConcurrentModificationException. Keys are
        // uppercased with Locale.US so they match the alias map keys whatever the device locale.
        candidates.toList().forEach { candidate ->
            val upper = candidate.uppercase(Locale.US)
            aliases[upper]?.forEach { addCandidate(it) }
        }

        // Exact name lookups run before LIKE lookups for each candidate, in insertion order. The
        // full-table scan below runs only when neither finds anything.
        for (candidate in candidates) {
            getLiveChannelByName(candidate)?.let { return it }
            findLiveChannelByNameLike(candidate)?.let { return it }
        }

        // Blank keys are dropped because every string contains "", so a blank key would match the
        // first row of the scan.
        val normalizedCandidates = candidates
            .map { normalizeChannelLookupKey(it) }
            .filter { it.isNotBlank() }
            .distinct()

        // Rows are read in name order, so when several channels match, the alphabetically first
        // one is returned.
        return dbHelper.readableDatabase.rawQuery(
            """
        SELECT name, logo, url, epg, category, stream_id
        FROM live
        ORDER BY name COLLATE NOCASE
        """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0) ?: ""
                val url = c.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue

                val normalizedName = normalizeChannelLookupKey(name)

                // Containment is checked both ways: "sportv" matches a "sportv2" row, and
                // "sportv2" matches a "sportv" row.
                val matched = normalizedCandidates.any { candidate ->
                    normalizedName == candidate ||
                            normalizedName.contains(candidate) ||
                            candidate.contains(normalizedName)
                }

                if (matched) {
                    return liveItem(
                        name = name,
                        logo = c.getString(1) ?: "",
                        url = url,
                        epg = c.getString(3) ?: "",
                        category = c.getString(4) ?: "",
                        streamId = cursorStreamId(c, 5)
                    )
                }
            }

            null
        }
    }

    private fun normalizeChannelLookupKey(value: String): String {
        // Lowercases first and then strips diacritics, so "CazéTV" and "CAZE TV" both become
        // "cazetv". "+" becomes "plus" before non-alphanumerics are removed, so "Globo+" becomes
        // "globoplus" and stays distinct from "globo". Any "fc" substring is removed wherever it
        // appears.
        val cleaned = value.lowercase(Locale.US)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("+", " plus ")
            .replace("fc", "")
            .replace("[^a-z0-9]".toRegex(), "")
            .trim()

        return cleaned
    }

    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveItem>()
        val seen = HashSet<String>()

        for (name in names) {
            // Runs one query per requested name, so results follow the order of names. A name that
            // matches nothing is skipped, and channels that normalize to the same key are added
            // only once.
            db.rawQuery(
                """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            WHERE name LIKE ? COLLATE NOCASE
            LIMIT 1
            """.trimIndent(),
                arrayOf("%$name%")
            ).use { c ->
                if (c.moveToFirst()) {
                    val channelName = c.getString(0) ?: ""
                    val channelUrl = c.getString(2) ?: ""
                    if (!channelName.isBlank() && !channelUrl.isBlank()) {
                        val key = normKey(channelName)
                        if (!seen.contains(key)) {
                            seen.add(key)
                            out.add(
                                liveItem(
                                    name = channelName,
                                    logo = c.getString(1) ?: "",
                                    url = channelUrl,
                                    epg = c.getString(3) ?: "",
                                    category = c.getString(4) ?: "",
                                    streamId = cursorStreamId(c, 5)
                                )
                            )
                        }
                    }
                }
            }
        }

        return out
    }

    // =========================
    // EPG Agenda Local
    // =========================
    fun salvarAgendamentoEPG(
        canalNome: String,
        canalLogo: String,
        canalUrl: String,
        titulo: String,
        inicio: Long,
        fim: Long
    ) {
        val db = dbHelper.writableDatabase

        // Deleting first makes saving the same channel and start time replace the earlier schedule
        // instead of duplicating it.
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
        val out = ArrayList<EPGAgendamento>()

        // Returns only pending schedules that have not ended yet, soonest first. Executed entries
        // stay in the table but are hidden here.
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
                val item = EPGAgendamento(
                    id = c.getLong(0),
                    canalNome = c.getString(1) ?: "",
                    canalLogo = c.getString(2) ?: "",
                    canalUrl = c.getString(3) ?: "",
                    titulo = c.getString(4) ?: "",
                    inicio = c.getLong(5),
                    fim = c.getLong(6),
                    status = c.getString(7) ?: ""
                )
                out.add(item)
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

    fun marcarAgendamentoExecutado(id: Long) {
        dbHelper.writableDatabase.execSQL(
            "UPDATE epg_agendamentos SET status='EXECUTADO' WHERE id=?",
            arrayOf(id)
        )
    }

// =========================
// Listagem do banco local em segundo plano
// =========================
    fun listLiveByCategoryFromDb(category: String, onDone: (List<LiveItem>) -> Unit) {
        // onDone runs on the background thread, not the main thread. Any exception is reported as
        // an empty list.
        thread {
            val result = try {
                listLiveByCategory(category)
            } catch (_: Exception) {
                emptyList()
            }
            onDone(result)
        }
    }

    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val result = try {
                listLiveCategories()
            } catch (_: Exception) {
                emptyList()
            }
            onDone(result)
        }
    }

}
