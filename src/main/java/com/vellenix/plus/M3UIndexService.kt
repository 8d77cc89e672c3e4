/*
 * Rebuilds the local SQLite catalog from a downloaded M3U playlist on a background worker, then
 * looks up a few series posters. onHandleIntent sets status flags in the "iptv" SharedPreferences,
 * counts stream lines to use as the progress denominator, and hands off to importPlaylist.
 * importPlaylist empties the four tables and pairs each #EXTINF line with the URL line after it.
 * It then appends rows to multi-row INSERT statements that run in batches inside one transaction,
 * and writes deduplicated series afterwards. Progress goes from 10 to 80 while parsing, then 90,
 * then 100, alongside download_phase, cache_pronto and download_running.
 */
package com.vellenix.plus

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// ⚡️ INDEXAÇÃO LEVE — roda em background, salva só no SQLite em lotes de 500
class M3UIndexService : IntentService("M3UIndexService") {

    /**
     * Read through a getter, so every request uses the key configured at that moment.
     */
    private val TMDB_KEY get() = AppGeneralConfig.tmdbApiKey()
    /**
     * These patterns capture an attribute value up to the next double quote, and extract takes
     * only the first match.
     */
    private val rxName   = Pattern.compile("tvg-name=\"([^\"]+)")
    private val rxLogo   = Pattern.compile("tvg-logo=\"([^\"]+)")
    private val rxGroup  = Pattern.compile("group-title=\"([^\"]+)")
    private val rxEpgId  = Pattern.compile("(?:tvg-id|epg-id|channel-id)=\"([^\"]+)", Pattern.CASE_INSENSITIVE)
    /**
     * cleanSerie and extractSE both use rxSE1 ("S01E02" style) and rxSE2 ("1x02" style), so the
     * name they strip is the marker they parse.
     */
    private val rxSE1    = Pattern.compile("S(\\d+)E(\\d+)", Pattern.CASE_INSENSITIVE)
    private val rxSE2    = Pattern.compile("(\\d+)x(\\d+)")
    private val http     = OkHttpClient()
    /**
     * Holds the logo of the last episode seen for a series, plus its category.
     */
    private data class SerieMeta(val logo: String, val cat: String)

    override fun onHandleIntent(intent: Intent?) {
        // Flags are set before the file check, so readers see indexing as started even when it
        // ends at once.
        val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", true)
            .putString("download_phase", "index")
            .apply()

        val file = File(filesDir, "lista.m3u")
        // A missing file, or one under 1000 bytes, counts as no playlist, and the flags go back to
        // not ready with 0 percent.
        if (!file.exists() || file.length() < 1000) {
            prefs.edit().putBoolean("download_running", false)
                .putBoolean("cache_pronto", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 0)
                .apply()
            return
        }

        // Uses the same http/rtmp/rtsp test as the parser, so indexed/total ends near 1, and
        // coerceAtLeast(1) prevents division by zero when the file has no stream lines.
        val total = BufferedReader(FileReader(file)).useLines { lines ->
            lines.count { l -> val s = l.trim(); s.startsWith("http") || s.startsWith("rtmp") || s.startsWith("rtsp") }
        }.coerceAtLeast(1)
        // Keeps progress a previous phase wrote, capped at 99 so only the final write reaches 100.
        val initialPercent = prefs.getInt("download_percent", 0).coerceIn(0, 99)
        val h = IPTVDb.getInstance(this).writableDatabase

        // Any exception resets the flags to 0 percent; the tables may already be empty because the
        // deletes commit in their own transaction.
        try {
            importPlaylist(file, prefs, total, initialPercent, h)
        } catch (_: Exception) {
            prefs.edit().putBoolean("cache_pronto", false)
                .putBoolean("download_running", false)
                .putString("download_phase", "done")
                .putInt("download_percent", 0)
                .apply()
        }
    }

