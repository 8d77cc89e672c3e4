package com.vellenix.plus

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

class SeriesDetailsActivity : LocalizedActivity() {

    // --------------------------------------------------------------------
    // CONFIG
    // --------------------------------------------------------------------
    private lateinit var prefs: SharedPreferences
    private lateinit var prefsIptv: SharedPreferences
    private lateinit var repo: IPTVRepo
    private val handler = Handler(Looper.getMainLooper())

    // --------------------------------------------------------------------
    // UI
    // --------------------------------------------------------------------
    private lateinit var imgSeriePoster: ImageView
    private lateinit var btnFavHeartSerie: ImageButton
    private lateinit var seasonContainer: LinearLayout
    private var lastSelectedSeasonBtn: View? = null

    // --------------------------------------------------------------------
    // ESTADO
    // --------------------------------------------------------------------
    private val seasonsList = arrayListOf<Int>()
    private var didInitialFocus = false

    private var ultimaSeason = -1

    private var serieName = ""
    private var posterRecebido = ""
    private var seriesIdRecebido = "" // ID recebido da lista

    // Opções de Glide para o pôster da série
    private val posterOptions =
        RequestOptions()

    // Cache de episódios
    private var lastEpisodesCache: List<EpisodeItem>? = null

    // --------------------------------------------------------------------
    // KEYS (SharedPreferences)
    // --------------------------------------------------------------------
    private fun keyLastSeasonNum() = "series_last_seasonnum_${serieKey()}"

    private fun keyLastUrlPerSeason(seasonNum: Int) = "series_last_url_${serieKey()}_s$seasonNum"

    /**
     * Writes under keyLastSeason(). keyLastSeasonNum() is a separate key, and it is read first
     * when choosing the season.
     */
    private fun salvarUltimaSeasonCache(seasonNum: Int) {
        prefs.edit().putInt(keyLastSeason(), seasonNum).apply()
    }

    private fun carregarUltimaSeasonCache(): Int =
        safePrefInt(keyLastSeason(), -1)

