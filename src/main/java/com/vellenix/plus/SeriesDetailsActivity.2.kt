package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.net.URLEncoder
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import android.content.SharedPreferences

class SeriesDetailsActivity : LocalizedActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val http = OkHttpClient()

    private lateinit var prefsIptv: SharedPreferences
    private lateinit var repo: IPTVRepo

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgSeriePoster: ImageView
    private lateinit var txtSerieTitle: TextView
    private lateinit var txtSerieOverview: TextView
    private lateinit var loadingMeta: ProgressBar

    private lateinit var posterOptions: RequestOptions
    private lateinit var backdropOptions: RequestOptions

    private var serieName = ""
    private var posterRecebido = ""
    private var seriesIdRecebido = ""

    private var tmdbSerieBackdrop: String? = null

    @Volatile
    private var backdropLoadCommitted = false

    @Volatile
    private var seriesInfoResolved = false

    @Volatile
    private var seriesInfoCache: String? = null

    private val seriesInfoLock = Any()

    private fun buscarPosterFallbackTMDB() {
        thread {
            try {
                val nomeBusca = URLEncoder.encode(limparNomeSerie(serieName), "UTF-8")
                val url = "https://api.themoviedb.org/3/search/tv?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&query=$nomeBusca"

                val req = Request.Builder().url(url).build()
                val resp = http.newCall(req).execute()

                if (!resp.isSuccessful) {
                    handler.post { loadingMeta.visibility = View.GONE }
                    return@thread
                }

                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                val arr = json.optJSONArray("results")

                if (arr == null || arr.length() == 0) {
                    handler.post { loadingMeta.visibility = View.GONE }
                    return@thread
                }

                // Only the first search result is used.
                val o = arr.getJSONObject(0)
                val poster = o.optString("poster_path")

                // Glide is started on the main thread through the handler.
                handler.post {
                    if (poster.isNotEmpty()) {
                        try {
                            Glide.with(this@SeriesDetailsActivity)
                                .load("https://image.tmdb.org/t/p/w500$poster")
                                .apply(posterOptions)
                                .override(dp(600), dp(900))
                                .into(imgSeriePoster)
                        } catch (_: Exception) {}
                    }
                }

            } catch (_: Exception) {
                // falha silenciosa
            }
        }
    }

    private fun iniciarBackdropXtreamUnico() {
        thread {
            val infoText = try { obterSeriesInfoXtreamTexto() } catch (_: Exception) { null }

            // Ordem do fundo: info.backdrop_path, depois info.cover/movie_image e, por último,
            // o pôster recebido da lista.

            var backdropOficial = ""
            var coverOficial = ""

            try {
                val info = if (infoText != null) JSONObject(infoText).optJSONObject("info") else null
                if (info != null) {
                    // backdrop_path can be a JSON array, a plain string, or a string holding array
                    // text. Only the first element is used. Text that fails to parse as an array
                    // is used as it is.
                    backdropOficial = when (val bp = info.opt("backdrop_path")) {
                        is JSONArray -> bp.optString(0, "")
                        is String -> {
                            val texto = bp.trim()
                            if (texto.startsWith("[")) {
                                try { JSONArray(texto).optString(0, "") } catch (_: Exception) { texto }
                            } else {
                                texto
                            }
                        }
                        else -> ""
                    }.trim()

                    // movie_image is read only when the cover key is absent. An empty cover stays
                    // empty and falls through below.
                    coverOficial = info.optString("cover", info.optString("movie_image", "")).trim()
                }
            } catch (_: Exception) {
                // JSON inválido: cai no pôster recebido da lista.
            }

            val bestRemote = backdropOficial.ifBlank { coverOficial }

            // Example: backdrop "" and cover "x.jpg" gives "x.jpg". If both are blank, the poster
            // from the list is used.
            val finalUrl = bestRemote.ifBlank { posterRecebido.trim() }
            handler.post {
                // The activity may have finished while the thread was running. Glide must not load
                // into a destroyed activity.
                if (!isFinishing && !isDestroyed) {
                    loadSeriesBackdrop(finalUrl)
                }
            }
        }
    }

    /**
     * Double-checked lock: the volatile flag lets later callers return without locking, and the
     * second check inside the lock stops two threads from both reading the caches or both calling
     * the server.
     */
    private fun obterSeriesInfoXtreamTexto(): String? {
        // A API get_series_info serve tanto para o backdrop_path oficial da série quanto para
        // o cache de episódios. O resultado é resolvido no máximo uma vez por tela.
        if (seriesInfoResolved) return seriesInfoCache

        synchronized(seriesInfoLock) {
            if (seriesInfoResolved) return seriesInfoCache
            val host = prefsIptv.getString("host", "").orEmpty().trim().trimEnd('/')
            val user = prefsIptv.getString("user", "").orEmpty().trim()
            val pass = prefsIptv.getString("pass", "").orEmpty().trim()
            val seriesId = seriesIdRecebido.ifBlank { repo.getSeriesIdLocal(serieName) }

            // With missing credentials or no series id, null is stored as the resolved result, and
            // this screen never retries.
            val text = if (host.isBlank() || user.isBlank() || pass.isBlank() || seriesId.isBlank()) {
                null
            } else {
                var value = XtreamDetailCache.get(this, "series", seriesId)
                // A hit in the episodes cache is copied into XtreamDetailCache, so the next lookup
                // finds it there without a network call.
                if (value.isNullOrBlank()) value = readEpisodesCache(seriesId)
                if (!value.isNullOrBlank()) {
                    XtreamDetailCache.put(this, "series", seriesId, value)
                } else {
                    value = httpGetText(XtreamUrlBuilder.playerApi(host, user, pass, "get_series_info", mapOf("series_id" to seriesId)))
                    if (!value.isNullOrBlank()) {
                        XtreamDetailCache.put(this, "series", seriesId, value)
                        saveEpisodesCache(seriesId, value)
                    }
                }
                value
            }

            // The cache must be written before the flag. A thread that sees seriesInfoResolved
            // true then reads a filled seriesInfoCache, because both fields are volatile.
            seriesInfoCache = text
            seriesInfoResolved = true
            return text
        }
    }

    private fun loadSeriesBackdrop(url: String) {
        val finalUrl = url.trim()
        // Only the first non-blank URL is loaded. Later calls are ignored, so an earlier source
        // cannot be replaced.
        if (finalUrl.isBlank() || backdropLoadCommitted) return

        backdropLoadCommitted = true
        try {
            tmdbSerieBackdrop = finalUrl
            imgBackdrop.setImageDrawable(null)
            imgBackdrop.visibility = View.VISIBLE
            imgBackdrop.alpha = 1f
            imgBackdrop.tag = finalUrl

            Glide.with(this)
                .load(finalUrl)
                .apply(backdropOptions)
                .override(dp(1280), dp(720))
                .centerCrop()
                .into(imgBackdrop)
        } catch (_: Exception) {
            // Clearing the flag after a failure lets a later call try again.
            backdropLoadCommitted = false
        }
    }

    private fun aplicarCapaSerieTvSemEstourar() {
        try {
            val dm = resources.displayMetrics
            val density = dm.density.coerceAtLeast(1f)
            // Example: 1920px wide at density 2 gives 960dp.
            val wDp = (dm.widthPixels / density).toInt()
            val hDp = (dm.heightPixels / density).toInt()
            // Só celular em retrato estreito (menos de 700dp) fica sem a coluna do pôster.
            val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                hDp <= wDp || wDp >= 700
            val isVerySmallTv = hDp < 520
            val isLargeTv = hDp >= 700

            val infoRows = findViewById<android.view.View?>(R.id.seriesInfoChips)
            val ratingRow = findViewById<android.view.View?>(R.id.seriesRatingRow)

            fun hide(vararg views: android.view.View?) {
                views.forEach { it?.visibility = android.view.View.GONE }
            }
            fun show(vararg views: android.view.View?) {
                views.forEach { it?.visibility = android.view.View.VISIBLE }
            }

            if (!isTv) {
                hide(findViewById<android.view.View?>(R.id.posterColumn), ratingRow, infoRows)
                return
            }
            show(findViewById<android.view.View?>(R.id.posterColumn))

            if (isVerySmallTv) hide(ratingRow) else show(ratingRow)
            if (isLargeTv && wDp >= 1050) show(infoRows) else hide(infoRows)

            // This reads visibility, so it must run after the show and hide calls above.
            val ratingH = if (ratingRow?.visibility == android.view.View.VISIBLE) 50 else 0
            val infoH = if (infoRows?.visibility == android.view.View.VISIBLE) 56 else 0
            val reservedRows = ratingH + infoH

            val topChrome = if (isVerySmallTv) 44 else if (!isLargeTv) 56 else 72
            val edgeSlack = if (isVerySmallTv) 12 else if (!isLargeTv) 18 else 26
            val textMargin = reservedRows + 8
            // Example: hDp 540, wDp 960, neither very small nor large. The rating row is shown and
            // the info row hidden, so textMargin is 58. availableH is 540-56-18-58 = 408, and
            // posterH is min(430, 408) = 408.
            val availableH = (hDp - topChrome - edgeSlack - textMargin).coerceAtLeast(if (isVerySmallTv) 170 else 230)

            val maxH = if (isLargeTv) 492 else 430
            // The lower floor can push the poster past availableH on very short screens.
            val posterH = minOf(maxH, availableH).coerceAtLeast(if (isVerySmallTv) 170 else 230)

            val aspect = 0.662f
            val posterWByHeight = (posterH * aspect).toInt()
            val posterWByScreen = (wDp * if (wDp < 1100) 0.23f else 0.255f).toInt()
            // Continuing the example: 408*0.662 gives 270 by height, and 960*0.23 gives 220 by
            // screen. The poster is 220dp wide and the column is 238dp.
            val posterW = minOf(posterWByHeight, posterWByScreen).coerceAtLeast(if (isVerySmallTv) 112 else 150)
            val columnWidth = posterW + (if (isLargeTv) 28 else 18)

            findViewById<android.view.View?>(R.id.posterColumn)?.let { col ->
                val lp = col.layoutParams as? android.view.ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.width = dp(columnWidth)
                    lp.marginEnd = dp(if (wDp >= 1100) 34 else 18)
                    col.layoutParams = lp
                }
            }
            findViewById<android.view.View?>(R.id.posterFrame)?.let { frame ->
                val lp = frame.layoutParams as? android.view.ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.width = dp(posterW)
                    lp.height = dp(posterH)
                    frame.layoutParams = lp
                }
            }
        } catch (_: Exception) {
        }
    }

     private fun aplicarLimitesTextoSerieCompacto() {
        try {
            val dm = resources.displayMetrics
            val density = dm.density.coerceAtLeast(1f)
            val wDp = (dm.widthPixels / density).toInt()
            val hDp = (dm.heightPixels / density).toInt()
            val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                hDp <= wDp || wDp >= 700
            val isCompact = hDp < 520 || wDp < 640
            val isLarge = hDp >= 700 && wDp >= 1050

            // Order matters: the phone check comes first, so phones get 22 whatever their size.
            txtSerieTitle.textSize = when {
                !isTv -> 22f
                isCompact -> 25f
                !isLarge -> 31f
                wDp < 1500 -> 37f
                else -> 42f
            }

            txtSerieOverview.textSize = when {
                !isTv || isCompact -> 11.5f
                isLarge -> 14f
                else -> 12.5f
            }

            // Título pode ocupar até 2 linhas; descrição limitada a 2 linhas.
            txtSerieTitle.maxLines = if (isCompact) 1 else 2
            txtSerieTitle.ellipsize = android.text.TextUtils.TruncateAt.END

            // A descrição mostra as primeiras linhas e corta com reticências.
            txtSerieOverview.setSingleLine(false)
            txtSerieOverview.maxLines = 2
            txtSerieOverview.minLines = 1
            txtSerieOverview.ellipsize = android.text.TextUtils.TruncateAt.END
            txtSerieOverview.includeFontPadding = false
            txtSerieOverview.isVerticalScrollBarEnabled = false
            txtSerieOverview.setHorizontallyScrolling(false)
            txtSerieOverview.setLineSpacing(0f, 1.05f)
        } catch (_: Exception) {
        }
    }

}
