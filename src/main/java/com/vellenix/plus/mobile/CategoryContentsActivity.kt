/*
 * Shows a paged poster grid of the movies or series in one catalog category, which is chosen
 * through Intent extras. onCreate reads the extras, blocks series for guests, sets up insets and
 * buttons, and starts the first load. Later pages are requested by the grid's scroll listener as
 * the user nears the end. Each page is fetched through IPTVRepo on a single background executor
 * and applied on the main thread through mainHandler. loadingPage allows only one fetch in flight,
 * and the generation counter drops results from a replaced load or a destroyed activity.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.vellenix.plus.R

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CategoryContentsActivity : Activity() {

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var logoTop: ImageView
    private lateinit var btnPerfil: ImageView
    private lateinit var btnSearch: ImageView
    private lateinit var gridContent: GridView

    private var contentType: String = "movie"
    private var category: String = ""
    private var categoryKey: String = ""
    private var screenTitle: String = ""

    private var moviesAdapter: MoviesGridAdapter? = null
    private var seriesAdapter: SeriesGridAdapter? = null
    private val exec = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var destroyed = false
    /**
     * Set by compareAndSet in carregarProximaPagina and cleared on the main thread on every
     * completion path, so at most one page fetch runs at a time.
     */
    private val loadingPage = AtomicBoolean(false)
    /**
     * Incremented for each fresh load and on destroy; a page callback applies its result only
     * while the generation it captured still matches.
     */
    private val generation = AtomicInteger(0)
    private var currentOffset = 0
    private var hasMore = true
    /**
     * Default only; onCreate replaces it with the device-dependent value from
     * DevicePerformanceHelper before the first load starts.
     */
    private var pageSize = 48
    private var retryCount = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")
        setContentView(R.layout.mobile_activity_category_contents)

        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootCategoryContents)

        contentType = intent.getStringExtra("content_type") ?: "movie"
        category = intent.getStringExtra("category") ?: ""
        // Without an explicit category_key extra, the key is built from the category id and name.
        categoryKey = intent.getStringExtra("category_key") ?: CatalogCategory(
            id = intent.getStringExtra("category_id") ?: "",
            name = category
        ).queryKey
        screenTitle = intent.getStringExtra("screen_title") ?: category

        // For guests, onCreate returns before any view is looked up, so no listener is set and no
        // load starts.
        if (GuestMode.isGuest(this) && contentType.equals("series", ignoreCase = true)) {
            GuestMode.showPremiumLocked(this, true)
            return
        }

        titleView = findViewById(R.id.mobile_txtCategoryTitle)
        subtitleView = findViewById(R.id.mobile_txtCategorySubtitle)
        logoTop = findViewById(R.id.mobile_logoTop)
        btnPerfil = findViewById(R.id.mobile_btnPerfil)
        btnSearch = findViewById(R.id.mobile_btnSearch)
        gridContent = findViewById(R.id.mobile_gridContent)

        val root = findViewById<View>(R.id.mobile_rootCategoryContents)
        val bottomMenu = findViewById<View>(R.id.mobile_bottomMenu)

        // Pads the root by the status bar height and grows the bottom menu by the navigation bar
        // height; with a 48px bar, the menu becomes dpToPx(72)+48 tall with 48px of bottom
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(0, sysBars.top, 0, 0)
            val lp = bottomMenu.layoutParams
            lp.height = dpToPx(72) + sysBars.bottom
            bottomMenu.layoutParams = lp
            bottomMenu.setPadding(0, 0, 0, sysBars.bottom)
            insets
        }

        AuthAssetLoader.loadLogo(this, logoTop, BaseUrl.apiImage("logo.png"), 72)
        titleView.text = screenTitle.ifBlank { "Categoria" }
        subtitleView.text = if (contentType == "series") {
            "Todos os episódios e temporadas disponíveis nessa categoria"
        } else {
            "Todos os filmes disponíveis nessa categoria"
        }

        btnPerfil.setOnClickListener {
            GuestMode.openOrBlock(this, Intent(this, ConfigActivity::class.java))
        }

        btnSearch.setOnClickListener { onBackPressed() }

        PosterUi.configurePosterGrid(this, gridContent)
        pageSize = DevicePerformanceHelper.catalogPageSize(this)
        gridContent.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (destroyed || loadingPage.get() || !hasMore || totalItemCount <= 0) return
                // Prefetches when the last visible item is within 8 of the end: with 48 items and
                // 10 visible, a first visible position of 30 gives 40 >= 40 and requests the next
                // page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 8) {
                    carregarProximaPagina(generation.get())
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
        })
        carregarConteudo()
        configurarMenu()
        marcarMenuSelecionado(if (contentType == "series") R.id.mobile_menuSeries else R.id.mobile_menuMovies)
    }

    /**
     * Installs a fresh empty adapter for the content type, resets paging state and loads page zero
     * under a new generation, so any older fetch still pending is ignored.
     */
    private fun carregarConteudo() {
        val isSeries = contentType == "series"
        if (isSeries) {
            seriesAdapter = SeriesGridAdapter(this, emptyList())
            gridContent.adapter = seriesAdapter
        } else {
            moviesAdapter = MoviesGridAdapter(this, emptyList())
            gridContent.adapter = moviesAdapter
        }

        currentOffset = 0
        hasMore = true
        retryCount = 0
        subtitleView.text = "Carregando..."
        carregarProximaPagina(generation.incrementAndGet())
    }

    private fun carregarProximaPagina(gen: Int) {
        // Returns without fetching when the activity is destroyed, when a short page already ended
        // paging, or when another page is loading.
        if (destroyed || !hasMore || !loadingPage.compareAndSet(false, true)) return
        // Captured now because currentOffset only advances on the main thread after the page
        // arrives.
        val offset = currentOffset
        exec.execute {
            val repo = IPTVRepo(this)
            val page = try {
                if (contentType == "series") {
                    repo.listSeriesByCategoryPaged(categoryKey, offset, pageSize)
                } else {
                    repo.listMoviesByCategoryPaged(categoryKey, offset, pageSize)
                }
            } catch (_: Exception) {
                null
            }

            if (page == null) {
                mainHandler.post {
                    // Only a failed first page shows an error; a failed later page just releases
                    // the lock, so the next scroll retries the same offset.
                    if (!destroyed && gen == generation.get() && offset == 0) subtitleView.text = "Não foi possível carregar o conteúdo"
                    loadingPage.set(false)
                }
                return@execute
            }

            mainHandler.post {
                if (destroyed || gen != generation.get()) {
                    loadingPage.set(false)
                    return@post
                }
                // While the catalog is still being indexed, retry the first page a few times
                if (offset == 0 && page.isEmpty() && isCatalogStillIndexing() && retryCount < 3) {
                    // Allows up to 3 retries 1400 ms apart; the lock is released first so the
                    // delayed call can take it again.
                    retryCount++
                    loadingPage.set(false)
                    subtitleView.text = "Carregando catálogo..."
                    mainHandler.postDelayed({
                        if (!destroyed && gen == generation.get()) carregarProximaPagina(gen)
                    }, 1400)
                    return@post
                }

                // Advances by the requested size; a page shorter than pageSize, such as 30 of 48,
                // ends paging for this category.
                currentOffset = offset + pageSize
                if (page.size < pageSize) hasMore = false
                if (contentType == "series") {
                    seriesAdapter?.appendItems(page as List<SeriesItem>)
                } else {
                    moviesAdapter?.appendItems(page as List<MovieItem>)
                }

                // The empty message appears only once paging has ended with no items at all.
                val total = if (contentType == "series") seriesAdapter?.count ?: 0 else moviesAdapter?.count ?: 0
                subtitleView.text = when {
                    total == 0 && !hasMore -> "Nenhum conteúdo encontrado nesta categoria"
                    contentType == "series" -> "Séries disponíveis nesta categoria"
                    else -> "Filmes disponíveis nesta categoria"
                }
                loadingPage.set(false)
            }
        }
    }

    /**
     * Counts the catalog as still indexing while a download is running or while the cache-ready
     * flag in the "iptv" preferences is unset.
     */
    private fun isCatalogStillIndexing(): Boolean {
        val prefs = mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        return prefs.getBoolean("download_running", false) || !prefs.getBoolean("cache_pronto", false)
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
    }

    private fun dpToPx(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        destroyed = true
        // Incrementing the generation and clearing mainHandler turn queued results and delayed
        // retries into no-ops after destroy.
        generation.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        // shutdownNow tries to interrupt a running fetch; exceptions during teardown are ignored.
        try { exec.shutdownNow() } catch (_: Exception) {}
        try { Glide.with(this).clear(logoTop) } catch (_: Exception) {}
        super.onDestroy()
    }

}