    // --------------------------------------------------------------------
    // NORMALIZAÇÃO
    // --------------------------------------------------------------------
    private fun limparNomeSerie(nome: String): String {
        val lower = nome.lowercase(java.util.Locale.ROOT)
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val semAcento = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        // Parenthesised years go before bare four-digit runs, so "(2019)" leaves no empty "()"
        // behind. Any four-digit run is removed. "Éramos Seis (2019) [HD]" becomes "eramos seis".
        return semAcento
            .replace(Regex("\\(\\d{4}\\)"), "")
            .replace(Regex("\\d{4}"), "")
            .replace(Regex("\\[[^]]*]"), "")
            .replace(Regex("\\([^)]*\\)"), "")
            .replace(Regex("\\b(l|dublado|legendado|hd|fhd|uhd|4k)\\b"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Unlike limparNomeSerie, hyphens and digits are kept. "Dark (DE) [4K]" becomes "dark".
     */
    private fun normalizeSerieNameLocal(s: String): String {
        return s.trim()
            .replace(Regex("\\[.*?]"), " ")
            .replace(Regex("\\(.*?\\)"), " ")
            .let { text -> Normalizer.normalize(text, Normalizer.Form.NFD) }
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(java.util.Locale.ROOT)
            .replace(Regex("[^a-z0-9\\- ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * A blank bot_session_key falls back to session_key. If both are blank, the result is "".
     */
    private fun getSessionKey(): String {
        val tmp = prefsIptv.getString("bot_session_key", "")?.trim().orEmpty()
        if (tmp.isNotBlank()) return tmp
        return prefsIptv.getString("session_key", "")?.trim().orEmpty()
    }

    /**
     * Returns null on a non-2xx status, a missing body, invalid JSON or any I/O error. use()
     * closes the response on every path.
     */
    private fun httpGetJsonObject(url: String): JSONObject? {
        return try {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "IPTV/AndroidTV")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            getApiClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                JSONObject(body.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the main looper. It sleeps 120 ms after
     * every failed attempt, the last one included. With tries <= 0, no request is made.
     */
    private fun httpGetWithRetry(url: String, tries: Int = 2): JSONObject? {
        repeat(tries) {
            try {
                try {
                    httpGetJsonObject(url)?.let { return it }
                } catch (_: Exception) {
                }
                Thread.sleep(120)
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun httpGetText(url: String): String? {
        return try {
            val req = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "IPTV/AndroidTV")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            getApiClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                // 4_194_304 is 4 MiB. OkHttp reports -1 when the length is unknown, so chunked
                // bodies are not limited here.
                if (body.contentLength() > 4_194_304) return null
                body.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    // --------------------------------------------------------------------
    // EPISÓDIOS - APENAS XTREAM API DA SÉRIE ESPECÍFICA
    // --------------------------------------------------------------------
    private fun fetchEpisodesFromXtreamSelectedSerie(): List<EpisodeItem> {
        return try {
            val host0 = prefsIptv.getString("host", "")?.trim().orEmpty().trimEnd('/')
            val user = prefsIptv.getString("user", "")?.trim().orEmpty()
            val pass = prefsIptv.getString("pass", "")?.trim().orEmpty()

            // Without host, user and pass, no stream URL can be built.
            if (host0.isBlank() || user.isBlank() || pass.isBlank()) {
                return emptyList()
            }

            val sid = if (seriesIdRecebido.isNotBlank()) {
                seriesIdRecebido
            } else {
                repo.getSeriesIdLocal(serieName)
            }

            if (sid.isNullOrBlank()) {
                return emptyList()
            }
            
            // Buscar episodes diretamente do Xtream API
            val json = obterSeriesInfoXtreamTexto() ?: return emptyList()
            
            val obj = JSONObject(json)
            
            // Pegar info da série (rating, cover, etc)
            try {
                val info = obj.optJSONObject("info")
                if (info != null) {
                    // A missing or non-numeric rating parses to 0, and then no stars are drawn.
                    val rating = (info.optString("rating", "0")).toFloatOrNull() ?: 0f
                    if (rating > 0) {
                        // This runs on a background thread, so UI updates are posted to the main
                        // looper.
                        handler.post { updateSeriesPosterStars(rating.toDouble()) }
                    }
                    
                    val cover = info.optString("cover", "")
                    if (cover.isNotBlank()) {
                        handler.post {
                            Glide.with(this)
                                .load(cover)
                                .apply(posterOptions)
                                .override(dp(600), dp(900))
                                .into(imgSeriePoster)
                        }
                    }
                }
            } catch (_: Exception) {}
            
            val episodesObj = obj.optJSONObject("episodes") ?: return emptyList()
            
            val out = ArrayList<EpisodeItem>(512)
            val seasonKeys = episodesObj.keys()
            
            while (seasonKeys.hasNext()) {
                val seasonKey = seasonKeys.next()
                val episodeArray = episodesObj.optJSONArray(seasonKey) ?: continue
                
                for (i in 0 until episodeArray.length()) {
                    val epObj = episodeArray.optJSONObject(i) ?: continue
                    
                    val streamId = epObj.optString("id", "")
                    val episodeNumStr = epObj.optString("episode_num", "")
                    // Prefers the episode's own "season" field and falls back to the JSON key. 0
                    // means unknown, and the filter below drops it.
                    val season = epObj.optString("season", seasonKey).toIntOrNull()
                        ?: seasonKey.toIntOrNull()
                        ?: 0
                    val episode = episodeNumStr.toIntOrNull() ?: 0
                    
                    // Entries without an id, or with a season or episode number below 1, are
                    // skipped.
                    if (streamId.isNotBlank() && episodeNumStr.isNotBlank() && season > 0 && episode > 0) {
                        val ext = epObj.optString("container_extension", "mp4")
                        val streamUrl = XtreamUrlBuilder.stream(host0, user, pass, "series", streamId, ext)
                        
                        out.add(EpisodeItem(season, episode, streamUrl, posterRecebido))
                    }
                }
            }
            
            // JSONObject key order is not guaranteed, so the episodes are sorted by season, then
            // episode.
            out.sortedWith(
                compareBy<EpisodeItem>({ it.season }, { it.episode })
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun resolveEpisodesPreferLocalThenApi(): List<EpisodeItem> {
        return fetchEpisodesFromXtreamSelectedSerie()
    }

    // --------------------------------------------------------------------
    // SEASONS LOAD
    // --------------------------------------------------------------------
    private fun carregarSeasons() {
        // The network work stays off the main thread. lastEpisodesCache is written from this
        // worker thread.
        thread {
            val list = resolveEpisodesPreferLocalThenApi()
            lastEpisodesCache = list

            handler.post { updateSeriesInfoChips(list.size) }

            // Distinct seasons in ascending order: episodes from seasons 2, 1, 2, 3 give 1, 2, 3.
            val seasons = list
                .asSequence()
                .map { it.season }
                .filter { it > 0 }
                .toSet()
                .toList()
                .sorted()

            handler.post {
                // The activity may have closed while the request ran.
                if (isFinishing || isDestroyed) return@post

                // Clearing first keeps a reload from duplicating the buttons.
                seasonsList.clear()
                seasonContainer.removeAllViews()
                seasonsList.addAll(seasons)

                seasonsList.forEach { seasonNum ->
                    val btn = Button(this)
                    // Two-digit padding: 3 becomes "T03", and 12 stays "T12".
                    btn.text = "T" + seasonNum.toString().padStart(2, '0')

                    btn.background = getDrawable(R.drawable.season_selector)
                    btn.tag = "accentFocus"
                    btn.isAllCaps = false
                    btn.setTextColor(Color.WHITE)
                    btn.setPadding(dp(16), dp(5), dp(16), dp(5))
                    btn.textSize = 13f

                    val params = LinearLayout.LayoutParams(
                        dp(82),
                        dp(42)
                    )

                    params.marginEnd = dp(12)
                    btn.layoutParams = params

                    btn.isFocusable = true
                    // Keeps a touch tap firing the click directly instead of only taking focus.
                    btn.isFocusableInTouchMode = false

                    btn.setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            lastSelectedSeasonBtn = view
                        }
                        // The last chosen season stays highlighted after focus leaves it.
                        view.isSelected = hasFocus || (seasonNum == ultimaSeason)
                    }

                    btn.setOnClickListener {
                        lastSelectedSeasonBtn = btn
                        selecionarSeasonUI(seasonNum, focusEpisodes = true)
                    }

                    btn.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            lastSelectedSeasonBtn = btn
                            selecionarSeasonUI(seasonNum, focusEpisodes = true)
                            return@setOnKeyListener true
                        }
                        false
                    }

                    seasonContainer.addView(btn)
                    AppAccentManager.applyToView(btn)
                }

                // Pick the season to open: first the per-series saved number, then the cached last
                // season, then the lowest season. Each candidate counts only if it is positive and
                // present in this list.
                var seasonToSelect = safePrefInt(keyLastSeasonNum(), -1)

                if (seasonToSelect <= 0 || !seasonsList.contains(seasonToSelect)) {
                    seasonToSelect = carregarUltimaSeasonCache()
                }
                // With no seasons at all, this yields -1, so focus goes to the favorite button
                // below.
                if (seasonToSelect <= 0 || !seasonsList.contains(seasonToSelect)) {
                    seasonToSelect = seasonsList.firstOrNull() ?: -1
                }

                if (seasonToSelect > 0) {
                    selecionarSeasonUI(seasonToSelect, focusEpisodes = true)
                    // Set on both branches, so the initial focus happens once per load.
                    didInitialFocus = true
                } else {
                    btnFavHeartSerie.requestFocus()
                    didInitialFocus = true
                }
            }
        }
    }
}
