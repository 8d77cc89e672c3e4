/*
 * Shows the details screen for one movie. It reads the title, url, logo and category from the
 * launching Intent, fills any blank ones from the local database and then from a cached
 * movies.json, and loads the poster. TMDB metadata (overview, rating, year, runtime, genres,
 * backdrop) is fetched on a background thread, with a disk cache and an in-memory LRU in front of
 * it. A request token discards stale responses, and postUi drops UI work once the activity is
 * finishing or destroyed. Related movies are gathered in the background and rendered as cards that
 * open another instance of this screen. In TV mode, favorite and movie lookups go to the TV
 * repository first.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.DeviceExperienceManager
import com.vellenix.plus.R

import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.Normalizer
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread
import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fields hold three kinds of state: views looked up in onCreate, the movie's resolved fields,
 * and state shared between worker threads and the main thread (requestToken, the LRU caches and
 * destroyed). Worker threads started here read movieTitle, movieUrl and the other movie fields
 * directly, so those fields should only change in onCreate.
 */
class MovieDetailsActivity : Activity() {

    // chave TMDB vem da config remota
    private val TMDB_KEY: String
        get() = RemoteGeneralConfig.tmdbApiKey(this)

    /**
     * Read only by montarUrlFinal, which takes the "dns_selected" base from it before download and
     * cast.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: ImageView
    private lateinit var imgLogo: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtDescription: TextView
    private lateinit var txtAudio: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnShare: ImageButton
    private lateinit var btnFavHeart: ImageButton

    private lateinit var ratingBar: RatingBar
    private lateinit var relacionadosContainer: LinearLayout

    /**
     * Looked up with findViewByIdOrNull and every use goes through ?., so a layout without this
     * view still works; the same holds for the other nullable meta views below.
     */
    private var txtRatingValue: TextView? = null

    /**
     * If the layout lacks loadingMeta or metaBox, onCreate creates detached views instead. Later
     * code can then set their visibility and alpha without null checks.
     */
    private lateinit var loadingMeta: android.widget.ProgressBar
    private lateinit var metaBox: android.widget.LinearLayout

    // meta extra (UI)
    private var txtYear: TextView? = null
    private var txtCategory: TextView? = null

    private var txtDuration: TextView? = null
    private var txtRelatedHint: TextView? = null
    private var txtReadMore: TextView? = null
    private var txtMetaDot1: TextView? = null
    private var txtMetaDot2: TextView? = null

// dados base do filme
    private var movieTitle = ""
    /**
     * Starts from the Intent and may be filled from the local database or movies.json. The
     * favorite icon, play, cast and download all read this value.
     */
    private var movieUrl = ""
    private var movieLogo = ""
    private var movieCategory = ""
private var appLogo = ""

    /**
     * The local repository. It is the fallback for every lookup that tvRepo does not answer.
     */
    private lateinit var repo: IPTVRepo
    // Aberto pela TV: favoritos e filmes vêm do banco da TV, que o catálogo da TV preenche.
    private val tvRepo by lazy { if (DeviceExperienceManager.isTvMode(this)) com.vellenix.plus.IPTVRepo(applicationContext) else null }
    /**
     * Zero means no forced id, and TMDB is searched by title. A positive value skips the search,
     * and it is also the first part of the meta cache key.
     */
    private var forcedTmdbId: Int = 0
    /**
     * Created on first use. It is only used on worker threads, because httpGet blocks.
     */
    private val http: OkHttpClient by lazy { AppHttp.client }
/**
 * ✅ Controle de concorrência:
 * Cada vez que abrir um novo filme, tem um token novo.
 * Se um request demorar e o usuário já abriu outro filme, a resposta antiga é ignorada.
 */
private val requestToken = AtomicInteger(0)

/**
 * ✅ Cache em memória (LRU):
 * - meta: busca TMDB por título (chave normalizada)
 * - backdrop: evita reidratar/recarregar quando repetir
 */
private val backdropCache = LruCache<String, String>(90) // backdropUrl -> backdropUrl
/**
 * Keyed by buildMetaCacheKey, e.g. "0|matrix". Every read and write is wrapped in
 * synchronized(metaCache), because both the main thread and worker threads touch it.
 */
private val metaCache = LruCache<String, JSONObject>(60)  // key -> meta JSON

    /**
     * Runs postUi blocks on the main thread. onDestroy removes everything still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written in onDestroy on the main thread and read inside posted blocks. It works together
     * with the token bump in onDestroy to stop late UI updates.
     */
    @Volatile
    private var destroyed = false

    /**
     * The backdrop, poster and logo option sets are built the same way: automatic disk caching,
     * memory cache on, and no crossfade.
     */
    private val glideBackdropOpts: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    private val glidePosterOpts: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    private val glideLogoOpts: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    private val tmdbDiskKeyCache = LruCache<String, String>(120)



/**
 * Once non-blank, carregarBackdropUnico ignores every later URL, so the first backdrop applied
 * stays for the life of this activity. The local hero-cache fallback does not set it.
 */
private var currentBackdropUrl: String = ""