    private fun importPlaylist(file: File, prefs: SharedPreferences, total: Int, initialPercent: Int, h: SQLiteDatabase) {
        var indexed = 0
        var lastPercent = initialPercent

        // Só grava o progresso quando ele avança
        fun setIndexPercent(p: Int) {
            val safe = p.coerceIn(0, 99)
            // With initialPercent 50, setIndexPercent(10) writes nothing, and nothing is written
            // until parsing progress passes 50.
            if (safe > lastPercent) {
                lastPercent = safe
                prefs.edit()
                    .putInt("download_percent", safe)
                    .putString("download_phase", "index")
                    .apply()
            }
        }

        h.rawQuery("PRAGMA journal_mode=WAL", null).use { }
        h.rawQuery("PRAGMA synchronous=OFF", null).use { }
        h.rawQuery("PRAGMA temp_store=MEMORY", null).use { }
        h.rawQuery("PRAGMA cache_size=200000", null).use { }
        // Clearing commits before parsing begins, so a later failure leaves empty tables rather
        // than the old catalog.
        h.beginTransaction()
        try {
            h.execSQL("DELETE FROM live")
            h.execSQL("DELETE FROM movies")
            h.execSQL("DELETE FROM series")
            h.execSQL("DELETE FROM episodes")
            h.setTransactionSuccessful()
        } finally {
            h.endTransaction()
        }
        setIndexPercent(10)

        // Each builder holds one pending multi-row INSERT of up to 500 tuples; 1 shl 20 only
        // presizes it.
        var sqlLive      = StringBuilder(1 shl 20)
        var sqlMovie     = StringBuilder(1 shl 20)
        var sqlEp        = StringBuilder(1 shl 20)
        var insLive      = 0
        var insMovie     = 0
        var insEp        = 0
        // A URL line with no #EXTINF before it is skipped, and when two #EXTINF lines appear in a
        // row, only the second is kept.
        var pendingInf: String? = null
        val seriesNames  = HashMap<String, SerieMeta>(20000)

        // ⚡️ PRINCIPAL: flush a cada 500 itens SEMPRE
        fun flushLive() { if (insLive   > 0) { h.execSQL(sqlLive.setLength(sqlLive.length-1).let { sqlLive.toString() }); sqlLive = StringBuilder(1 shl 20); insLive  = 0 } }
        // Each flush trims the trailing comma after the last tuple, runs the statement and starts
        // a fresh buffer. Resetting the count makes the next append write the INSERT header again,
        // and with a count of 0 nothing runs.
        fun flushMovie(){ if (insMovie  > 0) { h.execSQL(sqlMovie.setLength(sqlMovie.length-1).let { sqlMovie.toString() }); sqlMovie= StringBuilder(1 shl 20); insMovie = 0 } }
        fun flushEp()   { if (insEp     > 0) { h.execSQL(sqlEp.setLength(sqlEp.length-1).let { sqlEp.toString() }); sqlEp = StringBuilder(1 shl 20); insEp    = 0 } }

        // Every insert, series included, shares this transaction, and endTransaction without
        // setTransactionSuccessful rolls them all back.
        h.beginTransaction()
        try {
            BufferedReader(FileReader(file)).use { reader ->
                var l = reader.readLine()
                while (l != null) {
                    val tl = l.trim()
                    when {
                        tl.startsWith("#EXTINF") -> pendingInf = tl
                        tl.startsWith("http") || tl.startsWith("rtmp") || tl.startsWith("rtsp") -> {
                            val inf = pendingInf
                            if (inf != null) {
                                indexed++
                                val progress = 10 + ((indexed.toFloat() / total.toFloat()) * 70f).toInt()
                                setIndexPercent(progress)
                                val url = tl
                                // Without tvg-name, the title is the text after the last comma of
                                // the #EXTINF line.
                                val pendingName = extract(rxName, inf) ?: inf.substringAfterLast(",")
                                val logo  = extract(rxLogo, inf) ?: ""
                                // A missing or blank group-title both become "Outros".
                                val pendingCat = extract(rxGroup, inf)?.ifBlank { "Outros" } ?: "Outros"
                                val epgId = extract(rxEpgId, inf) ?: ""
                                val sid = extractXtreamStreamId(url)
                                when (detectType(pendingCat, url)) {
                                    "movie" -> {
                                        if (insMovie == 0) sqlMovie.append("INSERT INTO movies(name,logo,url,category) VALUES")
                                        // esc doubles single quotes so each value stays inside its
                                        // SQL string literal.
                                        sqlMovie.append("('${esc(pendingName)}','${esc(logo)}','${esc(url)}','${esc(pendingCat)}'),")
                                        insMovie++
                                        if (insMovie % 500 == 0) flushMovie()
                                    }
                                    "series" -> {
                                        val serie = cleanSerie(pendingName)
                                        val (s, ep) = extractSE(pendingName)
                                        // The key joins the cleaned name and the category, so one
                                        // name in two categories gives two series rows, and later
                                        // episodes replace the stored logo.
                                        seriesNames[serie + "|" + pendingCat] = SerieMeta(logo, pendingCat)
                                        if (insEp == 0) sqlEp.append("INSERT INTO episodes(serie,season,episode,logo,url,category) VALUES")
                                        // Season and episode are integers written unquoted,
                                        // defaulting to 1 and 1.
                                        sqlEp.append("('${esc(serie)}',${s},${ep},'${esc(logo)}','${esc(url)}','${esc(pendingCat)}'),")
                                        insEp++
                                        if (insEp % 500 == 0) flushEp()
                                    }
                                    "live" -> {
                                        if (insLive == 0) sqlLive.append("INSERT INTO live(name,logo,url,category,epg,stream_id,epg_channel_id) VALUES")
                                        // The same EPG id fills both the epg and epg_channel_id
                                        // columns, and the stream id is at least 0.
                                        sqlLive.append("('${esc(pendingName)}','${esc(logo)}','${esc(url)}','${esc(pendingCat)}','${esc(epgId)}',${sid.coerceAtLeast(0)},'${esc(epgId)}'),")
                                        insLive++
                                        if (insLive % 500 == 0) flushLive()
                                    }
                                }
                                // Cleared so the next URL needs its own #EXTINF line.
                                pendingInf = null
                            }
                        }
                    }
                    l = reader.readLine()
                }
            }
            // Writes the last partial batches of fewer than 500 rows.
            flushLive(); flushMovie(); flushEp()
            setIndexPercent(90)

            var sqlSeries = StringBuilder(1 shl 20)
            var insSeries = 0
            fun flushSeries(){ if (insSeries > 0) { h.execSQL(sqlSeries.setLength(sqlSeries.length-1).let { sqlSeries.toString() }); sqlSeries = StringBuilder(1 shl 20); insSeries = 0 } }
            for ((name, info) in seriesNames) {
                // The key ends with "|" plus the category, so the name is what comes before it.
                val serieName = name.removeSuffix("|" + info.cat)
                val serieCat = info.cat
                // INSERT OR IGNORE skips any row that breaks a constraint on series instead of
                // failing the whole statement.
                if (insSeries == 0) sqlSeries.append("INSERT OR IGNORE INTO series(serie,logo,category) VALUES")
                sqlSeries.append("('${esc(serieName)}','${esc(info.logo)}','${esc(serieCat)}'),")
                insSeries++
                if (insSeries % 500 == 0) flushSeries()
            }
            flushSeries()
            h.setTransactionSuccessful()
        } finally {
            h.endTransaction()
        }

        // Runs after the commit but before the final flags, so cache_pronto turns true only after
        // up to 50 network lookups.
        precacheSeriesPosters()
        prefs.edit()
            .putInt("download_percent", 100)
            .putString("download_phase", "done")
            .putBoolean("cache_pronto", true)
            .putBoolean("download_running", false)
            .apply()
    }

