/*
 * Shows one series' detail screen. It fills the header from a TMDB search and from the
 * get_series_info response of the IPTV panel, builds one button per season and one card per
 * episode, and opens play, download, cast or share actions for an episode. Loading runs on plain
 * background threads, and the UI changes they make go through postUi or postUiDelayed, which drop
 * work once the activity is finishing or destroyed. The episode list fetched in carregarSeasons is
 * kept in lastEpisodesCache and read by season selection, playback and status refreshes. Watch
 * progress, the last season and the last episode live in the "series_cache" preferences, keyed by
 * a hash of the series name or by the final stream URL.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import com.vellenix.plus.R

import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.Normalizer
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.concurrent.thread
import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

/**
 * Expects the launching intent to carry the series name in "serie" or "name", and optionally
 * "poster" or "logo", "category" and "series_id". Guest users are sent to the premium lock in
 * onCreate before any view is bound, so later lifecycle methods check uiReady or isInitialized
 * before touching views.
 */
class SeriesDetailsActivity : Activity() {

    /**
     * Set first in onDestroy so that blocks already waiting in the handler queue see it and skip
     * their work.
     */
    @Volatile private var destroyed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes true in onCreate only after every view is bound and the guest check has passed;
     * until then postUi drops blocks and onResume returns early.
     */
    private var uiReady = false

    /**
     * Runs block on the main thread unless the activity is gone or not ready at the moment the
     * block is dequeued. Exceptions from block are swallowed by runCatching, so a failing UI
     * update ends silently instead of crashing.
     */
    private fun postUi(block: () -> Unit) {
        handler.post {
            if (destroyed || !uiReady || isFinishing || isDestroyed) return@post
            runCatching { block() }
        }
    }

    /**
     * Uses the same guards as postUi, but checks them when the delay expires rather than when the
     * block is scheduled; onDestroy removes pending callbacks, so a delayed block cannot run after
     * the activity is destroyed.
     */
    private fun postUiDelayed(delayMs: Long, block: () -> Unit) {
        handler.postDelayed({
            if (destroyed || !uiReady || isFinishing || isDestroyed) return@postDelayed
            runCatching { block() }
        }, delayMs)
    }

    /**
     * One-shot guard for tryInitialFocusContinuar within this activity instance.
     */
    private var didInitialFocus = false

    /**
     * Read from RemoteGeneralConfig on every access, so a changed key is picked up by the next
     * TMDB request.
     */
    private val TMDB_KEY
        get() = RemoteGeneralConfig.tmdbApiKey(this)

    lateinit var prefs: SharedPreferences
    private lateinit var prefsIptv: SharedPreferences
    private lateinit var repo: IPTVRepo

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgLogo: ImageView
    private lateinit var imgSeriePoster: ImageView

    private lateinit var txtSerieTitle: TextView
    lateinit var txtSerieOverview: TextView
    var txtReadMore: TextView? = null
    lateinit var ratingBar: RatingBar
    private lateinit var txtAudio: TextView
    private lateinit var loadingMeta: ProgressBar

    private lateinit var btnFavHeartSerie: ImageButton
    private var btnPlaySerie: Button? = null

    var txtRatingValue: TextView? = null
    var txtYear: TextView? = null
    var txtCategory: TextView? = null
    var txtMetaDot1: TextView? = null
    var txtMetaDot2: TextView? = null

    lateinit var seasonContainer: LinearLayout
    private lateinit var episodesContainer: LinearLayout
    private lateinit var seasonScroll: HorizontalScrollView
    private lateinit var episodesScroll: ScrollView

    /**
     * Season currently shown in the episode list, or -1 before any selection; selecionarSeasonUI
     * compares it with the requested season to decide whether to force the loading overlay.
     */
    private var ultimaSeason = -1

    private var serieName: String = ""
    private var posterRecebido: String = ""
    var categoryRecebida: String = ""
    private var seriesIdRecebido: String = ""

    private var tmdbSerieBackdrop: String = ""
    /**
     * First backdrop URL or path accepted by carregarBackdropUnico; once it is set, later backdrop
     * sources are ignored, and abrirPlayer hands it to the player.
     */
    private var currentBackdropUrl: String = ""

    /**
     * Main-thread flag that is true from the moment an episode build is scheduled until its posted
     * block finishes, so overlapping season requests do not fill the same container twice.
     */
    private var buildingEpisodes = false

    /**
     * http serves TMDB and poster downloads, while apiClient serves the IPTV panel requests made
     * through httpGetJsonObject and httpGetText.
     */
    private val http: OkHttpClient = AppHttp.client
    private val apiClient: OkHttpClient by lazy { MobileApiClient.client }

    /**
     * Read lazily from the IPTV preferences, so it must not be touched before onCreate assigns
     * prefsIptv; after the first read the value is fixed for the activity's life.
     */
    private val serverBase: String by lazy {
        (prefsIptv.getString("server_base", BaseUrl.BASE) ?: BaseUrl.BASE)
            .trim()
            .trimEnd(*charArrayOf())
    }

    companion object {
        /**
         * Held in the companion object, so the series list text outlives a single instance of this
         * activity and lasts for the life of the process.
         */
        @Volatile private var seriesListMemory: String? = null
        /**
         * Six hours in milliseconds, 6 × 60 × 60 × 1000 = 21,600,000, applied to the series-list
         * file cache.
         */
        private const val SERIES_CACHE_TTL = 6L * 60L * 60L * 1000L
        /**
         * The same six-hour window, applied to each per-series episode file.
         */
        private const val EP_CACHE_TTL = 6L * 60L * 60L * 1000L
    }

    /**
     * Season numbers in ascending order, matching the order of the buttons in seasonContainer.
     */
    val seasonsList = ArrayList<Int>()

    /**
     * RoundedCorners takes pixels, so this 22 is not scaled by density the way the dp() values
     * used for views are.
     */
    private val posterOptions = RequestOptions()
        .transform(RoundedCorners(22))
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(false)
        .dontAnimate()
        .disallowHardwareConfig()

    private val backdropOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(false)
        .dontAnimate()
        .disallowHardwareConfig()

    private val epCoverOptions = RequestOptions()
        .transform(RoundedCorners(18))
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(false)
        .dontAnimate()
        .disallowHardwareConfig()

    private fun cleanUrl(u: String): String = u.trim().substringBefore("?")