    /**
     * The order matters. Views must be found before the layout helpers run: configurarBotoesCast
     * uses btnShare, and aplicarCapaPrincipal uses imgPoster, txtTitle and btnPlay. The guest
     * check returns before any listener or loader is attached. The meta and related loaders start
     * last, so they see the fields after the local fill-in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseUrl.init(this)
        setContentView(R.layout.mobile_activity_movie_details)
        AppAccentManager.applyBlackBackground(this, com.vellenix.plus.R.id.mobile_rootMovieDetails)
        
        configurarMenu()
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuMovies)
        applyResponsiveInsets()
        // Used later by montarUrlFinal for the selected base address.
        prefs = mobileSharedPreferences( "iptv_player", Context.MODE_PRIVATE)
        repo = IPTVRepo(this)

        imgLogo = findViewById(R.id.mobile_imgLogo)
        txtTitle = findViewById(R.id.mobile_txtTitle)
        txtDescription = findViewById(R.id.mobile_txtDescription)
        txtAudio = findViewById(R.id.mobile_txtAudio)
        btnPlay = findViewById(R.id.mobile_btnPlay)
        btnShare = findViewById(R.id.mobile_btnShare)
        btnFavHeart = findViewById(R.id.mobile_btnFavHeart)
AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnSearch, R.id.mobile_btnPerfil, R.id.mobile_btnShare, R.id.mobile_btnFavHeart, R.id.mobile_btnDownload)
        AppAccentManager.styleFilledButton(btnPlay, this, 0x1F)
        // At this point the nullable meta views are not looked up yet, so only the poster frame
        // background takes effect. The second call further down also styles txtReadMore.
        applyMovieDetailsThemeAccents()
        try {
            findViewById<View?>(R.id.mobile_btnSearch)?.apply {
                setOnClickListener { finish() }
            }
        } catch (_: Exception) {}

        configurarBotoesCast()

        imgBackdrop = findViewById(R.id.mobile_imgBackdrop)

imgPoster = findViewById(R.id.mobile_imgPoster)
        ratingBar = findViewById(R.id.mobile_ratingBar)
        relacionadosContainer = findViewById(R.id.mobile_relacionadosContainer)
        ajustarPainelRelacionados()
        ajustarBackdropTopo()

// A missing view falls back to a detached ProgressBar that stays GONE. That keeps loadingMeta
// non-null for iniciarMetaRapido.
loadingMeta = findViewByIdOrNull(R.id.mobile_loadingMeta)
    ?: android.widget.ProgressBar(this).also { it.visibility = View.GONE }

metaBox = findViewByIdOrNull(R.id.mobile_metaBox)
    ?: LinearLayout(this).also { it.visibility = View.VISIBLE }
txtRatingValue = findViewByIdOrNull(R.id.mobile_txtRatingValue)
txtYear = findViewByIdOrNull(R.id.mobile_txtYear)
txtCategory = findViewByIdOrNull(R.id.mobile_txtCategory)
txtDuration = findViewByIdOrNull(R.id.mobile_txtDuration)
txtRelatedHint = findViewByIdOrNull(R.id.mobile_txtRelatedHint)
txtReadMore = findViewByIdOrNull(R.id.mobile_txtReadMore)
txtMetaDot1 = findViewByIdOrNull(R.id.mobile_txtMetaDot1)
txtMetaDot2 = findViewByIdOrNull(R.id.mobile_txtMetaDot2)

        applyMovieDetailsThemeAccents()


// ✅ sem tint no ícone do coração
btnFavHeart.imageTintList = null

        // Every missing extra becomes an empty string, so all the fill-in steps below only have to
        // test for blank.
        movieTitle = intent.getStringExtra("title") ?: ""
        movieUrl = intent.getStringExtra("url") ?: ""
        movieLogo = intent.getStringExtra("logo") ?: ""
	        movieCategory = intent.getStringExtra("category") ?: ""
		        appLogo = PanelBrandingManager.resolveLogoUrl(this, BaseUrl.apiImage("logo.png"))
        // Defaults to 0 when the caller did not pass an id, which means search by title.
        forcedTmdbId = intent.getIntExtra("tmdb_force_id", 0)

		        // A guest may open the movie only when the Intent sets guest_free or the category
		        // is public. Otherwise the locked dialog is shown and the return skips all wiring
		        // and loading, so no network request starts.
		        if (GuestMode.isGuest(this) && !intent.getBooleanExtra("guest_free", false) && !GuestMode.isPublicCategory(movieCategory)) {
		            GuestMode.showPremiumLocked(this, finishAfter = true)
		            return
		        }

		        if (movieTitle.isBlank()) movieTitle = ""
		
		        txtTitle.text = movieTitle
		        // A title with the standalone word "LEG", or a word starting with "LEGENDAD", in any case
		        // is labelled subtitled; everything else is labelled dubbed.
		        txtAudio.text = if (Regex("\\bLEG(\\b|ENDAD)").containsMatchIn(movieTitle.uppercase())) "LEG" else "DUB"

        // valores padrão
        txtRatingValue?.text = "★ 0,0"
        txtYear?.text = ""
        // "Filme" is shown until a category is resolved. The line is repeated after the fill-in
        // steps, and aplicarMetaNaUi replaces it with TMDB genres.
        txtCategory?.text = movieCategory.trim().ifBlank { "Filme" }
        txtDuration?.text = ""
        txtMetaDot1?.visibility = View.GONE
        txtMetaDot2?.visibility = View.GONE
        ratingBar.rating = 0f

        txtDescription.text = ""
// ✅ descrição sempre em branco claro
txtDescription.setTextColor(0xFFEDEDED.toInt())

// ✅ Ver mais / Ver menos (5 linhas)
txtReadMore?.setOnClickListener {
    // Expansion is judged by maxLines alone. aplicarCapaPrincipal has already set 2 to 4 lines, so
    // the first tap raises it to 20, and the next tap sets it to 5.
    val isExpanded = txtDescription.maxLines > 5
    if (!isExpanded) {
        txtDescription.maxLines = 20
        txtReadMore?.text = "Ver menos"
    } else {
        txtDescription.maxLines = 5
        txtReadMore?.text = "Ver mais"
    }
}

        // limpa o backdrop até o TMDB responder
try { imgBackdrop.setImageDrawable(null) } catch (_: Exception) {}
        
// The Glide load of appLogo runs only when the branding manager throws, not when it simply shows
// nothing.
try {
    com.vellenix.plus.PanelBrandingManager.loadLogo(this, imgLogo, forceFetch = false)
} catch (_: Exception) {
    Glide.with(this)
        .load(appLogo)
        .apply(glideLogoOpts)
        .into(imgLogo)
}
// This runs before any image or text arrives, so the sizes are fixed before Glide computes its
// target dimensions.
aplicarCapaPrincipal()


// 1) Completa campos faltantes pelo banco local
if (movieTitle.isNotBlank()) {
    // Only blank fields are overwritten, so values from the Intent always take priority over the
    // database match.
    try {
        filmePorNome(movieTitle)?.let { m ->
            if (movieUrl.isBlank()) movieUrl = m.url
            if (movieLogo.isBlank()) movieLogo = m.logo.ifBlank { m.url }
            if (movieCategory.isBlank()) movieCategory = m.category
            if (movieTitle.isBlank()) movieTitle = m.nome
            txtTitle.text = movieTitle
        }
    } catch (_: Exception) {}
}

// 2) Se ainda faltar coisa, recupera do movies.json em cache local
if (movieUrl.isBlank() || movieLogo.isBlank() || movieCategory.isBlank()) {
    // This step runs only if something is still blank after the database step. A blank title makes
    // the lookup return null, so nothing is filled. The "logo" key falls back to "poster", and
    // "name" falls back to "movie".
    getMovieFromLocalJson(movieTitle)?.let { m ->
        if (movieUrl.isBlank()) movieUrl = m.optString("url", "").trim()
        if (movieLogo.isBlank()) movieLogo = m.optString("logo", m.optString("poster", "")).trim()
        if (movieCategory.isBlank()) movieCategory = m.optString("category", "").trim()
        if (movieTitle.isBlank()) movieTitle = m.optString("name", m.optString("movie", "")).trim()
        try { txtTitle.text = movieTitle } catch (_: Exception) {}
    }
}

txtCategory?.text = movieCategory.trim().ifBlank { "Filme" }

// When no logo is known, the repo poster found by title is also stored in movieLogo. Play, cast,
// download and continue-watching then pass it on.
if (movieLogo.isNotEmpty()) {
    Glide.with(this)
        .load(movieLogo)
        .apply(glidePosterOpts)
        .override(dp(170), dp(220))
        .into(imgPoster)
} else {
    try {
        val poster = repo.getMoviePoster(movieTitle)
        if (poster.isNotBlank()) {
            movieLogo = poster
            Glide.with(this)
                .load(movieLogo)
                .apply(glidePosterOpts)
                .override(dp(195), dp(280))
                .into(imgPoster)
        }
    } catch (_: Exception) {}
}

        atualizarIconeFavorito()

// Each call starts its own worker thread. The continue-watching save and the player launch
// therefore run independently of each other.
btnPlay.setOnClickListener {
    salvarContinuarAssistindoAntesDeAbrir()
    abrirFilmeNoPlayerLocal(movieTitle, movieLogo)
}

// ✅ Compartilhar/Transmitir na TV via Chromecast.
        btnShare.setOnClickListener {
            compartilharTelaCast()
        }

// Nothing happens unless filmePorNome finds a match. The toggle passes the matched record's
// fields, not the Intent values, and then the icon is refreshed.
btnFavHeart.setOnClickListener {
    val m = filmePorNome(movieTitle) ?: return@setOnClickListener
    tvRepo?.toggleFavorite("movie", m.nome, m.logo, m.url, m.category) ?: repo.toggleFavorite("movie", m.nome, m.logo, m.url,m.category)
    atualizarIconeFavorito()
}

// Mirrors focus into the selected state, so D-pad focus on TV gets a visible state on the heart.
btnFavHeart.setOnFocusChangeListener { v, hasFocus ->
    try { v.isSelected = hasFocus } catch (_: Exception) {}
}

btnDownload = findViewById<ImageButton>(R.id.mobile_btnDownload)
// Guests get the locked dialog. Only non-guests reach baixarFilme.
btnDownload.setOnClickListener {
    if (GuestMode.isGuest(this)) {
        GuestMode.showPremiumLocked(this)
    } else {
        baixarFilme()
    }
}

// Both loaders read movieTitle and movieCategory after the fill-in steps above. The token taken
// inside iniciarMetaRapido marks this screen's request.
iniciarMetaRapido()
carregarRelacionadosInteligente()
}

/**
 * Only the bottom system-bar inset is used. For example, with a 48px navigation bar at density 2,
 * the menu gets 64px bottom padding and a height of 176px (128 + 48).
 */
private fun applyResponsiveInsets() {
    val root = findViewById<View?>(R.id.mobile_rootMovieDetails) ?: return
    val scroll = findViewById<View?>(R.id.mobile_scrollDetails)
    val bottom = findViewById<View?>(R.id.mobile_bottomMenu)

    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Detalhes de filme deve ficar colado ao topo, sem faixa preta.
        scroll?.setPadding(scroll.paddingLeft, 0, scroll.paddingRight, 0)

        bottom?.apply {
            setPadding(paddingLeft, paddingTop, paddingRight, bars.bottom + dp(8))
            layoutParams?.let { lp ->
                lp.height = dp(64) + bars.bottom
                layoutParams = lp
            }
        }
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
}

/**
 * The target height is 52% of the screen height, clamped to 330..520dp. For example, 2400px at
 * density 3 gives 1248px, which lies inside 990..1560. 1280px at density 2 gives 665px, just above
 * the 660px minimum.
 */
private fun ajustarBackdropTopo() {
    try {
        val screenH = resources.displayMetrics.heightPixels
        val target = (screenH * 0.52f).toInt()
            .coerceAtLeast(dp(330))
            .coerceAtMost(dp(520))

        findViewById<View?>(R.id.mobile_backdropLayer)?.let { backdrop ->
            backdrop.layoutParams?.let { lp ->
                lp.height = target
                backdrop.layoutParams = lp
            }
        }

        // O overlay deve ter exatamente a mesma altura do backdrop.
        // Se ficar mais curto, aparece uma linha no meio da capa.
        findViewById<View?>(R.id.mobile_backdropOverlay)?.let { overlay ->
            overlay.layoutParams?.let { lp ->
                lp.height = target
                overlay.layoutParams = lp
            }
        }
    } catch (_: Exception) {}
}

/**
 * Blank URLs are ignored. The first non-blank URL is stored and loaded, and any different URL
 * after that is also ignored. Glide is asked to fit the screen width by the backdrop layer's
 * height, or 430dp when that height is unavailable.
 */
private fun carregarBackdropUnico(url: String) {
    val clean = url.trim()
    if (clean.isBlank()) return

    // Não troque backdrop durante o mesmo filme.
    if (currentBackdropUrl == clean) return
    if (currentBackdropUrl.isNotBlank()) return

    currentBackdropUrl = clean

    try {
        Glide.with(this)
            .load(clean)
            .apply(glideBackdropOpts)
            .override(resources.displayMetrics.widthPixels, findViewById<View?>(R.id.mobile_backdropLayer)?.layoutParams?.height ?: dp(430))
            .into(imgBackdrop)
    } catch (_: Exception) {}
}

/**
 * Tries a hero-cache row matching the title, then the latest row. The file at the row's first
 * element must exist. Because currentBackdropUrl is left unchanged, a later TMDB backdrop can
 * still replace this image.
 */
private fun carregarBackdropCacheLocal() {
    try {
        val row = repo.getHeroCacheLike(movieTitle) ?: repo.getLatestHeroCache() ?: return
        val path = row.first ?: return
        if (path.isBlank()) return
        val f = java.io.File(path)
        if (!f.exists()) return
        Glide.with(this)
            .load(f)
            .apply(glideBackdropOpts)
            .into(imgBackdrop)
    } catch (_: Exception) {}
}

/**
 * Creates the directory on demand. A failed mkdirs is not reported, and the read that follows
 * simply finds no file.
 */
private fun mobileCacheDir(): java.io.File {
    val dir = java.io.File(mobileFilesDir, "iptv_cache")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

private fun cacheFile(name: String): java.io.File = java.io.File(mobileCacheDir(), name)

private fun tmdbCacheDir(): File {
    val dir = File(mobileFilesDir, "tmdb_cache")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

/**
 * Every character other than letters, digits, underscore, hyphen and dot becomes an underscore.
 * For example, the key "0|matrix reloaded" maps to meta_0_matrix_reloaded.json.
 */
private fun tmdbMetaFile(key: String): File {
    val safe = key.replace(Regex("""[^a-zA-Z0-9_\-\.]"""), "_")
    return File(tmdbCacheDir(), "meta_$safe.json")
}

/**
 * Files shorter than 10 bytes count as absent, and any read or parse error gives null. There is no
 * expiry; a disk hit is shown first and then refreshed by garantirMetaAtualizado.
 */
private fun readTmdbDiskCache(key: String): JSONObject? {
    return try {
        val f = tmdbMetaFile(key)
        if (!f.exists() || f.length() < 10) null else JSONObject(f.readText(Charsets.UTF_8))
    } catch (_: Exception) { null }
}

/**
 * Overwrites the whole file. Write errors are ignored, so the in-memory cache still works without
 * the disk.
 */
private fun writeTmdbDiskCache(key: String, obj: JSONObject) {
    try {
        tmdbMetaFile(key).writeText(obj.toString(), Charsets.UTF_8)
    } catch (_: Exception) {}
}

/**
 * Expects a JSON object whose "items" field is an array. Anything else, or a file under 10 bytes,
 * gives null.
 */
private fun readLocalJsonArray(fileName: String): JSONArray? {
    return try {
        val f = cacheFile(fileName)
        if (!f.exists() || f.length() < 10) return null
        JSONObject(f.readText()).optJSONArray("items")
    } catch (_: Exception) { null }
}

/**
 * Entries without a name or url are skipped. Only an entry scoring above 0 can be returned, so
 * when no words match this gives null. It stops early only on a perfect score.
 */
private fun getMovieFromLocalJson(nome: String): JSONObject? {
    val key = nome.trim()
    if (key.isBlank()) return null

    val items = readLocalJsonArray("movies.json") ?: return null
    val wanted = normKey(key)
    var best: JSONObject? = null
    var bestScore = 0

    for (i in 0 until items.length()) {
        val obj = items.optJSONObject(i) ?: continue
        val name = obj.optString("name", obj.optString("movie", "")).trim()
        val url = obj.optString("url", "").trim()
        if (name.isBlank() || url.isBlank()) continue

        // Both names go through normKey, so case, accents and punctuation do not matter. For
        // example, "Ação!" becomes "acao" and scores 100 against "acao". On a tie, the earlier
        // entry is kept because the comparison is strict.
        val score = similarityScore(wanted, normKey(name))
        if (score > bestScore) {
            bestScore = score
            best = obj
            if (score >= 99) return obj
        }
    }

    return best
}

/**
 * Returns null when the best match has no name or url, and the activity's own fields are left
 * unchanged.
 */
private fun openMovieFromLocalJson(nome: String): MovieItem? {
    val obj = getMovieFromLocalJson(nome) ?: return null
    val name = obj.optString("name", obj.optString("movie", "")).trim()
    val logo = obj.optString("logo", obj.optString("poster", "")).trim()
    val url = obj.optString("url", "").trim()
    val cat = obj.optString("category", "").trim()
    if (name.isBlank() || url.isBlank()) return null
    return MovieItem(name, logo, url, cat)
}

/**
 * Runs on a worker thread. Intent and resolved fields win over the lookup, the logo falls back to
 * the url, and nothing is saved without a url. The position is always 0, so the entry records the
 * movie, not a playback point.
 */
private fun salvarContinuarAssistindoAntesDeAbrir() {
    thread {
        try {
            val nome = movieTitle.trim()
            if (nome.isBlank()) return@thread

            var m: MovieItem? = null
            try { m = filmePorNome(nome) } catch (_: Exception) {}
            if (m == null) m = openMovieFromLocalJson(nome)

            val finalUrl = movieUrl.ifBlank { m?.url ?: "" }.trim()
            val finalLogo = movieLogo.ifBlank { m?.logo ?: "" }.trim()
            val finalCat = movieCategory.ifBlank { m?.category ?: "" }.trim()

            if (finalUrl.isBlank()) return@thread

            repo.saveContinueWatching(
                tipo = "movie",
                nome = nome,
                logo = finalLogo.ifBlank { finalUrl },
                url = finalUrl,
                category = finalCat,
                position = 0L
            )
        } catch (_: Exception) {}
    }
}

/**
 * The destroyed and finishing checks run when the block executes, not when it is posted. Any
 * Throwable inside the block is swallowed, so a failed UI update never crashes the activity.
 */
private fun postUi(block: () -> Unit) {
    mainHandler.post {
        try {
            if (destroyed || isFinishing || isDestroyed) return@post
            block()
        } catch (_: Throwable) {}
    }
}

// ===============================
// PLAYER LOCAL
// ===============================
private fun abrirFilmeNoPlayerLocal(nome: String, logo: String) {
    // The database and file lookups run off the main thread, and only the Intent launch is posted
    // back. With no url from any source, nothing happens and no message is shown. The title
    // prefers movieTitle, then the matched name, then the argument.
    thread {
        try {
            val m = (try { filmePorNome(nome) } catch (_: Exception) { null })
                ?: openMovieFromLocalJson(nome)
            val detailsUrl = (movieUrl.ifBlank { m?.url ?: "" }).trim()
            val finalUrl = detailsUrl
            val finalTitle = movieTitle.ifBlank { m?.nome ?: nome }.trim()

            val finalLogo = movieLogo.ifBlank { m?.logo ?: logo }.trim()

            if (finalUrl.isBlank()) return@thread

            postUi {
                val i = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("url", finalUrl)
                    putExtra("title", finalTitle)
                    putExtra("is_live", false)
                    // Both the poster and logo extras are sent only when a logo is known.
                    if (finalLogo.isNotBlank()) {
                        putExtra("poster", finalLogo)
                        putExtra("logo", finalLogo)
                    }
                }
                startActivity(i)
            }
        } catch (_: Exception) { }
    }
}

/**
 * Taking a new token invalidates any work still running from an earlier request. The disk cache is
 * read synchronously on the main thread and shown at once. A memory hit is shown too, so with both
 * present the UI is filled twice. Every path still ends with a network refresh on a worker thread.
 */
private fun iniciarMetaRapido() {
    val token = requestToken.incrementAndGet()
    val key = buildMetaCacheKey()

    loadingMeta.visibility = View.VISIBLE
    try { metaBox.alpha = 0.92f } catch (_: Exception) {}

    val disk = readTmdbDiskCache(key)
    if (disk != null) {
        aplicarMetaNaUi(token, disk, fromCache = true)
    }

    val inMem = synchronized(metaCache) { metaCache.get(key) }
    if (inMem != null) {
        aplicarMetaNaUi(token, inMem, fromCache = true)
        thread { garantirMetaAtualizado(token, key) }
        return
    }

    // On a disk-only hit, memory is warmed with the disk copy, so a repeat within this activity
    // skips the disk read.
    if (disk != null) {
        synchronized(metaCache) { metaCache.put(key, disk) }
        thread { garantirMetaAtualizado(token, key) }
        return
    }

    thread { garantirMetaAtualizado(token, key) }
}

/**
 * The token is checked before the network call and again inside the posted block, so a newer
 * request or onDestroy stops both the fetch and the UI update. On success the result goes to both
 * caches before the UI sees it.
 */
private fun garantirMetaAtualizado(token: Int, key: String) {
    if (token != requestToken.get()) return

    val meta = try { fetchMetaFromTmdb() } catch (_: Exception) { null }
    if (meta != null) {
        synchronized(metaCache) { metaCache.put(key, meta) }
        writeTmdbDiskCache(key, meta)
    }

    postUi {
        if (token != requestToken.get()) return@postUi

        // On failure, any cached text already shown stays. The local hero backdrop is tried only
        // if no backdrop has been loaded yet.
        if (meta != null && !isDestroyed && !destroyed) {
            aplicarMetaNaUi(token, meta, fromCache = false)
        } else {
            // fallback: backdrop do cache local se TMDB falhar
            if (currentBackdropUrl.isBlank()) carregarBackdropCacheLocal()
            loadingMeta.visibility = View.GONE
            try { metaBox.alpha = 1f } catch (_: Exception) {}
            if (txtDescription.text.isNullOrBlank()) {
                txtDescription.text = ""
            }
        }
    }
}

/**
 * A title that cleans to blank returns null before the forced id is checked, so no request is made
 * even with an id. Otherwise it searches TMDB in pt-BR unless forcedTmdbId is positive, then
 * fetches the details and reduces them to a small JSON with ok, overview, rating, year, runtime,
 * genres and backdrop.
 */
private fun fetchMetaFromTmdb(): JSONObject? {
    val titleClean = limparTitulo(movieTitle)
    if (titleClean.isBlank()) return null

    val tmdbId: Int = forcedTmdbId.takeIf { it > 0 } ?: run {
        val q = URLEncoder.encode(titleClean, "UTF-8")
        val searchUrl =
            "https://api.themoviedb.org/3/search/movie?api_key=$TMDB_KEY&language=pt-BR&query=$q"

        val searchJson = httpGet(searchUrl).takeIf { it.isNotBlank() } ?: return null
        val root = JSONObject(searchJson)
        val results = root.optJSONArray("results") ?: return null
        if (results.length() <= 0) return null

        val wanted = normKey(titleClean)
        // Starting at -1 means even a score of 0 selects a result. When no names match, the first
        // usable result is taken.
        var bestScore = -1
        var bestObj: JSONObject? = null

        for (i in 0 until results.length()) {
            val obj = results.optJSONObject(i) ?: continue
            val name = obj.optString("title", obj.optString("name", "")).trim()
            if (name.isBlank()) continue
            val got = normKey(name)
            val score = similarityScore(wanted, got)
            if (score > bestScore) {
                bestScore = score
                bestObj = obj
                if (score >= 99) break
            }
        }

        // A result without an id gives 0, which the check below turns into null.
        bestObj?.optInt("id", 0) ?: 0
    }

    if (tmdbId <= 0) return null

    val detailsUrl = "https://api.themoviedb.org/3/movie/$tmdbId?api_key=$TMDB_KEY&language=pt-BR"
    val detailsJson = httpGet(detailsUrl).takeIf { it.isNotBlank() } ?: return null
    val d = JSONObject(detailsJson)

    val overview = d.optString("overview", "").trim()
    val rating = d.optDouble("vote_average", 0.0)
    val backdrop = d.optString("backdrop_path", "").trim()

    // The year is the first four characters, so "2003-05-15" gives "2003", and a shorter value
    // gives an empty year.
    val releaseDate = d.optString("release_date", "").trim() // yyyy-MM-dd
    val runtimeMin = d.optInt("runtime", 0)

    val genresArr = d.optJSONArray("genres")
    val genres = mutableListOf<String>()
    if (genresArr != null) {
        for (i in 0 until genresArr.length()) {
            val g = genresArr.optJSONObject(i) ?: continue
            val name = g.optString("name", "").trim()
            if (name.isNotBlank()) genres.add(name)
            // Stops after two genre names, so the stored string looks like "Ação, Drama" at most.
            if (genres.size >= 2) break // ✅ já deixa curtinho direto aqui
        }
    }

    return JSONObject().apply {
        put("ok", true)
        put("overview", overview)
        put("rating", rating)
        put("year", if (releaseDate.length >= 4) releaseDate.substring(0, 4) else "")
        put("runtime", runtimeMin)
        put("genres", genres.joinToString(", ")) // ✅ salva já no "Gênero, Gênero 2"
        // Holds a full w1280 image URL built from the path, or an empty string, which
        // aplicarMetaNaUi treats as no backdrop.
        put("backdrop", if (backdrop.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdrop" else "")
    }
}

/**
 * Ignores metadata from an outdated token. A blank overview leaves the current text as it is,
 * whether the metadata came from the cache or not.
 */
private fun aplicarMetaNaUi(token: Int, meta: JSONObject, fromCache: Boolean) {
    if (token != requestToken.get()) return

    val overview = meta.optString("overview", "")
    val rating = meta.optDouble("rating", 0.0)
    val backdrop = meta.optString("backdrop", "")

    val year = meta.optString("year", "").trim()
    val runtime = meta.optInt("runtime", 0)
    val genres = meta.optString("genres", "").trim()

    loadingMeta.visibility = View.GONE
    try { metaBox.alpha = 1f } catch (_: Exception) {}

    if (overview.isNotBlank()) {
        txtDescription.text = overview
    } else if (!fromCache) {
        if (txtDescription.text.isNullOrBlank()) txtDescription.text = ""
    }

    // The TMDB vote is 0..10 and the bar shows 0..5. For example, 7.6 gives 3.8 stars and the
    // label "★ 7,6", with the pt-BR comma.
    val stars01 = (rating / 2.0).toFloat().coerceIn(0f, 5f)
    ratingBar.rating = stars01

    if (rating > 0.0) {
        txtRatingValue?.text = "★ " + String.format(Locale("pt", "BR"), "%.1f", rating)
    } else {
        txtRatingValue?.text = "★ 0,0"
    }

    // Falls back to the resolved category and then to "Filme", so the category label is never
    // empty.
    val safeGenres = if (genres.isNotBlank()) genres else movieCategory.trim().ifBlank { "Filme" }

    txtYear?.text = year
    txtCategory?.text = safeGenres
    txtDuration?.text = formatRuntime(runtime)

    // The first dot shows when there is a year, and the second only when both the year and the
    // genres are present.
    txtMetaDot1?.visibility = if (year.isNotBlank()) View.VISIBLE else View.GONE
    txtMetaDot2?.visibility = if (year.isNotBlank() && safeGenres.isNotBlank()) View.VISIBLE else View.GONE

    // The cache key is the trimmed, lowercased URL, and both branches load a URL string.
    // carregarBackdropUnico still refuses it if a backdrop is already set.
    if (backdrop.isNotEmpty()) {
        val bk = backdropCacheKey(backdrop)
        val local = synchronized(backdropCache) { backdropCache.get(bk) }
        if (local != null) {
            carregarBackdropUnico(local)
        } else {
            synchronized(backdropCache) { backdropCache.put(bk, backdrop) }
            carregarBackdropUnico(backdrop)
        }
    }
}

/**
 * For example, the title "Matrix (1999) 4K" with no forced id cleans to "Matrix", which gives the
 * key "0|matrix".
 */
private fun buildMetaCacheKey(): String {
    val t = limparTitulo(movieTitle).lowercase(Locale.ROOT)
    return "${forcedTmdbId}|${t}"
}

private fun backdropCacheKey(url: String): String {
    return url.trim().lowercase(Locale.ROOT)
}

/**
 * Sizes the header from screen height and width. The first matching breakpoint wins: under 640dp
 * is compact, under 720dp is short, and under 800dp or a width of at most 380dp is tight. For
 * example, the default 144dp poster is 214dp tall (144 × 1.49, truncated).
 */
private fun aplicarCapaPrincipal() {
    val poster = findViewById<FrameLayout>(R.id.mobile_posterFrame)
    val dm = resources.displayMetrics
    val screenWdp = dm.widthPixels / dm.density
    val screenHPx = dm.heightPixels
    val compactHeight = screenHPx < dp(640)
    val shortHeight = screenHPx < dp(720)
    val tvOrTightLands = screenHPx < dp(800) || screenWdp <= 380f

    val panel = findViewById<LinearLayout>(R.id.mobile_panelDetails)
    panel?.setPadding(
        if (screenWdp <= 340f) dp(14) else dp(18),
        if (compactHeight) dp(88) else if (shortHeight) dp(104) else if (tvOrTightLands) dp(126) else dp(148),
        if (screenWdp <= 340f) dp(14) else dp(18),
        if (shortHeight) dp(4) else dp(8)
    )

    val posterWdp = when {
        compactHeight -> 112
        shortHeight -> 122
        screenWdp <= 340f -> 124
        screenWdp <= 380f -> 134
        else -> 144
    }

    val h = (posterWdp * 1.49f).toInt()

    poster.layoutParams = poster.layoutParams.apply {
        width = dp(posterWdp)
        height = dp(h)
    }

    try {
        val lp = poster.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            lp.marginEnd = dp(if (tvOrTightLands) 14 else 20)
            poster.layoutParams = lp
        }
    } catch (_: Exception) {}

    // The image fills the frame and is clipped to 26dp rounded corners.
    imgPoster.layoutParams = FrameLayout.LayoutParams(-1, -1)
    imgPoster.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, dp(26).toFloat())
        }
    }
    imgPoster.clipToOutline = true