    /**
     * Only single quotes are escaped, by doubling them.
     */
    private fun esc(s: String) = s.replace("'", "''")

    private fun precacheSeriesPosters() {
        try {
            val repo = IPTVRepo(this)
            val db   = IPTVDb.getInstance(this).readableDatabase
            // Rows already marked "__NO_POSTER__" are neither null nor empty, so they are not
            // queried again; LIMIT caps each run at 50 lookups.
            db.rawQuery("SELECT serie FROM series WHERE poster IS NULL OR poster='' LIMIT 50", null)
                .use { c ->
                    while (c.moveToNext()) {
                        val n = c.getString(0) ?: continue
                        try {
                            val q  = URLEncoder.encode(n, "UTF-8")
                            val js = http.newCall(
                                Request.Builder()
                                    .url("https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&query=$q")
                                    .build()
                            ).execute().use { it.body?.string() ?: "" }
                            // A blank body or a missing results array skips the series without
                            // marking it, so it is tried again on the next run.
                            val r = if (js.isBlank()) null else JSONObject(js).optJSONArray("results")
                            if (r == null) continue
                            if (r.length() == 0) { repo.saveSeriesPoster(n, "__NO_POSTER__"); continue }
                            val p = r.getJSONObject(0).optString("poster_path")
                            // Only the first search result is used. The 400 ms sleep happens only
                            // after a poster is saved, which spaces out the next request.
                            if (p.isNotEmpty()) { repo.saveSeriesPoster(n, "https://image.tmdb.org/t/p/w342$p"); Thread.sleep(400) }
                            else repo.saveSeriesPoster(n, "__NO_POSTER__")
                        } catch (_: IOException) {
                            // Network errors leave the poster unset, so the series is tried again next run.
                        } catch (_: Exception) {
                            // Other failures, such as malformed JSON, mark the series so it is not
                            // retried.
                            repo.saveSeriesPoster(n, "__NO_POSTER__")
                        }
                    }
                }
        } catch (_: Exception) {}
    }

