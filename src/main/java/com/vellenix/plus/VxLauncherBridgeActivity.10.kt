package com.vellenix.plus

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONObject

// This file shows part 10 of the VxLauncherBridgeActivity class. It covers the
// premium hero banner and featured movie logic: reading expiry dates, applying
// cached hero data to the views, loading hero data in the background, and
// opening the featured movie or its details.
//
// Members declared in other parts and used here:
//   private fun getPREMIUM3_TMDB_KEY(): String
//   private fun getHttp(): OkHttpClient
//   private fun preloadPremium3HeroAssets(hero: HomeMemoryCache.Premium3HeroData?, item: MovieItem?)
//   private fun limparSufixosIdioma(nome: String?): String
//   private fun <T> findViewByIdOrNull(i: Int): T?
//   private fun normalizarUrlImagem(url: String?): String?
//   private fun carregarBackdropArredondado(url: String?, target: ImageView?)
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var currentFeaturedMovie: MovieItem? = null
    private var imgFeaturedBackdrop: ImageView? = null
    private lateinit var repo: IPTVRepo
    private var txtFeaturedBadge: TextView? = null
    private var txtFeaturedOverview: TextView? = null
    private var txtFeaturedStars: TextView? = null
    private var txtFeaturedTitle: TextView? = null
    private var txtGreeting: TextView? = null
    /**
     * Single-thread executors run their tasks one at a time in submission order.
     */
    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()
    private val recentExec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Checked by background callbacks before they touch views.
     */
    private var activityAtiva = false

    /**
     * Numbers below 100_000_000_000 are taken as epoch seconds and scaled to ms, e.g.
     * 1_700_000_000 becomes 1_700_000_000_000. Zero, negative, blank, "0", "null", "-", unknown
     * types and any exception all yield 0, meaning no usable expiry.
     */
    private fun parseVencimentoMillisFromAny(raw: Any?): Long {
        return try {
            when (raw) {
                is Number -> {
                    val n = raw.toLong()
                    when {
                        n <= 0L -> 0L
                        n < 100_000_000_000L -> n * 1000L
                        else -> n
                    }
                }

                is String -> {
                    val s = raw.trim()
                    if (s.isBlank() || s == "0" || s.equals("null", ignoreCase = true) || s == "-") {
                        0L
                    } else if (s.all { it.isDigit() }) {
                        val n = s.toLongOrNull() ?: 0L
                        when {
                            n <= 0L -> 0L
                            n < 100_000_000_000L -> n * 1000L
                            else -> n
                        }
                    } else {
                        parseDateStringToMillis(s)
                    }
                }

                else -> 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun parseDateStringToMillis(value: String): Long {
        val s = value.trim()
        if (s.isBlank()) return 0L
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"
        )
        // Longer patterns are tried first because parse(String) can succeed on a leading prefix,
        // so "yyyy-MM-dd" would accept "2024-01-02 10:30" and drop the time.
        for (fmt in formats) {
            try {
                // A new formatter is made per attempt because SimpleDateFormat is not thread-safe.
                // Locale.US keeps digit parsing independent of the device locale.
                val sdf = SimpleDateFormat(fmt, Locale.US)
                sdf.isLenient = false
                // All patterns are read as São Paulo wall-clock time, not device time.
                sdf.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                val d = sdf.parse(s)
                if (d != null) {
                    val millis = if (fmt == "yyyy-MM-dd" || fmt == "dd/MM/yyyy") {
                        // Date-only values count until the end of that day.
                        val c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
                        c.time = d
                        c.set(Calendar.HOUR_OF_DAY, 23)
                        c.set(Calendar.MINUTE, 59)
                        c.set(Calendar.SECOND, 59)
                        c.set(Calendar.MILLISECOND, 999)
                        c.timeInMillis
                    } else {
                        d.time
                    }
                    // A non-positive result falls through to the next pattern. Returns 0 if none
                    // match.
                    if (millis > 0L) return millis
                }
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * Blocking network call through execute(), so it must run off the main thread. Missing
     * credentials, an empty body, bad JSON or any failure return 0.
     */
    private fun buscarVencimentoNoPlayerApi(): Long {
        return try {
            val creds = AuthSessionManager.getSavedCredentials(this)
            val dns = creds.dns.trim().trimEnd('/')
            val user = creds.username.trim()
            val pass = creds.password.trim()
            if (dns.isBlank() || user.isBlank() || pass.isBlank()) return 0L

            val playerApi = XtreamUrlBuilder.playerApi(dns, user, pass)

            val request = Request.Builder()
                .url(playerApi)
                .get()
                .build()

            val text = getHttp().newCall(request).execute().use { response ->
                response.body?.string().orEmpty()
            }

            if (text.isBlank()) return 0L

            val json = JSONObject(text)
            val userInfo = json.optJSONObject("user_info")
            val serverInfo = json.optJSONObject("server_info")

            // user_info.exp_date wins over a top-level exp_date.
            val raw = when {
                userInfo != null && userInfo.has("exp_date") -> userInfo.opt("exp_date")
                json.has("exp_date") -> json.opt("exp_date")
                else -> null
            }

            val parsed = parseVencimentoMillisFromAny(raw)

            // Se vier em segundos, converte para ms.
            if (parsed > 0L && serverInfo != null &&
                parseVencimentoMillisFromAny(serverInfo.opt("time_now")) > 0L &&
                parsed < 100_000_000_000L
            ) parsed * 1000L else parsed
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Returns true only when cached hero data was written into the views. A disk hit is promoted
     * to memory so later calls skip the disk.
     */
    private fun aplicarHeroPremium3DoCache(fallbackItem: MovieItem?): Boolean {
        try {
            val hero0 = HomeMemoryCache.getPremium3HeroOrNull()
                ?: HomeDiskCache.loadPremium3Hero(this)?.also {
                    HomeMemoryCache.putPremium3Hero(it)
                }
                ?: return false
            val hero: HomeMemoryCache.Premium3HeroData = hero0

            // A cached hero for a different movie is rejected. Ids are compared when both are
            // present, otherwise trimmed names are compared ignoring case.
            if (fallbackItem != null) {
                val sameById = hero.movieId.isNotBlank() && fallbackItem.movieId.isNotBlank()
                val sameProvider = if (sameById) hero.movieId == fallbackItem.movieId else
                    hero.movieName.trim().equals(fallbackItem.nome.trim(), ignoreCase = true)
                if (!sameProvider) return false
            }

            if (fallbackItem != null) currentFeaturedMovie = fallbackItem

            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"

            txtFeaturedTitle?.text = hero.displayTitle
                .takeIf { it.isNotBlank() }
                ?: (fallbackItem?.nome ?: "Top Filmes")

            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.let { txtMeta ->
                val parts = StringBuilder()
                // Yields e.g. "•  2023  •  Drama". With only genres there is no leading bullet.
                if (hero.releaseYear.isNotBlank()) parts.append("•  ").append(hero.releaseYear)
                if (hero.genresText.isNotBlank()) {
                    if (parts.isNotEmpty()) parts.append("  •  ")
                    parts.append(hero.genresText)
                }
                txtMeta.text = parts.toString()
            }

            txtFeaturedStars?.text = hero.starsText.ifBlank { TmdbRatingFallback.star(hero.displayTitle.ifBlank { hero.movieName }) }
            txtFeaturedOverview?.text = hero.overview.ifBlank { "Sem sinopse disponível." }

            // Backdrop first, then poster, then the provider's own image.
            val imagemHero = hero.backdropUrl.ifBlank {
                hero.posterUrl.ifBlank { normalizarUrlImagem(fallbackItem?.logo) }
            }

            carregarBackdropArredondado(imagemHero, imgFeaturedBackdrop)
            preloadPremium3HeroAssets(hero, fallbackItem)

            // A failure to mark readiness must not undo the hero that was already applied.
            try { HomeWarmCache.markPremium3AboveFoldReady() } catch (_: Exception) {}

            return true
        } catch (_: Exception) {
            return false
        }
    }

    private fun atualizarHeroPremium3(
        item: MovieItem?,
        allowNetwork: Boolean = true
    ) {
        if (item == null) return

        currentFeaturedMovie = item

        val imagemFornecedor = normalizarUrlImagem(item.logo)

        // Cached data is shown first, with no network. A fetch follows only if nothing was applied
        // or the cached hero is incomplete.
        val heroAplicado = aplicarHeroPremium3DoCache(item)
        val heroCache = HomeMemoryCache.getPremium3HeroStaleOrNull()
        if (heroAplicado && (!allowNetwork || Premium3TmdbHeroResolver.isComplete(heroCache))) {
            return
        }

        // Placeholder from provider data until the TMDB result arrives.
        if (!heroAplicado) {
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"

            txtFeaturedTitle?.text = item.nome.ifBlank { "Top Filmes" }

            txtFeaturedStars?.text = item.tmdb_rating?.let {
                // One decimal, e.g. 7.46 shows "★ 7.5 / 10".
                String.format(Locale.US, "★ %.1f / 10", it)
            } ?: "Sem avaliação no TMDB"

            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.text = ""

            txtFeaturedOverview?.text = "Carregando informações do TMDB..."

            carregarBackdropArredondado(imagemFornecedor, imgFeaturedBackdrop)
            preloadPremium3HeroAssets(null, item)
        }

        if (!allowNetwork) return
        // Only one hero fetch runs at a time. A second request is dropped, not queued.
        if (!HomeMemoryCache.tryBeginPremium3HeroFetch()) return

        val heroExecutor = miscExec

        heroExecutor.execute {
            try {
                // Resolving returns early on null, but the finally block still releases the fetch
                // flag.
                val hero = buildPremium3HeroData(item, imagemFornecedor) ?: return@execute
                HomeMemoryCache.putPremium3Hero(hero)
                try { HomeDiskCache.savePremium3Hero(this@VxLauncherBridgeActivity, hero) } catch (_: Exception) {}
                preloadPremium3HeroAssets(hero, item)

                // The activity may have finished while the fetch ran, so views are touched only if
                // it is still active. Re-applying through the cache repeats the same-movie check.
                runOnUiThread {
                    if (isFinishing || isDestroyed || !activityAtiva) return@runOnUiThread
                    aplicarHeroPremium3DoCache(item)
                }
            } catch (_: Exception) {
            } finally {
                // Released on success, null result and exception alike, or no later fetch could
                // start.
                HomeMemoryCache.endPremium3HeroFetch()
            }
        }
    }

    /**
     * Network work. Called only from the background executor.
     */
    private fun buildPremium3HeroData(
        item: MovieItem,
        fallbackImage: String? = normalizarUrlImagem(item.logo)
    ): HomeMemoryCache.Premium3HeroData? {
        return Premium3TmdbHeroResolver.resolve(
            getHttp(),
            item,
            fallbackImage,
            limparSufixosIdioma(item.nome),
            getPREMIUM3_TMDB_KEY(),
            AppLanguageManager.tmdbLanguage()
        )
    }

    private fun abrirFeaturedPremium3() {
        val item = currentFeaturedMovie ?: return

        // The repository lookup runs off the UI thread. A failed or empty lookup falls back to the
        // featured item's own fields.
        recentExec.execute {
            val dbItem = try {
                if (item.movieId.isNotBlank()) {
                    repo.getMovieById(item.movieId)
                } else {
                    repo.getMovieByNameLike(item.nome)
                }
            } catch (_: Exception) {
                null
            }

            try {
                val playUrl = (dbItem?.url ?: item.url)
                    .trim()

                // Without a playable URL nothing is opened.
                if (playUrl.isBlank()) return@execute

                val title = dbItem?.nome ?: item.nome
                val logo = dbItem?.logo ?: item.logo
                // cover reuses the logo, as no separate cover field is read.
                val cover = dbItem?.logo ?: item.logo

                runOnUiThread {
                    try {
                        val intent = Intent(this, PlayerActivity::class.java).apply {
                            putExtra("url", playUrl)
                            putExtra("title", title)
                            putExtra("logo", logo)
                            putExtra("cover", cover)
                        }
                        startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun abrirFeaturedInfoPremium3() {
        val item = currentFeaturedMovie ?: return

        recentExec.execute {
            val dbItem = try {
                if (item.movieId.isNotBlank()) {
                    repo.getMovieById(item.movieId)
                } else {
                    repo.getMovieByNameLike(item.nome)
                }
            } catch (_: Exception) {
                null
            }

            try {
                runOnUiThread {
                    if (isFinishing || isDestroyed || !activityAtiva) return@runOnUiThread
                    try {
                        // Overview and year come from the last cached hero, stale or not, and are
                        // added only when one exists.
                        val heroCache = HomeMemoryCache.getPremium3HeroStaleOrNull()
                        val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                            putExtra("movie_id", dbItem?.movieId ?: item.movieId)
                            putExtra("title", dbItem?.nome ?: item.nome)
                            putExtra("url", dbItem?.url ?: item.url)
                            putExtra("logo", dbItem?.logo ?: item.logo)
                            putExtra("cover", dbItem?.logo ?: item.logo)
                            heroCache?.let {
                                putExtra("overview", it.overview)
                                if (it.releaseYear.isNotBlank()) putExtra("year", it.releaseYear)
                            }
                        }
                        startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun hasTopMoviesMinItems(): Boolean {
        val memory = HomeMemoryCache.getTop10Movies()
        // Memory counts only when fresh and holding at least 6 items. Otherwise disk is checked
        // without any freshness rule.
        if (!memory.isNullOrEmpty() && HomeMemoryCache.hasFreshTop10Movies() && memory.size >= 6) {
            return true
        }
        val disk = try {
            HomeDiskCache.loadTopMovies(this)
        } catch (_: Exception) {
            emptyList()
        }
        return disk.size >= 6
    }
}