    val titleSp = when {
        compactHeight -> 18f
        shortHeight -> 19f
        tvOrTightLands -> 20f
        else -> 22f
    }

    val descSp = when {
        screenWdp <= 340f -> 13.5f
        compactHeight -> 13.5f
        else -> 15f
    }

    try {
        txtTitle.maxLines = 1
        txtTitle.isSingleLine = true
        txtTitle.ellipsize = TextUtils.TruncateAt.END
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
    } catch (_: Exception) {}

    try {
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSp)
        // These 2 to 4 lines are the collapsed state that the read-more toggle treats as not
        // expanded.
        txtDescription.maxLines = when { compactHeight -> 2; shortHeight -> 3; else -> 4 }
    } catch (_: Exception) {}

    try {
        btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, when { compactHeight -> 14f; screenWdp <= 340f -> 14f; else -> 16f })
    } catch (_: Exception) {}

    findViewById<View?>(R.id.mobile_actionsRow)?.let { row ->
        (row.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            lp.topMargin = dp(if (compactHeight) 12 else if (shortHeight) 16 else 20)
            row.layoutParams = lp
        }
    }

    try {
        btnPlay.layoutParams = btnPlay.layoutParams.apply {
            height = dp(if (compactHeight) 48 else if (shortHeight) 52 else 56)
        }
    } catch (_: Exception) {}

    findViewById<View?>(R.id.mobile_relatedHeader)?.let { header ->
        (header.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            lp.topMargin = dp(if (compactHeight) 10 else if (shortHeight) 14 else 18)
            lp.bottomMargin = dp(if (shortHeight) 6 else 8)
            header.layoutParams = lp
        }
    }

    // The panel starts as wrap-content with no weight. renderRelacionados later gives it a fixed
    // height based on the card size.
    findViewById<View?>(R.id.mobile_relatedGlassPanel)?.let { panelView ->
        val lp = panelView.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
            panelView.layoutParams = lp
        }
    }

    // Only narrow or short screens shrink the three action columns and their 42dp icons.
    if (tvOrTightLands || compactHeight) {
        resizeActionColumn(R.id.mobile_castActionWrap, 48, R.id.mobile_btnShare, 42)
        resizeActionColumn(R.id.mobile_favActionWrap, 54, R.id.mobile_btnFavHeart, 42)
        resizeActionColumn(R.id.mobile_downloadActionWrap, 48, R.id.mobile_btnDownload, 42)
    }
}

