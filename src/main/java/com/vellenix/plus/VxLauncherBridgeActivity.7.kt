package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Hero and premium shelf rendering code: the immediate state of the premium 3 hero, its asset
// preloading, the hiding of the heavy premium 4 cards, the loading of the premium 4 home data
// and the setup of the games card.
//
// Members used here and declared in other parts of the class:
//   private fun getTMDB_KEY(): String
//   private fun openPrimarySection(section: String)
//   private fun configurarPremium4GamesCardLambda(activity: VxLauncherBridgeActivity, view: TextView?, item: RetroHomeGameItem?, view1: ImageView?)
//   private fun configurarPremium4OverlaysVisuais()
//   private fun configurarTituloPremium4(titleView: TextView?, title: String)
//   private fun carregarPremium4Tile(cacheKey: String, url: String, card: View?, image: ImageView?, titleView: TextView?, fallbackSection: String, onLoaded: (TmdbShelfItem) -> Unit)
//   private fun atualizarBackgroundPremium4(item: TmdbShelfItem?, z: Boolean), with a default for z
//   private fun <T> findViewByIdOrNull(id: Int): T?
//   private fun normalizarUrlImagem(url: String?): String?
//   private fun carregarBackdropArredondado(url: String, target: ImageView?)
class VxLauncherBridgeActivity : LocalizedActivity() {

    private var cardKids: View? = null
    private var cardNovelas: View? = null
    private var cardReleases: View? = null
    private var cardTrendingMovie: View? = null
    private var cardTrendingSeries: View? = null
    private var currentFeaturedMovie: MovieItem? = null
    private var heroStripContainer: LinearLayout? = null
    private var imgFeaturedBackdrop: ImageView? = null
    private var imgKids: ImageView? = null
    private var imgNovelas: ImageView? = null
    private var imgReleases: ImageView? = null
    private var imgTrendingMovie: ImageView? = null
    private var imgTrendingSeries: ImageView? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var kidsShelfContainer: LinearLayout? = null
    private var launchesContainer: LinearLayout? = null
    private var novelasShelfContainer: LinearLayout? = null
    private var premium4Kids: TmdbShelfItem? = null
    private var premium4Releases: TmdbShelfItem? = null
    private var premium4TrendingMovie: TmdbShelfItem? = null
    private var premium4TrendingSeries: TmdbShelfItem? = null
    private lateinit var repo: IPTVRepo
    private var top10Container: LinearLayout? = null
    private var top10SeriesContainer: LinearLayout? = null
    private var txtFeaturedBadge: TextView? = null
    private var txtFeaturedOverview: TextView? = null
    private var txtFeaturedStars: TextView? = null
    private var txtFeaturedTitle: TextView? = null
    private var txtGreeting: TextView? = null
    private var txtJogosPremiumLabel: TextView? = null
    private var txtKidsShelfLabel: TextView? = null
    private var txtKidsTitle: TextView? = null
    private var txtLaunchesLabel: TextView? = null
    private var txtNovelasShelfLabel: TextView? = null
    private var txtNovelasTitle: TextView? = null
    private var txtReleasesTitle: TextView? = null
    private var txtTop10Label: TextView? = null
    private var txtTop10SeriesLabel: TextView? = null
    private var txtTrendingMovieTitle: TextView? = null
    private var txtTrendingSeriesTitle: TextView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val miscExec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Fills the hero straight from cached data so it shows content before any network load. Every
     * failure is swallowed, leaving whatever text was already set.
     */
    private fun renderPremium3ImmediateState() {
        try {
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"
            txtFeaturedTitle?.text = currentFeaturedMovie?.nome?.takeIf { it.isNotBlank() } ?: "Top Filmes"
            // Stars and overview come only from the in-memory hero. A hero found only on disk
            // fills the title, meta and image below, not these two fields.
            txtFeaturedStars?.text = HomeMemoryCache.premium3HeroStaleOrNull?.starsText?.takeIf { it.isNotBlank() } ?: "★ --"
            txtFeaturedOverview?.text = HomeMemoryCache.premium3HeroStaleOrNull?.overview?.takeIf { it.isNotBlank() } ?: "Sem sinopse disponível."
            // Memory is tried first, then disk. A disk read failure counts as no cached hero.
            val cached = HomeMemoryCache.premium3HeroStaleOrNull ?: try {
                HomeDiskCache.loadPremium3Hero(this)
            } catch (_: Exception) {
                null
            }
            // Joins the year and genres with a bullet. With both set it shows "•  <year>  •
            // <genres>". With only genres there is no leading bullet, and with neither the text is
            // empty.
            findViewByIdOrNull<TextView>(R.id.txtFeaturedMeta)?.text = buildString {
                if (!cached?.releaseYear.isNullOrBlank()) append("•  ${cached?.releaseYear}")
                if (!cached?.genresText.isNullOrBlank()) {
                    if (isNotEmpty()) append("  •  ")
                    append(cached?.genresText)
                }
            }
            // A null memory list falls back to disk. A disk failure gives an empty list, so
            // firstMovie ends up null.
            val fallbackMovies = HomeMemoryCache.getTop10Movies() ?: try {
                HomeDiskCache.loadTopMovies(this)
            } catch (_: Exception) {
                emptyList()
            }
            val firstMovie = fallbackMovies?.firstOrNull()
            // The featured movie is replaced only when a list entry exists. Otherwise the previous
            // one is kept.
            if (firstMovie != null) currentFeaturedMovie = firstMovie
            // Order of preference: backdrop, then poster, then the first movie's normalized logo.
            val imageUrl = cached?.backdropUrl?.takeIf { it.isNotBlank() }
                ?: cached?.posterUrl?.takeIf { it.isNotBlank() }
                ?: normalizarUrlImagem(firstMovie?.logo)
            if (cached != null) {
                // A disk hit is promoted to memory with its original disk save time, so it keeps
                // its real age instead of looking freshly fetched. The current time is used only
                // when no positive save time is recorded.
                HomeMemoryCache.putPremium3Hero(cached, HomeDiskCache.getPremium3HeroSavedAt(this).takeIf { it > 0L } ?: System.currentTimeMillis())
            }
            if (!fallbackMovies.isNullOrEmpty()) {
                HomeMemoryCache.putTop10Movies(fallbackMovies, HomeDiskCache.getTopMoviesSavedAt(this).takeIf { it > 0L } ?: System.currentTimeMillis())
                // Overrides the earlier title whenever a movie list exists: the cached display
                // title wins, then the first movie's name.
                txtFeaturedTitle?.text = cached?.displayTitle?.takeIf { it.isNotBlank() } ?: firstMovie?.nome ?: "Top Filmes"
            }
            if (!imageUrl.isNullOrBlank()) {
                carregarBackdropArredondado(imageUrl, imgFeaturedBackdrop)
                preloadPremium3HeroAssets(cached, firstMovie)
            }
        } catch (_: Exception) {
        }
    }