    /**
     * First-wins loader: a blank URL, a repeat of the current URL, or any call after a backdrop
     * has already been accepted returns without loading. Because the TMDB lookup and the
     * series-info response both call it from posted blocks, whichever block runs first decides the
     * backdrop.
     */
    private fun carregarBackdropUnico(url: String) {
        val u = url.trim()
        if (u.isBlank()) return
        if (currentBackdropUrl == u) return
        if (currentBackdropUrl.isNotBlank()) return
        currentBackdropUrl = u
        try {
            // Requests a bitmap sized to the screen width and to the backdrop layer height set by
            // ajustarBackdropTopo, falling back to 430dp when the layer or its params are missing.
            Glide.with(this)
                .load(u)
                .apply(backdropOptions)
                .override(
                    resources.displayMetrics.widthPixels,
                    findViewById<View>(R.id.mobile_backdropLayer)?.layoutParams?.height ?: dp(430)
                )
                .into(imgBackdrop)
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the hero image cached for this name, or else the most recent one, and only when its
     * first element is a path to a file that still exists; any repository failure is ignored and
     * leaves the backdrop untouched.
     */
    private fun carregarBackdropCacheLocal() {
        try {
            val cached = repo.getHeroCacheLike(serieName) ?: repo.getLatestHeroCache()
            val first = cached?.first
            if (first != null && first.isNotBlank()) {
                val f = File(first)
                if (f.exists()) carregarBackdropUnico(f.absolutePath)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Shows the bundled background drawable only while no real backdrop has been accepted; it does
     * not set currentBackdropUrl, so a later carregarBackdropUnico call still replaces it.
     */
    private fun carregarBackdropLocalRapido() {
        try {
            if (currentBackdropUrl.isNotBlank()) return
            Glide.with(this)
                .load(R.drawable.fundo)
                .apply(backdropOptions)
                .into(imgBackdrop)
        } catch (_: Exception) {
        }
    }

    /**
     * Glide reports load failures asynchronously instead of throwing, so the TMDB fallback here
     * runs only when starting the request itself throws, for example when Glide.with rejects a
     * destroyed activity.
     */
    private fun carregarCapaSerie(posterUrl: String) {
        try {
            Glide.with(this)
                .load(posterUrl)
                .apply(posterOptions)
                .into(imgSeriePoster)
        } catch (_: Exception) {
            buscarPosterFallbackTMDB()
        }
    }

    /**
     * Searches TMDB by the cleaned series name on a background thread and loads the first result's
     * poster at w780. HTTP failures and empty results are reported in the overview text, while
     * exceptions are dropped with no UI change.
     */
    private fun buscarPosterFallbackTMDB() {
        thread {
            try {
                val q = URLEncoder.encode(limparNomeSerie(serieName), "UTF-8")
                val url = "https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&language=pt-BR&query=$q"
                val resp = http.newCall(Request.Builder().url(url).build()).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    postUi {
                        loadingMeta.isVisible = false
                        txtSerieOverview.text = "Não foi possível carregar dados da série."
                    }
                    return@thread
                }
                val json = JSONObject(resp.body?.string().orEmpty())
                val arr = json.optJSONArray("results")
                if (arr == null || arr.length() == 0) {
                    postUi {
                        loadingMeta.isVisible = false
                        txtSerieOverview.text = "Nenhum resultado encontrado para esta série."
                    }
                    return@thread
                }
                // Only the first search result is used, so a query that matches several shows
                // takes whichever one TMDB ranks first.
                val posterPath = arr.getJSONObject(0).optString("poster_path")
                postUi {
                    loadingMeta.isVisible = false
                    if (posterPath.isNotBlank()) {
                        // poster_path is appended directly after the size segment of the image
                        // base URL.
                        val posterUrl = "https://image.tmdb.org/t/p/w780$posterPath"
                        carregarCapaSerie(posterUrl)
                    } else {
                        txtSerieOverview.text = "Sem capa encontrada."
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Must be called on the main thread, because it shows loadingMeta before the background search
     * starts. The first TMDB result fills the overview, rating, year, audio language and backdrop,
     * and any exception only hides the indicator.
     */
    private fun buscarTMDBDetalhesEBackdrop(nomeOriginal: String) {
        loadingMeta.isVisible = true

        thread {
            try {
                val q = URLEncoder.encode(limparNomeSerie(nomeOriginal), "UTF-8")
                val url = "https://api.themoviedb.org/3/search/tv?api_key=$TMDB_KEY&language=pt-BR&query=$q"
                val resp = http.newCall(Request.Builder().url(url).build()).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    postUi {
                        loadingMeta.isVisible = false
                        txtSerieOverview.text = "Não foi possível carregar dados."
                    }
                    return@thread
                }

                val json = JSONObject(resp.body?.string().orEmpty())
                val arr = json.optJSONArray("results")
                if (arr == null || arr.length() == 0) {
                    postUi {
                        loadingMeta.isVisible = false
                        txtSerieOverview.text = "Nenhum resultado no TMDB."
                    }
                    return@thread
                }

                val obj = arr.getJSONObject(0)
                val overview = obj.optString("overview", "")
                val backdropPath = obj.optString("backdrop_path", "")
                val voteAvg = obj.optDouble("vote_average", 0.0)
                val originalLanguage = obj.optString("original_language", "")
                val firstAirDate = obj.optString("first_air_date", "")

                postUi {
                    loadingMeta.isVisible = false
                    if (overview.isNotBlank()) {
                        txtSerieOverview.text = overview
                        // The "read more" link appears only for overviews longer than 180
                        // characters, which suits the one- or two-line limit set in
                        // ajustarPaineisPremium.
                        txtReadMore?.isVisible = overview.length > 180
                    }

                    // vote_average is on a 0–10 scale and the bar has 5 stars, so 7.8 shows as the
                    // text "7.8" and as 3.9 stars; coerceIn keeps out-of-range values inside the
                    // bar.
                    txtRatingValue?.text = String.format(Locale.US, "%.1f", voteAvg)
                    ratingBar.rating = ((voteAvg / 2.0).toFloat()).coerceIn(0f, 5f)

                    if (firstAirDate.isNotBlank()) {
                        // take(4) keeps the year of a "YYYY-MM-DD" date, e.g. "2019-04-14" gives
                        // "2019".
                        txtYear?.text = firstAirDate.take(4)
                    }

                    val lang = originalLanguage.uppercase(Locale.ROOT)
                    // Portuguese codes collapse to "PT/BR"; any other code is shown uppercased,
                    // e.g. "en" becomes "EN", and a missing code leaves the label empty.
                    txtAudio.text = if (lang == "PT" || lang == "BR") "PT/BR" else lang

                    if (backdropPath.isNotBlank()) {
                        tmdbSerieBackdrop = "https://image.tmdb.org/t/p/w1280$backdropPath"
                        carregarBackdropUnico(tmdbSerieBackdrop)
                    }
                }
            } catch (_: Exception) {
                postUi {
                    loadingMeta.isVisible = false
                }
            }
        }
    }

    /**
     * A repository failure counts as not favorite, so the outline heart is shown instead of an
     * error. The filled heart is tinted with the current accent color and the outline heart with
     * white.
     */
    private fun atualizarBotaoFavoritoSerie() {
        val fav = try { repo.isFavorite("series", serieFavKey()) } catch (_: Exception) { false }
        if (fav) {
            btnFavHeartSerie.setImageResource(R.drawable.mobile_ic_heart_filled)
            btnFavHeartSerie.setColorFilter(AppAccentManager.getAccentColor(this))
        } else {
            btnFavHeartSerie.setImageResource(R.drawable.mobile_ic_heart_outline)
            btnFavHeartSerie.setColorFilter(Color.WHITE)
        }
    }

    /**
     * Trimmed, lowercased name; the toggle in onCreate passes the same value, so lookup and toggle
     * agree, e.g. " Lost " and "LOST" share one favorite.
     */
    private fun serieFavKey(): String {
        return serieName.trim().lowercase(Locale.ROOT)
    }

    /**
     * Builds the suffix for all per-series preference keys: accents are removed through NFD
     * decomposition, the text is lowercased, and its String.hashCode is printed in decimal, which
     * may be negative. Names that differ only in accents or case share their keys, e.g. "Élite"
     * and "elite".
     */
    private fun serieKey(): String {
        val base = serieName.trim()
        val normalized = Normalizer.normalize(base, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase(Locale.ROOT)
        return normalized.hashCode().toString()
    }

    private fun keyLastSeason(): String = "series_last_season_" + serieKey()

    private fun keyLastUrl(): String = "series_last_url_" + serieKey()

    fun keyLastSeasonNum(): String = "series_last_seasonnum_" + serieKey()

    private fun keyLastEpisodeNum(): String = "series_last_episodenum_" + serieKey()

    private fun keyLastIndex(): String = "series_last_index_" + serieKey()

    /**
     * Per-season variant of keyLastUrl, with the season number appended after the series hash.
     */
    private fun keyLastUrlPerSeason(season: Int): String = "series_last_url_" + serieKey() + "" + season

    private fun keyLastIndexPerSeason(season: Int): String = "series_last_index_" + serieKey() + "" + season

    private fun salvarUltimaSeasonCache(season: Int) {
        prefs.edit().putInt(keyLastSeason(), season).apply()
    }

    /**
     * Returns -1 when nothing has been saved for this series, which callers treat as having no
     * saved season.
     */
    fun carregarUltimaSeasonCache(): Int {
        return prefs.getInt(keyLastSeason(), -1)
    }

    /**
     * Writes the series-wide last-episode entries and the per-season URL and index in one apply(),
     * so resolveFocusIndexBest can find a last episode in any season, not only the most recent
     * one.
     */
    private fun salvarUltimoEpisodioSelecionado(season: Int, episode: Int, url: String, index: Int) {
        prefs.edit()
            .putString(keyLastUrl(), url)
            .putInt(keyLastSeasonNum(), season)
            .putInt(keyLastEpisodeNum(), episode)
            .putInt(keyLastIndex(), index)
            .putString(keyLastUrlPerSeason(season), url)
            .putInt(keyLastIndexPerSeason(season), index)
            .apply()
    }

    /**
     * Cleans a name for display and for TMDB queries: it trims, strips combining accents after NFD
     * decomposition, and collapses runs of whitespace into single spaces.
     */
    private fun limparNomeSerie(nome: String): String {
        var t = nome.trim()
        t = t.replace("".toRegex(), "")
        t = t.replace("".toRegex(), "")
        t = t.replace("".toRegex(), "")
        t = Normalizer.normalize(t.replace("".toRegex(), ""), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        t = t.replace("\\s+".toRegex(), " ")
        return t.trim()
    }

    /**
     * Matching form used by findSeriesIdLocal: accents are removed, the text is lowercased, and
     * every run of characters outside a–z and 0–9 becomes one space, e.g. "Café: O Filme!" becomes
     * "cafe o filme".
     */
    private fun normalizeSerieNameLocal(s: String): String {
        val t0 = s.trim()
        val t1 = Normalizer.normalize(t0, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return t1.lowercase(Locale.ROOT).replace("[^a-z0-9]+".toRegex(), " ").replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Prefers the stored bot session key and falls back to the plain session key; both are
     * trimmed, and a missing entry yields an empty string.
     */
    private fun getSessionKey(): String {
        val storeKey = prefsIptv.getString("bot_session_key", "")?.trim().orEmpty()
        if (storeKey.isNotBlank()) return storeKey
        return prefsIptv.getString("session_key", "")?.trim().orEmpty()
    }

    /**
     * Returns null on any failure: the call throwing, a non-2xx status, a missing body, or a body
     * that is not a JSON object. The return inside use is a non-local return from this function,
     * and use still closes the response on that path.
     */
    private fun httpGetJsonObject(url: String): JSONObject? {
        val resp = try {
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            apiClient.newCall(request).execute()
        } catch (_: Exception) {
            return null
        }

        return try {
            resp.use { r ->
                if (!r.isSuccessful) return null
                val body = r.body ?: return null
                JSONObject(body.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Makes up to tries attempts and sleeps 120 ms after each failed one, the last included, so
     * two failures cost about 240 ms on top of the request time; a tries value of zero or less
     * returns null without making a request.
     */
    private fun httpGetWithRetry(url: String, tries: Int = 2): JSONObject? {
        repeat(tries) {
            try {
                val j = httpGetJsonObject(url)
                if (j != null) return j
            } catch (_: Exception) {}
            try { Thread.sleep(120) } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Follows the same request and failure rules as httpGetJsonObject, but returns the raw body
     * text without parsing it, so the caller can cache it unchanged.
     */
    private fun httpGetText(url: String): String? {
        val resp = try {
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "")
                .header("Accept", "application/json")
                .header("Connection", "Keep-Alive")
                .build()
            apiClient.newCall(request).execute()
        } catch (_: Exception) {
            return null
        }

        return try {
            resp.use { r ->
                if (!r.isSuccessful) return null
                r.body?.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Blocking call, run from the carregarSeasons background thread. It needs host, user and
     * password in the IPTV preferences and a series id from the intent or the repository; without
     * them, or on any exception, it returns an empty list. The get_series_info text comes from the
     * six-hour file cache when that is fresh, otherwise from the network, and a non-blank fresh
     * response is cached.
     */
    private fun fetchEpisodesFromXtreamSelectedSerie(): List<EpisodeItem> {
        return try {
            val host = prefsIptv.getString("host", "")?.trim()?.trimEnd(*charArrayOf()).orEmpty()
            val user = prefsIptv.getString("user", "")?.trim().orEmpty()
            val pass = prefsIptv.getString("pass", "")?.trim().orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            val seriesId = seriesIdRecebido.takeIf { it.isNotBlank() } ?: repo.getSeriesIdLocal(serieName)
            if (seriesId.isBlank()) return emptyList()

            val raw = readEpisodesCache(seriesId)?.takeIf { it.isNotBlank() } ?: run {
                val url = BaseUrl.playerApiUrl(
                    host, user, pass, "get_series_info",
                    mapOf("series_id" to seriesId)
                )
                // A failed request returns an empty list from the whole function, not just from
                // run, because run is inline.
                val fresh = httpGetText(url) ?: return emptyList()
                if (fresh.isNotBlank()) saveEpisodesCache(seriesId, fresh)
                fresh
            }

            val root = JSONObject(raw)

            try {
                val info = root.optJSONObject("info")
                if (info != null) {
                    val rating = info.optString("rating", "0").toFloatOrNull() ?: 0f
                    // Falls back to "overview" when "plot" is absent, and to the lowercase
                    // spelling of the release-date key.
                    val plot = info.optString("plot", info.optString("overview", ""))
                    val genre = info.optString("genre", "")
                    val date = info.optString("releaseDate", info.optString("releasedate", ""))

                    // The UI is updated as soon as any one field is present, and in that case the
                    // overview is replaced even when plot is blank. The provider rating is shown
                    // as given and halved for the stars, e.g. "8.4" gives 4.2 stars, and whichever
                    // of this block and the TMDB block runs last sets the shared text.
                    if (rating > 0f || plot.isNotBlank() || genre.isNotBlank() || date.isNotBlank()) {
                        postUi {
                            txtSerieOverview.text = plot
                            txtSerieOverview.isVisible = true
                            txtReadMore?.isVisible = plot.length > 180
                            ratingBar.rating = (rating / 2f).coerceIn(0f, 5f)
                            txtRatingValue?.text = String.format(Locale.US, "%.1f", rating)
                            if (date.isNotBlank()) txtYear?.text = date.take(4)

                            txtCategory?.text = genre
                            val showD1 = date.isNotBlank()
                            txtMetaDot1?.isVisible = showD1
                            val showD2 = genre.isNotBlank()
                            txtMetaDot2?.isVisible = showD2
                        }
                    }

                    // backdrop_path is read as an array, and only its first entry is offered to
                    // carregarBackdropUnico, where it loses to any backdrop already accepted.
                    val bd = info.optJSONArray("backdrop_path")
                    if (bd != null && bd.length() > 0) {
                        val bg = bd.optString(0)
                        if (bg.isNotBlank()) postUi { carregarBackdropUnico(bg) }
                    }

                    val cover = info.optString("cover", "")
                    if (cover.isNotBlank()) {
                        // The provider cover replaces whatever poster is showing, including the
                        // one from the intent, because no first-wins check applies here.
                        postUi { Glide.with(this).load(cover).apply(posterOptions).into(imgSeriePoster) }
                    }
                }
            } catch (_: Exception) {
            }

            // Each key of "episodes" names a season and maps to an array of episode objects; when
            // the object is missing the result is empty even though the info block above may
            // already have updated the UI.
            val episodesObj = root.optJSONObject("episodes") ?: return emptyList()
            val items = ArrayList<EpisodeItem>(512)
            val it = episodesObj.keys()
            while (it.hasNext()) {
                val sKey = it.next()
                val arr = episodesObj.optJSONArray(sKey) ?: continue
                for (i in 0 until arr.length()) {
                    val ep = arr.optJSONObject(i) ?: continue
                    val epId = ep.optString("id", "")
                    val epNum = ep.optString("episode_num", "")
                    // The episode's own "season" field wins over the key. Entries without an id or
                    // episode_num, or whose season or episode does not parse to a positive number,
                    // are skipped, e.g. season "0" or episode "1a".
                    val season = ep.optString("season", sKey)
                    if (epId.isBlank() || epNum.isBlank()) continue
                    val s = season.toIntOrNull() ?: sKey.toIntOrNull() ?: 0
                    val e = epNum.toIntOrNull() ?: 0
                    if (s <= 0 || e <= 0) continue
                    val ext = ep.optString("container_extension", "")
                    // Builds the stream URL from the stored host, the credentials, the id and the
                    // extension, e.g. id "5012" with extension "mkv" gives
                    // host/series/user/pass/5012.mkv; the intent poster is passed along with each
                    // item.
                    val url = "$host/series/$user/$pass/$epId.$ext"
                    items.add(EpisodeItem(s, e, url, posterRecebido))
                }
            }
            // Sorted by season and then by episode, so consumers can rely on the list order.
            items.sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the provider list unchanged, or an empty list when it is empty.
     */
    private fun resolveEpisodesPreferLocalThenApi(): List<EpisodeItem> {
        val remote = fetchEpisodesFromXtreamSelectedSerie()
        if (remote.isNotEmpty()) return remote
        return emptyList()
    }

    /**
     * Keeps the RGB channels and replaces alpha after clamping it to 0..255, e.g. alpha 28 is
     * about 11% opacity.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * radiusDp and strokeDp go through dp(), and a strokeDp of 0 gives a zero-width stroke.
     */
    private fun roundedRect(fill: Int, stroke: Int, radiusDp: Int, strokeDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(fill)
            setStroke(dp(strokeDp), stroke)
        }
    }

    /**
     * StateListDrawable uses the first state set that matches, so selected wins over pressed and
     * pressed wins over focused, with the empty set last as the faint-border default. Each call
     * builds a new drawable that uses the accent color current at that moment.
     */
    fun createSeasonSelectorDrawable(): StateListDrawable {
        val accent = AppAccentManager.getAccentColor(this)
        val border = AppAccentManager.getBorderColor(this)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), roundedRect(withAlpha(accent, 28), accent, 14, 2))
            addState(intArrayOf(android.R.attr.state_pressed), roundedRect(withAlpha(accent, 42), accent, 14, 2))
            addState(intArrayOf(android.R.attr.state_focused), roundedRect(withAlpha(accent, 34), accent, 14, 2))
            addState(intArrayOf(), roundedRect(Color.TRANSPARENT, withAlpha(border, 150), 14, 1))
        }
    }

    private fun createEpisodeCardDrawable(): GradientDrawable {
        return roundedRect(Color.parseColor("#1C1C22"), Color.parseColor("#33FFFFFF"), 16, 1)
    }

    private fun createEpisodeCoverDrawable(): GradientDrawable {
        return roundedRect(Color.parseColor("#101014"), Color.parseColor("#33FFFFFF"), 16, 1)
    }

    /**
     * background and progress are the layer ids a horizontal ProgressBar looks for; the accent
     * foreground is wrapped in a ClipDrawable, which reveals it from the start edge according to
     * the progress level.
     */
    private fun createEpisodeProgressDrawable(): LayerDrawable {
        val bg = roundedRect(Color.parseColor("#33FFFFFF"), Color.TRANSPARENT, 50, 0)
        val fg = roundedRect(AppAccentManager.getAccentColor(this), Color.TRANSPARENT, 50, 0)
        val clip = ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf<Drawable>(bg, clip)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    private fun createPillDrawable(color: Int): GradientDrawable {
        return roundedRect(color, Color.TRANSPARENT, 50, 0)
    }

    /**
     * An episode counts as done if its done flag is set under its final URL, if the repository
     * marks it watched, or if the saved position reaches 97% of the saved duration in integer
     * math, e.g. a 3,000,000 ms duration needs a position of at least 2,910,000.
     */
    private fun isEpisodeDoneByProgress(ep: EpisodeItem): Boolean {
        val u = montarUrlFinal(ep.url)
        if (prefs.getBoolean("series_done_$u", false)) return true
        if (isEpisodeWatched(ep)) return true
        val pos = prefs.getLong("series_pos_$u", 0L)
        val dur = prefs.getLong("series_dur_$u", 0L)
        return dur > 0L && pos >= (dur * 97L / 100L)
    }

    /**
     * Each bind sets a new progress drawable on the bar and hides the bar at 0 percent. The status
     * pill reads "ASSISTIDO" for done episodes, "CONTINUAR n%" for 1–96 percent, and is hidden
     * otherwise.
     */
    private fun bindEpisodeProgressViews(
        ep: EpisodeItem,
        title: TextView?,
        txtStatus: TextView?,
        progress: ProgressBar?
    ) {
        val isDone = isEpisodeDoneByProgress(ep)
        val percent = if (isDone) 100 else getEpisodePercent(ep)

        progress?.apply {
            progressDrawable = createEpisodeProgressDrawable()
            setProgress(percent.coerceIn(0, 100))
            isVisible = percent > 0
        }

        when {
            isDone -> {
                txtStatus?.apply {
                    text = "ASSISTIDO"
                    background = createPillDrawable(Color.parseColor("#2E7D32"))
                    isVisible = true
                }
                title?.setTextColor(Color.parseColor("#9E9E9E"))
            }
            // getEpisodePercent truncates, so 96.9% reads as 96 and still shows CONTINUAR; from
            // 97% on, isEpisodeDoneByProgress has already returned true.
            percent in 1..96 -> {
                txtStatus?.apply {
                    text = "CONTINUAR $percent%"
                    background = createPillDrawable(AppAccentManager.getAccentColor(this@SeriesDetailsActivity))
                    isVisible = true
                }
                title?.setTextColor(Color.WHITE)
            }
            else -> {
                txtStatus?.isVisible = false
                title?.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Fetches the full episode list off the main thread and stores it in lastEpisodesCache. On the
     * main thread it then rebuilds one button per distinct positive season in ascending order and
     * selects the saved season if it still exists, otherwise the first one.
     */
    private fun carregarSeasons() {
        thread {
            val all = resolveEpisodesPreferLocalThenApi()
            lastEpisodesCache = all

            // The LinkedHashSet drops duplicates before sorting, e.g. seasons [2, 1, 2, 3] give
            // [1, 2, 3].
            val seasons = all.map { it.season }.filter { it > 0 }.toCollection(LinkedHashSet()).toList().sorted()

            postUi {
                seasonContainer.removeAllViews()
                seasonsList.clear()
                seasonsList.addAll(seasons)

                val padX = dp(18)
                val padY = dp(11)

                seasons.forEach { s ->
                    val btn = Button(this).apply {
                        // The label pads to two digits, as in "TEMPORADA 01", and findSeasonBtn
                        // relies on this text to find the button.
                        text = "TEMPORADA " + s.toString().padStart(2, '0')
                        textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(Color.WHITE)
                        backgroundTintList = null
                        background = createSeasonSelectorDrawable()
                        isFocusable = true
                        isFocusableInTouchMode = false
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        contentDescription = "Selecionar temporada $s"
                        setPadding(padX, padY, padX, padY)
                        minHeight = dp(46)

                        setOnClickListener {
                            selecionarSeasonUI(s, focusEpisodes = true)
                        }

                        // The background is rebuilt on every focus change, and any running
                        // animation is cancelled before the 90 ms scale to 1.05 or back to 1, so
                        // quick focus moves do not pile up animations.
                        setOnFocusChangeListener { v, hasFocus ->
                            v.setBackground(createSeasonSelectorDrawable())
                            v.animate().cancel()
                            if (hasFocus) {
                                v.elevation = dp(10).toFloat()
                                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(90).start()
                                smoothScrollSeasonToChild(v)
                            } else {
                                v.elevation = 0f
                                v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                            }
                        }
                    }

                    seasonContainer.addView(btn)
                }

                // selecionarSeasonUI saves the season it chooses, so tryInitialFocusContinuar then
                // reads this same season; its second selection finds a build already pending and
                // returns without rebuilding.
                val savedSeason = carregarUltimaSeasonCache()
                val first = when {
                    savedSeason > 0 && seasonsList.contains(savedSeason) -> savedSeason
                    seasonsList.isNotEmpty() -> seasonsList.first()
                    else -> -1
                }
                if (first > 0) {
                    selecionarSeasonUI(first, true)
                    tryInitialFocusContinuar()
                }

                // Refreshes the status pills of rows already in the container; rows built for the
                // new selection are refreshed by the build's own finally block.
                if (ultimaSeason > 0) atualizarStatusEpisodiosSomenteUltimo(ultimaSeason)
            }
        }
    }

    /**
     * Marks only the matching button as selected, records and persists the season, and starts the
     * episode build. The loading overlay is forced only when switching away from a different
     * season already shown, not on the first selection.
     */
    fun selecionarSeasonUI(season: Int, focusEpisodes: Boolean) {
        for (i in 0 until seasonContainer.childCount) {
            seasonContainer.getChildAt(i).isSelected = false
        }
        (findSeasonBtn(season) as? Button)?.isSelected = true

        val forceShowLoading = (ultimaSeason > 0 && ultimaSeason != season)
        ultimaSeason = season
        salvarUltimaSeasonCache(season)

        if (forceShowLoading) mostrarLoadingEpisodios(true)

        carregarEpisodiosVertical(season, forceShowLoading)
    }

    /**
     * Picks the row to focus in a season: the saved per-season episode, then the series-wide last
     * episode if it belongs to this season, then the first unwatched episode, and otherwise 0. A
     * saved episode is used only while it is unwatched, e.g. if the last-played episode 3 is
     * watched, the first unwatched episode is chosen instead.
     */
    private fun resolveFocusIndexBest(season: Int, eps: List<EpisodeItem>): Int {
        if (eps.isEmpty()) return 0
        val perSeasonUrl = prefs.getString(keyLastUrlPerSeason(season), "").orEmpty()
        val legacyUrl = prefs.getString(keyLastUrl(), "").orEmpty()
        val legacySeason = prefs.getInt(keyLastSeasonNum(), -1)

        if (perSeasonUrl.isNotBlank()) {
            val idx = eps.indexOfFirst { it.url == perSeasonUrl && !isEpisodeWatched(it) }
            if (idx >= 0) return idx
        }
        if (legacyUrl.isNotBlank() && legacySeason == season) {
            val idx = eps.indexOfFirst { it.url == legacyUrl && !isEpisodeWatched(it) }
            if (idx >= 0) return idx
        }

        val unwatchedIdx = eps.indexOfFirst { !isEpisodeWatched(it) }
        if (unwatchedIdx >= 0) return unwatchedIdx
        return 0
    }

    /**
     * Runs once; with no saved season it only marks itself as done.
     */
    private fun tryInitialFocusContinuar() {
        if (didInitialFocus) return
        val cached = carregarUltimaSeasonCache()
        if (cached <= 0) { didInitialFocus = true; return }

        selecionarSeasonUI(cached, focusEpisodes = true)
        didInitialFocus = true
    }

    /**
     * Written on the carregarSeasons background thread and read on the main thread by selection,
     * playback and status refreshes; it is only ever replaced as a whole.
     */
    private var lastEpisodesCache: List<EpisodeItem> = emptyList()

    /**
     * Returns the first button whose label contains the two-digit season. The buttons are in
     * ascending order, so season 1 ("01") matches TEMPORADA 01 before TEMPORADA 101.
     */
    private fun findSeasonBtn(season: Int): View? {
        for (i in 0 until seasonContainer.childCount) {
            val v = seasonContainer.getChildAt(i)
            if (v is Button && (v.text?.toString() ?: "").contains(season.toString().padStart(2, '0'))) return v
        }
        return null
    }

    /**
     * Pads the bottom menu by the system-bar inset plus 8dp, grows its height to 64dp plus that
     * inset, and clears the scroll view's top and bottom padding. The insets are returned
     * unconsumed, so child views still receive them.
     */
    private fun applyResponsiveInsets() {
        val root = findViewById<View>(R.id.mobile_rootSerieDetails) ?: return
        val scroll = findViewById<View>(R.id.mobile_scrollDetails)
        val bottom = findViewById<View>(R.id.mobile_bottomMenu)

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            scroll?.setPadding(scroll.paddingLeft, 0, scroll.paddingRight, 0)
            bottom?.setPadding(bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight, sb.bottom + dp(8))
            bottom?.layoutParams?.let { lp ->
                lp.height = dp(64) + sb.bottom
                bottom.layoutParams = lp
            }
            insets
        }
    }

    /**
     * Sets both the backdrop layer and its overlay to 52% of the screen height, clamped to
     * 330–520dp, e.g. a 2400 px screen at density 3 gives 1248 px, which lies inside 990–1560.
     */
    private fun ajustarBackdropTopo() {
        try {
            val h = (resources.displayMetrics.heightPixels * 0.52f).toInt().coerceAtLeast(dp(330)).coerceAtMost(dp(520))
            findViewById<View>(R.id.mobile_backdropLayer)?.let { v ->
                v.layoutParams?.let { lp ->
                    lp.height = h
                    v.layoutParams = lp
                }
            }
            findViewById<View>(R.id.mobile_backdropOverlay)?.let { v ->
                v.layoutParams?.let { lp ->
                    lp.height = h
                    v.layoutParams = lp
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Tunes sizes by screen class: compact when the pixel height is below dp(640), medium below
     * dp(720), and small when the width is below dp(380) or the height below dp(800). Compact is
     * tested first, so a short screen takes the compact value wherever compact is checked. One try
     * wraps the whole method, so an exception silently stops the remaining adjustments.
     */
    private fun ajustarPaineisPremium() {
        try {
            val dm = resources.displayMetrics
            val h = dm.heightPixels
            val w = dm.widthPixels
            val compactHeight = h < dp(640)
            val mediumHeight = h < dp(720)
            val smallWidth = w < dp(380) || h < dp(800)

            findViewById<LinearLayout>(R.id.mobile_panelDetails)?.apply {
                val side = if (w < dp(380)) dp(14) else dp(18)
                setPadding(side, if (compactHeight) dp(70) else if (mediumHeight) dp(84) else if (smallWidth) dp(102) else dp(116), side, if (mediumHeight) dp(4) else dp(6))
            }

            findViewById<View>(R.id.mobile_posterFrame)?.apply {
                val posterW = when {
                    compactHeight -> dp(108)
                    mediumHeight -> dp(120)
                    smallWidth -> dp(134)
                    else -> dp(146)
                }
                layoutParams = layoutParams.apply {
                    width = posterW
                    // The height keeps a 1:1.55 poster ratio, e.g. 146dp wide is about 226dp tall.
                    height = (posterW * 1.55f).roundToInt()
                    if (this is ViewGroup.MarginLayoutParams) marginEnd = dp(if (smallWidth) 12 else 16)
                }
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, dp(28).toFloat())
                    }
                }
            }

            // Before onCreate binds the poster view this throws and is skipped.
            try {
                imgSeriePoster.clipToOutline = true
                imgSeriePoster.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, dp(26).toFloat())
                    }
                }
            } catch (_: Exception) {
            }

            findViewById<TextView>(R.id.mobile_txtSerieTitle)?.apply {
                textSize = if (compactHeight) 20f else if (mediumHeight) 21f else if (smallWidth) 23f else 25f
                maxLines = if (smallWidth) 2 else 3
            }
            findViewById<TextView>(R.id.mobile_txtSerieOverview)?.apply {
                textSize = if (mediumHeight) 12.5f else 14f
                maxLines = if (compactHeight) 1 else 2
            }
            findViewById<TextView>(R.id.mobile_txtReadMore)?.apply {
                textSize = if (mediumHeight) 12f else 13f
            }

            findViewById<View>(R.id.mobile_actionsRow)?.apply {
                if (layoutParams is LinearLayout.LayoutParams) {
                    (layoutParams as LinearLayout.LayoutParams).topMargin = dp(if (compactHeight) 4 else if (mediumHeight) 6 else 8)
                    layoutParams = layoutParams
                }
                if (this is LinearLayout) {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }
            }

            // Playback is started from the episode card's action sheet, so this button is hidden
            // and made unclickable.
            findViewById<View>(R.id.mobile_btnPlay)?.let { v ->
                v.isVisible = false
                v.isClickable = false
            }
            findViewById<View>(R.id.mobile_favActionWrap)?.apply {
                layoutParams = layoutParams.apply {
                    width = dp(if (compactHeight) 42 else if (mediumHeight) 44 else 46)
                    height = dp(if (compactHeight) 42 else if (mediumHeight) 44 else 46)
                }
            }
            findViewById<View>(R.id.mobile_btnFavHeartSerie)?.apply {
                layoutParams = layoutParams.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }

            findViewById<ViewGroup>(R.id.mobile_seasonGlassPanel)?.apply {
                layoutParams = layoutParams.apply {
                    height = dp(if (compactHeight) 50 else if (mediumHeight) 54 else 58)
                }
                setPadding(dp(10), dp(5), dp(10), dp(5))
                clipChildren = false
                clipToPadding = false
            }

            findViewById<TextView>(R.id.mobile_txtScrollHint)?.apply {
                isVisible = !smallWidth
            }

            findViewById<TextView>(R.id.mobile_txtSeasonsTitle)?.textSize = if (mediumHeight) 16f else 18f
            findViewById<TextView>(R.id.mobile_txtEpisodesTitle)?.textSize = if (mediumHeight) 16f else 18f

            listOf(R.id.mobile_seasonsHeader, R.id.mobile_txtEpisodesTitle).forEach { id ->
                findViewById<View>(id)?.let { v ->
                    (v.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                        lp.topMargin = dp(if (compactHeight) 4 else if (mediumHeight) 5 else 8)
                        lp.bottomMargin = dp(if (id == R.id.mobile_seasonsHeader) (if (mediumHeight) 3 else 5) else (if (mediumHeight) 3 else 5))
                        v.layoutParams = lp
                    }
                }
            }

            // Zero height with weight 1 makes the episode panel take whatever space is left in its
            // LinearLayout parent.
            findViewById<View>(R.id.mobile_episodeGlassPanel)?.layoutParams?.let { lp ->
                if (lp is LinearLayout.LayoutParams) {
                    lp.height = 0
                    lp.weight = 1f
                    findViewById<View>(R.id.mobile_episodeGlassPanel)?.layoutParams = lp
                }
            }

            listOf(R.id.mobile_seasonGlassPanel, R.id.mobile_episodeGlassPanel).forEach { id ->
                findViewById<ViewGroup>(id)?.apply {
                    clipToOutline = true
                    if (id == R.id.mobile_seasonGlassPanel) {
                        clipToPadding = false
                        clipChildren = false
                    }
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, dp(24).toFloat())
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Posting defers the scroll until layout has run, so v.top is current; the row lands 40dp
     * below the top edge, clamped at 0.
     */
    private fun smoothScrollEpisodesToChild(v: View) {
        try {
            episodesScroll.post {
                val y = (v.top - dp(40)).coerceAtLeast(0)
                episodesScroll.smoothScrollTo(0, y)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Does the same horizontally, but here the 40 offset is in raw pixels, not dp.
     */
    private fun smoothScrollSeasonToChild(v: View) {
        try {
            seasonScroll.post {
                val x = (v.left - 40).coerceAtLeast(0)
                seasonScroll.smoothScrollTo(x, 0)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Chooses a season in this order: the last played season if it still has episodes, then the
     * season shown, then the lowest season. The saved index is reused only when it belongs to that
     * season and is clamped to the list, e.g. a saved index of 7 in a 5-episode season plays index
     * 4.
     */
    private fun assistirPrimeiroOuContinuar() {
        try {
            if (lastEpisodesCache.isEmpty()) {
                Toast.makeText(this, "Carregando episódios...", Toast.LENGTH_SHORT).show()
                return
            }

            val lastSeason = prefs.getInt(keyLastSeasonNum(), -1)
            val season = when {
                lastSeason > 0 && lastEpisodesCache.any { it.season == lastSeason } -> lastSeason
                ultimaSeason > 0 && lastEpisodesCache.any { it.season == ultimaSeason } -> ultimaSeason
                else -> lastEpisodesCache.map { it.season }.filter { it > 0 }.minOrNull() ?: -1
            }
            if (season <= 0) {
                Toast.makeText(this, "Nenhum episódio disponível", Toast.LENGTH_SHORT).show()
                return
            }

            val eps = lastEpisodesCache.filter { it.season == season }
                .sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })
            if (eps.isEmpty()) {
                Toast.makeText(this, "Nenhum episódio disponível", Toast.LENGTH_SHORT).show()
                return
            }

            val savedIndex = if (lastSeason == season) prefs.getInt(keyLastIndex(), 0) else 0
            val safeIndex = savedIndex.coerceIn(0, eps.size - 1)
            val ep = eps[safeIndex]

            ultimaSeason = season
            salvarUltimaSeasonCache(season)

            acaoAssistir(ep, safeIndex)
        } catch (_: Exception) {
            Toast.makeText(this, "Erro ao iniciar série", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the player playlist from the shown season's episodes in episode order, passing each
     * URL through montarUrlFinal. pos indexes that same order, which matches the card indexes from
     * carregarEpisodiosVertical, and nothing starts when no season is shown or the season has no
     * episodes.
     */
    private fun abrirPlayer(pos: Int) {
        val season = ultimaSeason
        if (season <= 0) return
        val eps = lastEpisodesCache.filter { it.season == season }
            .sortedWith(compareBy<EpisodeItem> { it.season }.thenBy { it.episode })
        if (eps.isEmpty()) return

        val baseName = limparNomeSerie(serieName)
        val playlist = ArrayList<String>()
        val titles = ArrayList<String>()
        val episodeNames = ArrayList<String>()
        val covers = ArrayList<String>()
        val index = pos.coerceIn(0, eps.size - 1)

        for (ep in eps) {
            playlist.add(montarUrlFinal(ep.url))
            val name = baseName + "" + ep.season.toString().padStart(2, '0') + "" + ep.episode.toString().padStart(2, '0')
            titles.add(name)
            episodeNames.add(name)
            covers.add(posterRecebido)
        }

        val current = eps[index]
        startActivity(Intent(this, SeriesPlayerActivity::class.java).apply {
            putStringArrayListExtra("playlist", playlist)
            putStringArrayListExtra("titles", titles)
            putStringArrayListExtra("episode_names", episodeNames)
            putStringArrayListExtra("episode_covers", covers)
            putExtra("index", index)
            putExtra("serie_name", baseName)
            putExtra("serie_lookup_name", serieName)
            putExtra("serie_cover", posterRecebido)
            // The backdrop falls back from the accepted backdrop to the TMDB backdrop to the
            // intent poster.
            putExtra("backdrop", currentBackdropUrl.ifBlank { tmdbSerieBackdrop.ifBlank { posterRecebido } })
            putExtra("season", current.season)
            putExtra("episode", current.episode)
            putExtra(
                "episode_title",
                baseName + "" + current.season.toString().padStart(2, '0') + "" + current.episode.toString().padStart(2, '0')
            )
        })
    }

    private fun montarUrlFinal(original: String): String {
        return try {
            val host = prefsIptv.getString("host", "")?.trim()?.trimEnd(*charArrayOf()).orEmpty()
            val user = prefsIptv.getString("user", "")?.trim().orEmpty()
            val pass = prefsIptv.getString("pass", "")?.trim().orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return original
            val uri = Uri.parse(original)
            val path = uri.encodedPath ?: return original
            "$host$path?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
        } catch (_: Exception) { original }
    }

    /**
     * Creates the directory when it is missing.
     */
    private fun iptvCacheDir(): File = File(mobileFilesDir, "").apply { if (!exists()) mkdirs() }

    private fun localSeriesFile(): File = File(iptvCacheDir(), "series_list.json")

    private fun localEpisodesFile(seriesId: String): File = File(iptvCacheDir(), "episodes_" + seriesId + ".json")

    /**
     * Writes the file first, then its timestamp, then the in-memory copy; if the write throws, the
     * timestamp is not updated.
     */
    private fun saveSeriesCache(txt: String) {
        try {
            localSeriesFile().writeText(txt)
            prefsIptv.edit().putLong("series_cache_time", System.currentTimeMillis()).apply()
            seriesListMemory = txt
        } catch (_: Exception) {}
    }

    /**
     * The in-memory copy is returned without any TTL check and lasts for the process. Files
     * shorter than 10 bytes count as missing, and a file whose stored time is older than
     * SERIES_CACHE_TTL returns null; a missing time reads as 0 and therefore counts as expired.
     */
    private fun readSeriesCache(): String? {
        seriesListMemory?.let { return it }
        val f = localSeriesFile()
        if (!f.exists() || f.length() < 10) return null
        val time = prefsIptv.getLong("series_cache_time", 0L)
        if (System.currentTimeMillis() - time > SERIES_CACHE_TTL) return null
        return try { f.readText().also { seriesListMemory = it } } catch (_: Exception) { null }
    }

    private fun saveEpisodesCache(seriesId: String, txt: String) {
        try {
            localEpisodesFile(seriesId).writeText(txt)
            prefsIptv.edit().putLong("ep_cache_" + seriesId, System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Files under 20 bytes count as missing, and freshness comes from the "ep_cache_" preference
     * for this id, so a file without that entry is treated as expired.
     */
    private fun readEpisodesCache(seriesId: String): String? {
        val f = localEpisodesFile(seriesId)
        if (!f.exists() || f.length() < 20) return null
        val time = prefsIptv.getLong("ep_cache_" + seriesId, 0L)
        if (System.currentTimeMillis() - time > EP_CACHE_TTL) return null
        return try { f.readText() } catch (_: Exception) { null }
    }

    /**
     * Accepts either a top-level array or an object holding a "series" array, and returns the
     * series_id of the first entry whose normalized name contains serieNorm. It returns an empty
     * string when nothing matches or the text is not JSON. serieNorm should come from
     * normalizeSerieNameLocal; note that "lost" would match an earlier "lost girl" entry first.
     */
    private fun findSeriesIdLocal(serieNorm: String, rawTxt: String): String {
        val arr = try {
            JSONArray(rawTxt)
        } catch (_: Exception) {
            try { JSONObject(rawTxt).optJSONArray("series") ?: JSONArray() } catch (_: Exception) { return "" }
        }
        try {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (normalizeSerieNameLocal(o.optString("name", "")).contains(serieNorm)) return o.optString("series_id", "")
            }
        } catch (_: Exception) {
        }
        return ""
    }

    private fun configurarMenuRodape() = MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    /**
     * Back finishes this screen directly.
     */
    override fun onBackPressed() { finish() }

    private fun posterCacheDir(): File = File(mobileFilesDir, "poster_cache").apply { if (!exists()) mkdirs() }

    /**
     * Every character outside a–z, A–Z and 0–9 becomes an underscore, e.g. "Café: Série" maps to
     * "Caf___S_rie.jpg", so names that differ only in such characters share one file.
     */
    private fun posterCacheFile(title: String): File {
        val safe = title.replace("[^a-zA-Z0-9]".toRegex(), "_")
        return File(posterCacheDir(), "$safe.jpg")
    }

    /**
     * Downloads the intent poster on a background thread unless a cached file over 5000 bytes
     * already exists; failures are ignored.
     */
    private fun salvarPosterSerieNoCache() {
        if (posterRecebido.isBlank()) return
        thread {
            try {
                val file = posterCacheFile(serieName)
                if (file.exists() && file.length() > 5000) return@thread

                val req = Request.Builder().url(posterRecebido).build()
                val resp = http.newCall(req).execute()
                if (!resp.isSuccessful) return@thread
                val body = resp.body ?: return@thread

                val input = body.byteStream()
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Series-wide pill covering every season: "VISTO" when every episode has its done flag,
     * "CONTINUAR" when any episode is done or has 1–96% progress, hidden otherwise. Only done
     * flags and saved positions count here, not repository watched marks, e.g. 10 episodes with 3
     * done show CONTINUAR.
     */
    private fun atualizarStatusSerieCompleto() {
        if (lastEpisodesCache.isEmpty()) return
        val p = mobileSharedPreferences("series_cache", 0)
        var done = 0
        var total = 0
        var hasProgress = false
        lastEpisodesCache.forEach { ep ->
            val u = montarUrlFinal(ep.url)
            total++
            val isDone = p.getBoolean("series_done_$u", false)
            val pos = p.getLong("series_pos_$u", 0L)
            val dur = p.getLong("series_dur_$u", 0L)
            if (isDone) done++
            else if (pos > 0 && dur > 0) {
                val percent = ((pos * 100) / dur).toInt()
                if (percent in 1..96) hasProgress = true
            }
        }
        val txt = findViewById<TextView>(R.id.mobile_txtSerieStatus)
        when {
            total > 0 && done == total -> {
                txt.text = "VISTO"
                txt.isVisible = true
                txt.setBackgroundResource(R.drawable.mobile_pill_visto_green)
            }
            hasProgress || done > 0 -> {
                txt.text = "CONTINUAR"
                txt.isVisible = true
                txt.setBackgroundResource(R.drawable.mobile_pill_continuar_red)
            }
            else -> txt.isVisible = false
        }
    }

    /**
     * Refreshes the status and progress of built rows by position, against the season's episodes
     * sorted by number. It relies on each card's second child being the info column with the title
     * first, and inserts a missing status view at index 1, between the title and the progress bar.
     */
    private fun atualizarStatusEpisodiosSomenteUltimo(season: Int) {
        val eps = lastEpisodesCache.filter { it.season == season }.sortedBy { it.episode }
        if (eps.isEmpty()) return
        val count = episodesContainer.childCount
        for (i in 0 until minOf(count, eps.size)) {
            val row = episodesContainer.getChildAt(i) as? LinearLayout ?: continue
            val info = row.getChildAt(1) as? LinearLayout ?: continue
            val title = info.getChildAt(0) as? TextView

            val txt = info.findViewById<TextView>(R.id.mobile_txtStatus)
                ?: TextView(this).apply {
                    id = R.id.mobile_txtStatus
                    textSize = 10f
                    setTextColor(Color.WHITE)
                    setTypeface(null, Typeface.BOLD)
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    isVisible = false
                }.also { info.addView(it, 1) }

            val progress = info.findViewById<ProgressBar>(R.id.mobile_progressEpisode)
            bindEpisodeProgressViews(eps[i], title, txt, progress)
        }
    }

    /**
     * Returns early for guest users and before views are bound. Otherwise it restyles the buttons
     * with the current accent and refreshes the favorite and watch status, which may have changed
     * while another screen was open.
     */
    override fun onResume() {
        super.onResume()
        if (destroyed || !uiReady) return
        try { btnPlaySerie?.let { AppAccentManager.styleFilledButton(it, this, 31) } } catch (_: Exception) {}
        try {
            AppAccentManager.styleTopActionButtons(
                this,
                R.id.mobile_btnSearch,
                R.id.mobile_btnFavHeartSerie
            )
        } catch (_: Exception) {}
        atualizarBotaoFavoritoSerie()
        atualizarStatusSerieCompleto()
        if (ultimaSeason > 0) atualizarStatusEpisodiosSomenteUltimo(ultimaSeason)
    }

    /**
     * Integer percentage of position over duration: 100 when the done flag is set, 0 when either
     * value is missing or an error occurs, e.g. 1,200,000 of 2,400,000 ms gives 50.
     */
    private fun getEpisodePercent(ep: EpisodeItem): Int {
        return try {
            val u = montarUrlFinal(ep.url)
            val p = mobileSharedPreferences("series_cache", 0)
            if (p.getBoolean("series_done_$u", false)) return 100
            val pos = p.getLong("series_pos_$u", 0L)
            val dur = p.getLong("series_dur_$u", 0L)
            if (pos <= 0 || dur <= 0) 0 else ((pos * 100) / dur).toInt().coerceIn(0, 100)
        } catch (_: Exception) { 0 }
    }

    private fun isEpisodeWatched(ep: EpisodeItem): Boolean = repo.isEpisodeWatched(serieName, ep.season, ep.episode)

    /**
     * Toggles the loading overlay and starts or stops its drawable when that drawable is
     * animatable; when the overlay view is missing the call does nothing.
     */
    private fun mostrarLoadingEpisodios(show: Boolean) {
        try {
            val loadingView = findViewById<View>(R.id.mobile_episodesLoading) ?: return
            val ivLoading = findViewById<ImageView>(R.id.mobile_episodesLoadingDrawable)
            loadingView.isVisible = show
            val drawable = ivLoading?.drawable
            if (drawable is Animatable) {
                if (show) drawable.start() else drawable.stop()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Schedules the card list for a season: the filter runs on a worker thread and the build is
     * posted to the main thread, 280 ms later when the loading overlay was requested, otherwise
     * straight away.
     */
    private fun carregarEpisodiosVertical(season: Int, mostrarLoading: Boolean = false) {
        // Hides the overlay only if this call asked for it, and leaves the pending build to
        // finish.
        if (buildingEpisodes) {
            if (mostrarLoading) mostrarLoadingEpisodios(false)
            return
        }

        if (mostrarLoading) mostrarLoadingEpisodios(true)
        buildingEpisodes = true

        thread {
            // lastEpisodesCache is read once here, so the list used for the cards is fixed when
            // the build is scheduled.
            val eps = lastEpisodesCache.filter { it.season == season }.sortedBy { it.episode }
            val doBuild = {
                try {
                    episodesContainer.removeAllViews()

                    eps.forEachIndexed { index, ep ->
                        val compactEpisode = resources.displayMetrics.heightPixels < dp(740) || resources.displayMetrics.widthPixels < dp(380)
                        val cardH = dp(if (compactEpisode) 78 else 90)
                        val coverW = dp(if (compactEpisode) 78 else 92)
                        val coverH = dp(if (compactEpisode) 54 else 62)
                        val coverRadius = dp(14)

                        val card = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(-1, cardH).apply { bottomMargin = dp(8) }
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dp(8), dp(6), dp(8), dp(6))
                            background = createEpisodeCardDrawable()
                            clipToOutline = true
                            outlineProvider = object : ViewOutlineProvider() {
                                override fun getOutline(view: View, outline: Outline) {
                                    outline.setRoundRect(0, 0, view.width, view.height, dp(22).toFloat())
                                }
                            }
                        }

                        val coverFrame = FrameLayout(this).apply {
                            layoutParams = LinearLayout.LayoutParams(coverW, coverH)
                            setPadding(dp(1), dp(1), dp(1), dp(1))
                            background = createEpisodeCoverDrawable()
                            clipToOutline = true
                            outlineProvider = object : ViewOutlineProvider() {
                                override fun getOutline(view: View, outline: Outline) {
                                    outline.setRoundRect(0, 0, view.width, view.height, coverRadius.toFloat())
                                }
                            }
                        }

                        val img = ImageView(this).apply {
                            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            clipToOutline = true
                            outlineProvider = object : ViewOutlineProvider() {
                                override fun getOutline(view: View, outline: Outline) {
                                    outline.setRoundRect(0, 0, view.width, view.height, (coverRadius - dp(1)).coerceAtLeast(0).toFloat())
                                }
                            }
                            // The cover falls back from the episode's logo to the intent poster to
                            // the bundled placeholder; Glide accepts either a URL string or a
                            // resource id.
                            val coverToShow = ep.logo
                                ?.takeIf { it.isNotBlank() }
                                ?: posterRecebido.takeIf { it.isNotBlank() }
                                ?: R.drawable.mobile_capa_ep
                            Glide.with(this@SeriesDetailsActivity).load(coverToShow).apply(epCoverOptions).into(this)
                        }

                        coverFrame.addView(img)

                        val playBadge = FrameLayout(this).apply {
                            layoutParams = FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)
                            background = roundedRect(Color.parseColor("#99000000"), Color.parseColor("#66FFFFFF"), 50, 1)
                            elevation = dp(3).toFloat()
                        }
                        playBadge.addView(
                            ImageView(this).apply {
                                layoutParams = FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER)
                                setImageResource(R.drawable.mobile_ic_play_center)
                                scaleType = ImageView.ScaleType.CENTER_INSIDE
                                alpha = 0.96f
                            }
                        )

                        coverFrame.addView(playBadge)

                        val info = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(0, -1, 1f).apply { leftMargin = dp(10) }
                        }
                        val title = TextView(this).apply {
                            val baseName = limparNomeSerie(serieName)
                            // The row title is the two-digit episode number, a dash and the
                            // cleaned series name, e.g. "05 - Lost".
                            text = "" + ep.episode.toString().padStart(2, '0') + " - " + baseName
                            setTextColor(Color.WHITE)
                            textSize = if (compactEpisode) 12.5f else 13f
                            setTypeface(null, Typeface.BOLD)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        }

                        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                            layoutParams = LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(6) }
                            max = 100
                            id = R.id.mobile_progressEpisode
                            progressDrawable = createEpisodeProgressDrawable()
                            isVisible = false
                        }

                        val txtStatus = TextView(this).apply {
                            id = R.id.mobile_txtStatus
                            textSize = 9f
                            setTextColor(Color.WHITE)
                            setTypeface(null, Typeface.BOLD)
                            setPadding(dp(10), dp(4), dp(10), dp(4))
                            isVisible = false
                        }

                        // Bound before the views are attached; the title is added first, which
                        // atualizarStatusEpisodiosSomenteUltimo relies on when it reads child 0.
                        bindEpisodeProgressViews(ep, title, txtStatus, progress)

                        info.addView(title)
                        info.addView(txtStatus)
                        info.addView(progress)

                        card.addView(coverFrame)
                        card.addView(info)
                        // index is the position in this season's sorted list and later becomes the
                        // playlist index.
                        card.setOnClickListener { abrirModalEpisodio(ep, index) }
                        SingleTapHelper.prepareItemView(card)
                        episodesContainer.addView(card)
                    }
                } finally {
                    // Cleared in finally so that a failed build does not block later ones.
                    buildingEpisodes = false
                    atualizarStatusEpisodiosSomenteUltimo(season)
                    if (mostrarLoading) mostrarLoadingEpisodios(false)
                    // A temporada escolhida durante a montagem é montada em seguida.
                    if (ultimaSeason != season) carregarEpisodiosVertical(ultimaSeason)
                }
            }

            if (mostrarLoading) postUiDelayed(280) { doBuild() } else postUi { doBuild() }
        }
    }

    /**
     * Builds an action sheet on the inflated layout and inserts a season and episode header at the
     * top; the layout's root must be a LinearLayout or the cast throws. Each action dismisses the
     * dialog before it runs.
     */
    private fun abrirModalEpisodio(ep: EpisodeItem, index: Int) {
        val view = LayoutInflater.from(this).inflate(R.layout.mobile_modal_episode_actions, null)
        val btnAssistir = view.findViewById<LinearLayout>(R.id.mobile_btnAssistir)
        val btnBaixar = view.findViewById<LinearLayout>(R.id.mobile_btnBaixar)
        val btnCast = view.findViewById<LinearLayout>(R.id.mobile_btnCast)

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 30, 40, 20)
        }
        val tvTemp = TextView(this).apply {
            text = "TEMPORADA " + ep.season.toString().padStart(2, '0')
            setTextColor(AppAccentManager.getAccentColor(this@SeriesDetailsActivity))
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
        }
        val tvEp = TextView(this).apply {
            text = "" + ep.season.toString().padStart(2, '0') + "" + ep.episode.toString().padStart(2, '0') + " - " + serieName
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        header.addView(tvTemp)
        header.addView(tvEp)
        (view as LinearLayout).addView(header, 0)

        val dialog = AlertDialog.Builder(this, R.style.Mobile_DialogThemePremium).setView(view).create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        btnAssistir.setOnClickListener { dialog.dismiss(); acaoAssistir(ep, index) }
        btnBaixar.setOnClickListener { dialog.dismiss(); acaoBaixar(ep) }

        btnCast.isVisible = true
        btnCast.setOnClickListener {
            dialog.dismiss()
            acaoCast(ep)
        }

        dialog.show()
        // The width is 85% of the screen, e.g. 918 px on a 1080 px screen, applied once the dialog
        // is showing.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Saves the episode as last selected for both series-wide and per-season resume, records the
     * series in continue-watching, then opens the player at index.
     */
    private fun acaoAssistir(ep: EpisodeItem, index: Int) {
        salvarUltimoEpisodioSelecionado(ep.season, ep.episode, ep.url, index)
        repo.saveContinueWatching(
            "series",
            serieName,
            posterRecebido,
            ep.url,
            categoryRecebida,
            1L
        )
        abrirPlayer(index)
    }

    /**
     * Hands the credentialed final URL to the download dialog; the title is the series name
     * followed by the padded season and episode numbers.
     */
    private fun acaoBaixar(ep: EpisodeItem) {
        val url = montarUrlFinal(ep.url)
        if (url.isBlank()) {
            Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show()
            return
        }

        val title = "$serieName" +
            ep.season.toString().padStart(2, '0') +
            "" +
            ep.episode.toString().padStart(2, '0')

        MediaDownloadHelper.showDownloadDialog(
            this,
            MediaDownloadHelper.DownloadPayload(
                title,
                url,
                posterRecebido,
                "series",
                "Baixando episódio...",
                title
            )
        )
    }

    /**
     * Rejects a blank final URL before casting; the display name adds the padded season and
     * episode numbers to the series name, and the intent poster goes along as the image.
     */
    private fun acaoCast(ep: EpisodeItem) {
        val u = montarUrlFinal(ep.url)
        if (u.isBlank()) {
            Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show()
            return
        }
        val dn = "$serieName" + ep.season.toString().padStart(2, '0') + "" + ep.episode.toString().padStart(2, '0')
        val isHls = u.contains("", true) || u.contains("", true)
        CastMediaHelper.castOrConnect(
            this,
            dn,
            serieName,
            u,
            posterRecebido,
            isHls,
            false
        )
    }

    /**
     * Shares the series name and the final stream URL as plain text through the system chooser.
     */
    private fun acaoCompartilhar(ep: EpisodeItem) {
        val u = montarUrlFinal(ep.url)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, serieName)
            putExtra(Intent.EXTRA_TEXT, "Assista: $serieName\n$u")
        }
        startActivity(Intent.createChooser(i, "Compartilhar Episódio"))
    }

    /**
     * Wraps the lookup so that any exception becomes null.
     */
    private inline fun <reified T : View> findViewByIdOrNull(id: Int): T? = try { findViewById<T>(id) } catch (_: Exception) { null }

    /**
     * The flags go first so posted blocks still queued bail out, and then pending handler work is
     * removed. Glide requests are cleared only for views that were bound, since the guest path
     * leaves them uninitialized.
     */
    override fun onDestroy() {
        destroyed = true
        uiReady = false
        handler.removeCallbacksAndMessages(null)
        try { warmExec.shutdownNow() } catch (_: Exception) {}
        try {
            if (::imgBackdrop.isInitialized) Glide.with(this).clear(imgBackdrop)
        } catch (_: Throwable) {}
        try {
            if (::imgSeriePoster.isInitialized) Glide.with(this).clear(imgSeriePoster)
        } catch (_: Throwable) {}
        try {
            if (::imgLogo.isInitialized) Glide.with(this).clear(imgLogo)
        } catch (_: Throwable) {}
        super.onDestroy()
    }

    /**
     * Single background thread, shut down in onDestroy.
     */
    private val warmExec: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var warming = false
    private val warmLock = Object()

    /**
     * Order matters here: the guest check returns before setContentView, and layout sizing runs
     * before the preferences and views are bound. uiReady is set only once every view and intent
     * value is in place, and the network loads start after that, so their posted results are
     * accepted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseUrl.init(this)

        if (GuestMode.isGuest(this)) {
            GuestMode.showPremiumLocked(this, true)
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.mobile_activity_series_details)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootSerieDetails)
        applyResponsiveInsets()
        configurarMenuRodape()
        marcarMenuSelecionado(R.id.mobile_menuSeries)
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuSeries)
        AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnSearch, R.id.mobile_btnFavHeartSerie)
        try {
            findViewById<View>(R.id.mobile_btnSearch)?.setOnClickListener { finish() }
        } catch (_: Exception) {
        }
        ajustarBackdropTopo()
        ajustarPaineisPremium()

        prefs = mobileSharedPreferences("series_cache", 0)
        prefsIptv = mobileSharedPreferences("", 0)
        repo = IPTVRepo(this)

        imgBackdrop = findViewById(R.id.mobile_imgBackdrop)
        imgLogo = findViewById(R.id.mobile_imgLogo)
        imgSeriePoster = findViewById(R.id.mobile_imgSeriePoster)

        txtSerieTitle = findViewById(R.id.mobile_txtSerieTitle)
        txtSerieOverview = findViewById(R.id.mobile_txtSerieOverview)
        ratingBar = findViewById(R.id.mobile_ratingBar)
        txtAudio = findViewById(R.id.mobile_txtAudio)
        loadingMeta = findViewById(R.id.mobile_loadingMeta)

        btnFavHeartSerie = findViewById(R.id.mobile_btnFavHeartSerie)
        btnPlaySerie = findViewByIdOrNull(R.id.mobile_btnPlay)

        txtRatingValue = findViewByIdOrNull(R.id.mobile_txtRatingValue)
        txtYear = findViewByIdOrNull(R.id.mobile_txtYear)
        txtCategory = findViewByIdOrNull(R.id.mobile_txtCategory)
        txtReadMore = findViewByIdOrNull(R.id.mobile_txtReadMore)
        txtMetaDot1 = findViewByIdOrNull(R.id.mobile_txtMetaDot1)
        txtMetaDot2 = findViewByIdOrNull(R.id.mobile_txtMetaDot2)

        seasonContainer = findViewById(R.id.mobile_seasonContainer)
        episodesContainer = findViewById(R.id.mobile_episodesContainer)
        seasonScroll = findViewById(R.id.mobile_seasonScroll)
        episodesScroll = findViewById(R.id.mobile_episodesScroll)

        // The name comes from "serie", else "name"; the poster from "poster", else "logo".
        serieName = intent.getStringExtra("serie") ?: intent.getStringExtra("name") ?: ""
        posterRecebido = intent.getStringExtra("poster") ?: intent.getStringExtra("logo") ?: ""
        categoryRecebida = intent.getStringExtra("category") ?: ""
        seriesIdRecebido = intent.getStringExtra("series_id") ?: ""

        txtSerieTitle.text = limparNomeSerie(serieName)

        txtSerieOverview.text = ""
        txtAudio.text = if (serieName.uppercase(Locale.ROOT).contains("")) "" else ""
        txtRatingValue?.text = ""
        txtYear?.text = ""
        // The category falls back to "Série" when blank.
        txtCategory?.text = categoryRecebida.trim().ifBlank { "Série" }
        txtMetaDot1?.isVisible = false
        txtMetaDot2?.isVisible = false
        ratingBar.rating = 0f
        loadingMeta.isVisible = false

        txtReadMore?.isVisible = false
        txtReadMore?.setOnClickListener { mostrarSinopseCompleta() }
        txtReadMore?.setTextColor(AppAccentManager.getAccentColor(this))

        // The scroll containers are not focusable, so focus goes to the season buttons and episode
        // cards inside them.
        seasonScroll.isFocusable = false
        episodesScroll.isFocusable = false

        // If the branding manager throws, the logo is loaded directly from the resolved panel logo
        // URL.
        try {
            com.vellenix.plus.PanelBrandingManager.loadLogo(this, imgLogo, false)
        } catch (_: Exception) {
            try {
                Glide.with(this)
                    .load(PanelBrandingManager.resolveLogoUrl(this, BaseUrl.apiImage("logo.png")))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate())
                    .into(imgLogo)
            } catch (_: Exception) {
            }
        }

        // Starts with no backdrop image; carregarBackdropUnico fills it with the first source that
        // arrives.
        try { imgBackdrop.setImageDrawable(null) } catch (_: Exception) {}

        uiReady = true

        // With no intent poster, the TMDB search supplies one.
        if (posterRecebido.isNotBlank()) carregarCapaSerie(posterRecebido) else buscarPosterFallbackTMDB()

        btnPlaySerie?.apply {
            isVisible = false
            isClickable = false
            setOnClickListener(null)
        }

        atualizarBotaoFavoritoSerie()

        // Toggles with the same lowercase key that atualizarBotaoFavoritoSerie checks, then
        // redraws the heart.
        btnFavHeartSerie.setOnClickListener {
            repo.toggleFavorite(
                "series",
                serieName,
                posterRecebido,
                serieFavKey(),
                categoryRecebida
            )
            atualizarBotaoFavoritoSerie()
        }

        buscarTMDBDetalhesEBackdrop(serieName)

        carregarSeasons()

        postUiDelayed(220) {
            if (didInitialFocus) return@postUiDelayed
        }
    }

    /**
     * Shows the whole overview in a dialog titled with the series title, or "Sinopse" when the
     * title is blank; an empty overview shows nothing.
     */
    private fun mostrarSinopseCompleta() {
        try {
            val text = txtSerieOverview.text?.toString()?.trim().orEmpty()
            if (text.isBlank()) return
            AlertDialog.Builder(this)
                .setTitle(txtSerieTitle.text?.toString()?.trim().orEmpty().ifBlank { "Sinopse" })
                .setMessage(text)
                .setPositiveButton("Fechar", null)
                .show()
        } catch (_: Exception) {
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 18dp at density 2.75 gives 49 px, not 50.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