/**
 * Either view may be missing from the layout, and a missing one is skipped.
 */
private fun resizeActionColumn(wrapId: Int, wrapDp: Int, imgId: Int, imgDp: Int) {
    try {
        findViewById<View?>(wrapId)?.let { wrap ->
            wrap.layoutParams = wrap.layoutParams?.apply { width = dp(wrapDp) }
        }
        findViewById<View?>(imgId)?.let { img ->
            img.layoutParams = img.layoutParams?.apply { width = dp(imgDp); height = dp(imgDp) }
        }
    } catch (_: Exception) {}
}

/**
 * Favorite state is keyed by movieUrl, checked in the TV repo first when in TV mode. The filled
 * heart gets the accent tint and the outline heart gets white.
 */
private fun atualizarIconeFavorito() {
    val isFav = tvRepo?.isFavorite("movie", movieUrl) ?: repo.isFavorite("movie", movieUrl)

    try {
        btnFavHeart.setImageResource(
            if (isFav) R.drawable.mobile_ic_heart_filled else R.drawable.mobile_ic_heart_outline
        )

        // favorito: cor de destaque. outline: branco.
        btnFavHeart.setColorFilter(if (isFav) AppAccentManager.getAccentColor(this) else 0xFFFFFFFF.toInt())
    } catch (_: Exception) {}

    try {
        btnFavHeart.contentDescription = if (isFav) "Remover dos favoritos" else "Adicionar aos favoritos"
    } catch (_: Exception) {}

    // ✅ apenas marca estado (não muda alpha, não muda background, não muda scale)
    try { btnFavHeart.isSelected = isFav } catch (_: Exception) {}
}