    private fun preloadPremium3HeroAssets(
        cached: HomeMemoryCache.Premium3HeroData?,
        firstMovie: MovieItem?
    ) {
        try {
            // A set, so a poster equal to the backdrop is fetched only once.
            val urls = buildSet<String> {
                cached?.backdropUrl?.takeIf { it.isNotBlank() }?.let(::add)
                cached?.posterUrl?.takeIf { it.isNotBlank() }?.let(::add)
            }
            // Nothing to warm when the hero has no cached image URLs.
            if (urls.isEmpty()) return
            urls.take(2).forEach { raw ->
                val safeUrl = RemoteImageFailureGuard.sanitize(raw)
                // URLs that sanitize to blank are skipped rather than handed to Glide.
                if (safeUrl.isBlank()) return@forEach
                try {
                    // The application context ties the download to the app rather than this
                    // activity. downloadOnly keeps it in Glide's cache without decoding it into a
                    // view.
                    Glide.with(applicationContext)
                        .downloadOnly()
                        .load(safeUrl)
                        .preload()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun ocultarPremium4CardsPesados() {
        try {
            listOf(cardTrendingMovie, cardTrendingSeries, cardReleases, cardKids, cardNovelas).forEach {
                it?.visibility = View.GONE
            }
            // Images and titles are cleared as well as hidden, so the old content cannot reappear
            // when a card is shown again.
            listOf(imgTrendingMovie, imgTrendingSeries, imgReleases, imgKids, imgNovelas).forEach {
                it?.setImageDrawable(null)
            }
            listOf(txtTrendingMovieTitle, txtTrendingSeriesTitle, txtReleasesTitle, txtKidsTitle, txtNovelasTitle).forEach {
                it?.text = ""
            }
            heroStripContainer?.visibility = View.GONE
            launchesContainer?.visibility = View.GONE
            kidsShelfContainer?.visibility = View.GONE
            novelasShelfContainer?.visibility = View.GONE
            txtLaunchesLabel?.visibility = View.GONE
            txtKidsShelfLabel?.visibility = View.GONE
            txtNovelasShelfLabel?.visibility = View.GONE
            top10SeriesContainer?.visibility = View.GONE
            txtTop10SeriesLabel?.visibility = View.GONE
            jogosPremiumContainer?.visibility = View.GONE
            txtJogosPremiumLabel?.visibility = View.GONE
        } catch (_: Exception) {
        }
    }

    private fun carregarPremium4HomeData() {
        try {
            // A restore failure is ignored and the tiles below are still requested.
            Premium4HomeCache.restoreToMemory(this)
        } catch (_: Exception) {
        }
        heroStripContainer?.visibility = View.GONE
        // Unlike ocultarPremium4CardsPesados, this also hides the movie top-10 row and its label.
        top10Container?.visibility = View.GONE
        txtTop10Label?.visibility = View.GONE
        top10SeriesContainer?.visibility = View.GONE
        txtTop10SeriesLabel?.visibility = View.GONE
        launchesContainer?.visibility = View.GONE
        txtLaunchesLabel?.visibility = View.GONE
        kidsShelfContainer?.visibility = View.GONE
        txtKidsShelfLabel?.visibility = View.GONE
        novelasShelfContainer?.visibility = View.GONE
        txtNovelasShelfLabel?.visibility = View.GONE

        configurarPremium4OverlaysVisuais()

        // Each tile has its own cacheKey. Its callback stores the loaded item in the matching
        // premium4 field.
        carregarPremium4Tile(
            cacheKey = "trending_movie",
            url = "https://api.themoviedb.org/3/trending/movie/week?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
            card = cardTrendingMovie,
            image = imgTrendingMovie,
            titleView = txtTrendingMovieTitle,
            fallbackSection = "movies"
        ) { item ->
            premium4TrendingMovie = item
        }

        carregarPremium4Tile(
            cacheKey = "trending_series",
            url = "https://api.themoviedb.org/3/trending/tv/week?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false",
            card = cardTrendingSeries,
            image = imgTrendingSeries,
            titleView = txtTrendingSeriesTitle,
            fallbackSection = "series"
        ) { item ->
            premium4TrendingSeries = item
        }

        carregarPremium4Tile(
            cacheKey = "releases",
            url = "https://api.themoviedb.org/3/movie/now_playing?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&region=${AppLanguageManager.tmdbRegion()}",
            card = cardReleases,
            image = imgReleases,
            titleView = txtReleasesTitle,
            fallbackSection = "movies"
        ) { item ->
            premium4Releases = item
        }

        carregarPremium4Tile(
            cacheKey = "kids",
            url = "https://api.themoviedb.org/3/discover/movie?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&sort_by=popularity.desc&include_adult=false&with_genres=16,10751",
            card = cardKids,
            image = imgKids,
            titleView = txtKidsTitle,
            fallbackSection = "kids"
        ) { item ->
            premium4Kids = item
        }

        configurarPremium4GamesCard()
    }

    private fun configurarPremium4GamesCard() {
        // The novelas card slot hosts the games card. Without that view nothing is configured.
        val card = cardNovelas ?: return
        val img = imgNovelas
        val title = txtNovelasTitle
        val badge = findViewByIdOrNull<TextView>(R.id.txtNovelasBadge)
        card.visibility = View.VISIBLE
        badge?.text = "SUPER NINTENDO"
        configurarTituloPremium4(title, "Games SNES")
        card.setOnClickListener { openPrimarySection("games") }
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) atualizarBackgroundPremium4(null)
        }
        // Repository reads run on the single-thread executor, off the main thread. The result is
        // posted back because it touches views.
        miscExec.execute {
            // Home cache first, then the first favorite game as a fallback
            val cachedGame = try {
                repo.getRetroGamesHomeCache().firstOrNull()
            } catch (_: Exception) {
                null
            } ?: try {
                repo.listFavoriteRetroGames().firstOrNull()?.let {
                    RetroHomeGameItem(
                        title = it.title,
                        cover = it.cover,
                        platform = it.platform.ifBlank { "SNES" },
                        slug = it.slug
                    )
                }
            } catch (_: Exception) {
                null
            }
            mainHandler.post {
                // May receive a null game when both lookups fail or come back empty.
                configurarPremium4GamesCardLambda(this, title, cachedGame, img)
            }
        }
    }
}