    /**
     * The category is checked before the URL: "Filmes" with a .mp4 URL is a movie, the same
     * category with a .ts URL is live, and any category containing "serie" is series.
     */
    private fun detectType(cat: String, url: String): String {
        val c = cat.lowercase(Locale.US)
        if (c.contains("serie") || c.contains("series") || c.contains("série")) return "series"
        val l = url.lowercase(Locale.US)
        if (l.endsWith(".mp4") || l.endsWith(".mkv") || l.endsWith(".avi") || l.endsWith(".m4v")) return "movie"
        return "live"
    }

    /**
     * Tries the query-parameter form and then the /live/ path form, and returns the first positive
     * id: "?stream=77" gives 77, "/live/u/p/4521.ts" gives 4521, and anything else gives 0.
     */
    private fun extractXtreamStreamId(rawUrl: String?): Int {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return 0
        val regexes = listOf(
            Regex("""[?&](?:stream|stream_id)=([0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""/live/[^/]+/[^/]+/([0-9]+)(?:\.[^/?]+)?(?:\?.*)?$""", RegexOption.IGNORE_CASE)
        )
        for (rx in regexes) {
            val m = rx.find(value)
            val id = m?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (id != null && id > 0) return id
        }
        return 0
    }

    private fun extract(p: Pattern, text: String): String? { val m = p.matcher(text); return if (m.find()) m.group(1) else null }
    private fun cleanSerie(n: String): String {
        // For example, "Show S01E02" and "Show EP 3" both become "Show".
        var c = n.replace(rxSE1.toRegex(), "").replace(rxSE2.toRegex(), "")
        c = c.replace(Regex("EP\\s*\\d+", RegexOption.IGNORE_CASE), "")
        return c.trim()
    }
    /**
     * For example, "Show 2x05" gives (2, 5), and a name with no marker gives (1, 1).
     */
    private fun extractSE(n: String): Pair<Int,Int> {
        val m1 = rxSE1.matcher(n); if (m1.find()) return Pair(m1.group(1).toInt(), m1.group(2).toInt())
        val m2 = rxSE2.matcher(n); if (m2.find()) return Pair(m2.group(1).toInt(), m2.group(2).toInt())
        return Pair(1,1)
    }
}