/**
 * Runs on a worker thread and builds up to 12 related movies in three stages: same category, title
 * similarity, then random picks. It skips the current title (case-insensitive), adult entries and
 * URLs already picked. For example, "Matrix Reloaded" gives the words matrix and reloaded. A title
 * whose words are all 3 letters or shorter skips the similarity stage.
 */
private fun carregarRelacionadosInteligente() {
    thread {
        val out = ArrayList<MovieItem>(12)

        val titleLower = limparTitulo(movieTitle).lowercase(Locale.getDefault())
        val words = titleLower
            .split(" ")
            .filter { it.length > 3 }
            .distinct()

        val cat = movieCategory.trim()
        if (cat.isNotBlank()) {
            try {
                val byCat = tvRepo?.listMoviesByCategory(cat)?.map(::doBancoDaTv) ?: repo.listMoviesByCategory(cat)
                // Seeded with the current time, so the order differs on each open. The
                // return@forEach skips one item; the loop still runs over the whole list.
                byCat.shuffled(Random(System.nanoTime())).forEach { m ->
                    if (out.size >= 12) return@forEach
                    if (m.nome.equals(movieTitle, true)) return@forEach
                    if (out.any { it.url.trim() == m.url.trim() }) return@forEach
                    if (isAdult(m.category, m.nome)) return@forEach
                    out.add(m)
                }
            } catch (_: Exception) {}
        }

        if (out.size < 12 && words.isNotEmpty()) {
            try {
                // Searches by the full cleaned title. The first 600 candidates are scored, only
                // scores of 40 or more are kept, and the best come first.
                val cand = tvRepo?.searchMovies(titleLower)?.map(::doBancoDaTv) ?: repo.searchMovies(titleLower)
                val scored = cand
                    .asSequence()
                    .take(600)
                    .filter { !it.nome.equals(movieTitle, true) }
                    .map { it to similarityScore(normKey(titleLower), normKey(it.nome)) }
                    .filter { it.second >= 40 }
                    .sortedByDescending { it.second }
                    .map { it.first }
                    .toList()

                scored.forEach { m ->
                    if (out.size >= 12) return@forEach
                    if (out.any { it.url.trim() == m.url.trim() }) return@forEach
                    if (isAdult(m.category, m.nome)) return@forEach
                    out.add(m)
                }
            } catch (_: Exception) {}
        }

        if (out.size < 12) {
            try {
                val rnd = tvRepo?.listRandomMovies(160)?.map(::doBancoDaTv) ?: repo.listRandomMovies(160)
                rnd.shuffled(Random(System.nanoTime())).forEach { m ->
                    if (out.size >= 12) return@forEach
                    if (m.nome.equals(movieTitle, true)) return@forEach
                    if (out.any { it.url.trim() == m.url.trim() }) return@forEach
                    if (isAdult(m.category, m.nome)) return@forEach
                    if (isAdult(m.category, m.nome)) return@forEach
                    out.add(m)
                }
            } catch (_: Exception) {}
        }

        // A final pass by trimmed url, keeping the first occurrence.
        val seen = HashSet<String>()
        val dedup = ArrayList<MovieItem>()
        for (m in out) {
            val k = m.url.trim()
            if (seen.add(k)) dedup.add(m)
        }

        val finalMovies = dedup.take(12)
        val ui = finalMovies.map {
            RelatedItem(
                nome = it.nome,
                logo = it.logo,
                category = it.category,
                rating = it.tmdb_rating ?: 0f
            )
        }

        postUi { renderRelacionados(ui) }
    }
}

/**
 * The container is cleared first, so an empty list leaves the section blank. Card width follows
 * screen width, and the height is 1.5 times that width; for example, 146dp wide gives 219dp tall.
 * The panel becomes 26dp taller than one card.
 */
private fun renderRelacionados(itens: List<RelatedItem>) {
    relacionadosContainer.removeAllViews()

    if (itens.isEmpty()) {
        return
    }

    val dm = resources.displayMetrics
    val screenWdp = dm.widthPixels / dm.density
    val cardWdp = when {
        screenWdp <= 340f -> 122
        screenWdp <= 380f -> 134
        else -> 146
    }
    val itemW = dp(cardWdp)
    val itemH = dp((cardWdp * 1.50f).toInt())
    val gap = dp(14)
    val radius = dp(17).toFloat()
    val panel = findViewById<View?>(R.id.mobile_relatedGlassPanel)
    panel?.let { p ->
        val lp = p.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            lp.weight = 0f
            lp.height = dp(26) + itemH
            p.layoutParams = lp
        } else {
            p.layoutParams = lp.apply { height = dp(26) + itemH }
        }
    }

    // Each card is a vertical wrap holding a rounded shell. The shell stacks the poster, an
    // optional rating pill, a bottom fade and the texts.
    itens.forEach { item ->
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(itemW, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = gap
            }
            isClickable = true
        }

        val shell = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemH)
            background = getDrawable(R.drawable.mobile_bg_related_poster_shell)
            clipChildren = true
            clipToPadding = true
            setPadding(dp(2), dp(2), dp(2), dp(2))
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp(20).toFloat())
                }
            }
            clipToOutline = true
        }

        val img = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
        }

        Glide.with(this)
            .load(item.logo)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
            .override(itemW, itemH)
            .into(img)

        shell.addView(img)

        // Formatted with Locale.US, so the pill reads "7.4", unlike the header label, which uses a
        // comma.
        if (item.rating > 0f) {
            val ratingPill = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = getDrawable(R.drawable.mobile_bg_poster_rating_pill)
                setPadding(dp(8), dp(4), dp(8), dp(4))
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                    topMargin = dp(8)
                    leftMargin = dp(8)
                }
            }

            val star = TextView(this).apply {
                text = "★"
                setTextColor(0xFFFFD700.toInt())
                textSize = 11f
                setPadding(0, 0, dp(4), 0)
            }

            val value = TextView(this).apply {
                text = String.format(Locale.US, "%.1f", item.rating)
                setTextColor(0xFFFFD700.toInt())
                textSize = 11f
            }

            ratingPill.addView(star)
            ratingPill.addView(value)
            shell.addView(ratingPill)
        }

        val fade = View(this).apply {
            background = getDrawable(R.drawable.mobile_bg_related_poster_bottom_fade)
            layoutParams = FrameLayout.LayoutParams(-1, dp(76), Gravity.BOTTOM)
        }

        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setPadding(dp(10), 0, dp(10), dp(10))
            layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
        }

        val t = TextView(this).apply {
            text = item.nome
            textSize = 13f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }

        val c = TextView(this).apply {
            text = item.category.ifBlank { "Filme" }
            textSize = 10.5f
            setTextColor(0xCCFFFFFF.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            setPadding(0, dp(5), 0, 0)
        }

        texts.addView(t)
        texts.addView(c)

        shell.addView(fade)
        shell.addView(texts)

        // Opens a new details screen with an empty url, so that screen resolves the url again from
        // the database or movies.json by title.
        val openMovie = View.OnClickListener {
            startActivity(
                Intent(this, MovieDetailsActivity::class.java)
                    .putExtra("title", item.nome)
                    .putExtra("url", "")
                    .putExtra("logo", item.logo)
                    .putExtra("category", item.category)
                    .putExtra("app_logo", appLogo)
            )
        }

        shell.setOnClickListener(openMovie)
        t.setOnClickListener(openMovie)
        wrap.setOnClickListener(openMovie)

        wrap.addView(shell)
        SingleTapHelper.prepareItemView(wrap)
        relacionadosContainer.addView(wrap)
    }
}

/**
 * Rounds and clips the related panel to 24dp corners.
 */
private fun ajustarPainelRelacionados() {
    try {
        val panel = findViewById<View?>(R.id.mobile_relatedGlassPanel) ?: return
        panel.clipToOutline = true
        panel.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(24).toFloat())
            }
        }
    } catch (_: Exception) {}
}

/**
 * Blocks until the response arrives, so it is only called from worker threads. Returns the body
 * text, or an empty string when there is none. Network errors throw to the caller, and
 * garantirMetaAtualizado turns them into null.
 */
private fun httpGet(url: String): String {
    val req = Request.Builder().url(url).get().build()
    http.newCall(req).execute().use { resp ->
        return resp.body?.string().orEmpty()
    }
}

/**
 * Removes bracketed and parenthesised parts, and the strings 4k, hdr, dublado and legendado
 * anywhere, ignoring case. Only the ends are trimmed. For example, "Duna [4K] Dublado" becomes
 * "Duna".
 */
private fun limparTitulo(raw: String): String {
    var s = raw
    s = s.replace(Regex("\\[.*?\\]|\\(.*?\\)|4k|hdr|dublado|legendado", RegexOption.IGNORE_CASE), "")
    return s.trim()
}

/**
 * Lowercases the text, strips accents with NFD, turns anything outside a-z, 0-9 and space into a
 * space, and collapses the spaces. If normalization throws, it falls back to a plain trim and
 * lowercase.
 */
private fun normKey(raw: String): String {
    return try {
        val lower = raw.trim().lowercase(Locale.getDefault())
        val norm = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val noAccents = norm.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
        noAccents
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    } catch (_: Exception) {
        raw.trim().lowercase(Locale.getDefault())
    }
}

/**
 * Equal strings score 100, and one containing the other scores 92. Otherwise the score is the
 * word-level Jaccard index over words longer than 2 letters. For example, "matrix reloaded" and
 * "matrix revolutions" share 1 of 3 words, which gives 33. Blank input scores 0.
 */
private fun similarityScore(a: String, b: String): Int {
    if (a == b) return 100
    if (a.isBlank() || b.isBlank()) return 0
    if (b.contains(a) || a.contains(b)) return 92

    val wa = a.split(" ").filter { it.length > 2 }.toSet()
    val wb = b.split(" ").filter { it.length > 2 }.toSet()
    if (wa.isEmpty() || wb.isEmpty()) return 0

    val inter = wa.intersect(wb).size
    val union = wa.union(wb).size.takeIf { it > 0 } ?: return 0
    val jacc = (inter.toDouble() / union.toDouble()) * 100.0
    return jacc.toInt().coerceIn(0, 100)
}

/**
 * Converts dp to pixels and truncates, so 8dp at density 2.625 gives 21px.
 */
private fun dp(v: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics
    ).toInt()
}

/**
 * For example, 135 gives "2h 15min", 45 gives "45min", and 0 or less gives an empty string.
 */
private fun formatRuntime(min: Int): String {
    if (min <= 0) return ""
    val h = min / 60
    val m = min % 60
    return if (h > 0) "${h}h ${m}min" else "${m}min"
}

/**
 * Called from onCreate and onResume, so an accent change made elsewhere is applied when this
 * screen returns.
 */
private fun applyMovieDetailsThemeAccents() {
    try {
        val a = AppAccentManager.getAccentColor(this)
        txtRelatedHint?.visibility = View.GONE
        txtReadMore?.setTextColor(a)
        findViewById<View?>(R.id.mobile_posterFrame)?.background = getDrawable(R.drawable.mobile_bg_detail_poster_shell)
    } catch (_: Exception) {}
}

    /**
     * Holds only what a related card displays. The url is not kept, because the card opens the
     * next screen by title.
     */
    private data class RelatedItem(
        val nome: String,
        val logo: String,
        val category: String,
        val rating: Float
    )

/**
 * Keeps only the encoded path of the original URL and puts the "dns_selected" base in front of it,
 * so the host and port are replaced and the query string is dropped. The original is returned when
 * no base is set, when there is no path, or when parsing throws.
 */
private fun montarUrlFinal(original: String): String {
    return try {
        val dnsBase = (prefs.getString("dns_selected", "") ?: "").trim().trimEnd('/')
        if (dnsBase.isBlank()) return original

        val uri = Uri.parse(original)
        val path = uri.encodedPath ?: return original

        "$dnsBase$path"
    } catch (_: Exception) {
        original
    }
}

private lateinit var btnDownload: ImageButton

/**
 * The blank check covers the rewritten URL. The title and default file name fall back to "Filme"
 * and "filme".
 */
private fun baixarFilme() {
    val finalUrl = montarUrlFinal(movieUrl)

    if (finalUrl.isBlank()) {
        Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show()
        return
    }

    MediaDownloadHelper.showDownloadDialog(
        activity = this,
        payload = MediaDownloadHelper.DownloadPayload(
            title = movieTitle.ifBlank { "Filme" },
            url = finalUrl,
            poster = movieLogo,
            mediaType = "movie",
            description = "Baixando filme...",
            defaultFileName = movieTitle.ifBlank { "filme" }
        )
    )
}

/**
 * The share button is used as the cast button, and the separate cast view is hidden.
 */
private fun configurarBotoesCast() {
    try {
        btnShare.visibility = View.VISIBLE
        btnShare.setColorFilter(0xFFFFFFFF.toInt())
        btnShare.contentDescription = "Transmitir na TV"
    } catch (_: Throwable) {}
    try { findViewById<View?>(R.id.mobile_btnCast)?.visibility = View.GONE } catch (_: Throwable) {}
}

/**
 * The stream is flagged as adaptive when the URL contains .m3u8 or .mpd anywhere, ignoring case.
 */
private fun compartilharTelaCast() {
    val finalUrl = montarUrlFinal(movieUrl)
    if (finalUrl.isBlank()) {
        Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show()
        return
    }

    CastMediaHelper.castOrConnect(
        activity = this,
        title = movieTitle,
        channel = movieCategory,
        url = finalUrl,
        logoUrl = movieLogo,
        isM3U8 = finalUrl.contains(".m3u8", true) || finalUrl.contains(".mpd", true),
        isLive = false
    )
}

/**
 * Converts the TV database's MovieItem into this package's MovieItem and keeps tmdb_rating.
 */
private fun doBancoDaTv(m: com.vellenix.plus.MovieItem) = MovieItem(m.nome, m.logo, m.url, m.category, m.tmdb_rating)

private fun filmePorNome(nome: String): MovieItem? =
    tvRepo?.getMovieByNameLike(nome)?.let(::doBancoDaTv) ?: repo.getMovieByNameLike(nome)

private fun configurarMenu() {
    // Na TV o menu de baixo e o lateral (aberto pelo botão de perfil) levariam às telas do celular: ficam ocultos.
    if (DeviceExperienceManager.isTvMode(this)) {
        listOf(R.id.mobile_bottomMenuRoot, R.id.mobile_btnPerfil).forEach { findViewById<View?>(it)?.visibility = View.GONE }
        return
    }
    MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
}

/**
 * The order matters. The flag and token bump make running threads and queued blocks give up,
 * removing the callbacks drops anything still queued, and the Glide clears cancel image loads
 * before the views go away.
 */
override fun onDestroy() {
    destroyed = true
    requestToken.incrementAndGet()
    mainHandler.removeCallbacksAndMessages(null)
    try {
        Glide.with(this).clear(imgBackdrop)
        Glide.with(this).clear(imgPoster)
        Glide.with(this).clear(imgLogo)
    } catch (_: Exception) {}
    super.onDestroy()
}

private fun transmitirChromecast() {
    val finalUrl = montarUrlFinal(movieUrl)

    if (finalUrl.isBlank()) {
        Toast.makeText(this, "URL inválida", Toast.LENGTH_SHORT).show()
        return
    }

    CastMediaHelper.castOrConnect(
        activity = this,
        title = movieTitle,
        channel = movieCategory,
        url = finalUrl,
        logoUrl = movieLogo,
        isM3U8 = finalUrl.contains(".m3u8", true) || finalUrl.contains(".mpd", true),
        isLive = false
    )
}

private fun posterCacheDir(): File {
    val dir = File(mobileFilesDir, "poster_cache")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

private fun posterCacheFile(title: String): File {
    val safe = title.replace(Regex("[^a-zA-Z0-9]"), "_")
    return File(posterCacheDir(), "$safe.jpg")
}

private fun salvarPosterNoCache(posterUrl: String, title: String) {
    thread {
        try {
            val file = posterCacheFile(title)
            if (file.exists() && file.length() > 5000) return@thread

            val request = okhttp3.Request.Builder()
                .url(posterUrl)
                .build()

            val response = http.newCall(request).execute()
            if (!response.isSuccessful) return@thread

            val bodyStream = response.body?.byteStream() ?: return@thread

            FileOutputStream(file).use { out ->
                bodyStream.copyTo(out)
            }
        } catch (_: Exception) { }
    }
}

/**
 * Plain substring matching on the lowercased category and name, so any word that contains one of
 * these markers counts.
 */
private fun isAdult(cat: String, nome: String): Boolean {
    val c = cat.lowercase()
    val n = nome.lowercase()
    return c.contains("adult") ||
            c.contains("xxx") ||
            c.contains("18+") ||
            c.contains("+18") ||
            c.contains("porn") ||
            c.contains("sex") ||
            n.contains("adult") ||
            n.contains("xxx") ||
            n.contains("18+") ||
            n.contains("+18") ||
            n.contains("porn") ||
            n.contains("sex")
}

private fun getPosterFromCache(title: String): String? {
    val file = posterCacheFile(title)
    return if (file.exists() && file.length() > 5000) file.absolutePath else null
}

/**
 * Returns null instead of throwing. The type is chosen at the call site by the assigned variable.
 */
private fun <T : View> findViewByIdOrNull(id: Int): T? {
    return try {
        findViewById<T?>(id)
    } catch (_: Exception) {
        null
    }
}

/**
 * Reapplies the menu, play button and accent styling each time the screen comes back to the front.
 */
override fun onResume() {
    super.onResume()
    try { AppAccentManager.styleBottomMenu(this, R.id.mobile_menuMovies) } catch (_: Exception) {}
    try {
        AppAccentManager.styleFilledButton(btnPlay, this, 0x1F)
        applyMovieDetailsThemeAccents()
    } catch (_: Exception) {}
}

}
