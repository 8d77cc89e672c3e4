/*
 * Shows one grid that mixes kids/family and anime movies and series, and only for users allowed to
 * see the kids tab. onCreate sets up the layout and grid, then starts a load on a single
 * background thread. That load reads the movie and series categories and sorts each one into a
 * group by keywords in its name. It keeps the top categories per group and type, fetches one page
 * of items from each through the adult filter, dedupes each group and interleaves both groups up
 * to a cap. The result is posted to the adapter on the UI thread, and onDestroy interrupts any
 * load still running.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.GridView
import android.widget.TextView
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R
import java.text.Normalizer
import java.util.concurrent.Executors

class KidsActivity : Activity() {

    /**
     * Category names that match neither group map to null in categoryGroup and are dropped by
     * selectCategories.
     */
    private enum class AudienceGroup {
        KIDS_FAMILY,
        ANIME
    }

    private lateinit var repo: IPTVRepo
    private lateinit var adapter: MobileCatalogGridAdapter
    /**
     * One thread, so loads run one after another; onDestroy calls shutdownNow on it, which
     * interrupts the running load.
     */
    private val exec = Executors.newSingleThreadExecutor()

    private lateinit var grid: GridView
    private lateinit var hint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The access check runs before any view setup, so a refused user never inflates the layout
        // or starts a load.
        if (!ContentAccessManager.isKidsTabAllowed(this)) {
            finish()
            return
        }

        BaseUrl.init(this)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setContentView(R.layout.mobile_activity_kids)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootKids)

        runCatching { AppBackgroundManager.loadInto(findViewById(R.id.mobile_kidsBackground)) }

        AuthAssetLoader.loadLogo(
            this,
            findViewById(R.id.mobile_kidsLogo),
            BaseUrl.apiImage("logo.png"),
            72
        )

        repo = IPTVRepo(this)

        grid = findViewById(R.id.mobile_kidsGrid)
        hint = findViewById(R.id.mobile_kidsHint)
        adapter = MobileCatalogGridAdapter(this)
        grid.adapter = adapter
        // Screens at least 600dp wide get 5 columns, narrower ones get 3.
        grid.numColumns = if (resources.configuration.screenWidthDp >= 600) 5 else 3
        grid.setOnItemClickListener { _, _, position, _ ->
            adapter.itemAt(position)?.let { openEntry(it) }
        }

        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
        loadKidsFamilyAndAnime()
    }

    private fun loadKidsFamilyAndAnime() {
        hint.text = "Carregando Kids, Família e Animes..."
        // Both lists are local to this task, so only the worker thread writes them.
        exec.execute {
            val kidsEntries = mutableListOf<MobileCatalogEntry>()
            val animeEntries = mutableListOf<MobileCatalogEntry>()

            // If listing categories throws, the remaining steps are skipped but the entries
            // gathered so far are kept. The load order puts movies before series within each
            // group, and dedupe keeps the first copy it sees.
            runCatching {
                val movieCategories = repo.listMovieCatalogCategories()
                val seriesCategories = repo.listSeriesCatalogCategories()

                val movieKidsFamilyCategories = selectCategories(movieCategories, AudienceGroup.KIDS_FAMILY)
                val movieAnimeCategories = selectCategories(movieCategories, AudienceGroup.ANIME)
                val seriesKidsFamilyCategories = selectCategories(seriesCategories, AudienceGroup.KIDS_FAMILY)
                val seriesAnimeCategories = selectCategories(seriesCategories, AudienceGroup.ANIME)

                loadMovieCategories(movieKidsFamilyCategories, kidsEntries)
                loadSeriesCategories(seriesKidsFamilyCategories, kidsEntries)
                loadMovieCategories(movieAnimeCategories, animeEntries)
                loadSeriesCategories(seriesAnimeCategories, animeEntries)
            }

            val kidsFinal = dedupe(kidsEntries)
            val animeFinal = dedupe(animeEntries)
            val finalItems = mergeBalanced(kidsFinal, animeFinal, MAX_ITEMS)
            runOnUiThread {
                // The task can finish after the activity is closing, so late results are dropped
                // here.
                if (isFinishing || isDestroyed) return@runOnUiThread
                adapter.submit(finalItems)
                hint.text = if (finalItems.isEmpty()) {
                    "Nenhum conteúdo Kids, Família ou Anime encontrado"
                } else {
                    "Kids, Família e Animes • Filmes e Séries"
                }
            }
        }
    }

    private fun selectCategories(
        categories: List<CatalogCategory>,
        group: AudienceGroup
    ): List<CatalogCategory> {
        // The distinct key is the trimmed id plus the normalized name, so one id with differing
        // names is kept twice. Sorting puts the highest total first, then the lower position, then
        // the name; e.g. totals 50, 50 and 10 keep both 50s ahead, ordered by position. At most 8
        // categories survive.
        return categories
            .asSequence()
            .filter { categoryGroup(it.name) == group }
            .distinctBy { "${it.id.trim()}:${normalize(it.name)}" }
            .sortedWith(
                compareByDescending<CatalogCategory> { it.total }
                    .thenBy { it.position }
                    .thenBy { it.name.lowercase() }
            )
            .take(MAX_CATEGORIES_PER_GROUP_AND_TYPE)
            .toList()
    }

    private fun loadMovieCategories(
        categories: List<CatalogCategory>,
        destination: MutableList<MobileCatalogEntry>
    ) {
        // An interrupt stops the whole method, while a failure inside one category is swallowed so
        // the rest still load. Each category gives at most 30 items before filtering, so at most
        // 240 per group per type.
        categories.forEach { category ->
            if (Thread.currentThread().isInterrupted) return
            runCatching {
                AdultContentFilter.filterMovies(
                    repo.listMoviesByCategoryPaged(
                        category.id,
                        category.name,
                        0,
                        ITEMS_PER_CATEGORY
                    )
                ).forEach { item ->
                    destination += MobileCatalogEntry(
                        type = "movie",
                        title = item.nome,
                        poster = item.logo,
                        category = item.category,
                        url = item.url,
                        rating = item.tmdb_rating ?: 0f
                    )
                }
            }
        }
    }

    /**
     * Works like loadMovieCategories, but each entry carries seriesId instead of url, which dedupe
     * and openEntry rely on.
     */
    private fun loadSeriesCategories(
        categories: List<CatalogCategory>,
        destination: MutableList<MobileCatalogEntry>
    ) {
        categories.forEach { category ->
            if (Thread.currentThread().isInterrupted) return
            runCatching {
                AdultContentFilter.filterSeries(
                    repo.listSeriesByCategoryPaged(
                        category.id,
                        category.name,
                        0,
                        ITEMS_PER_CATEGORY
                    )
                ).forEach { item ->
                    destination += MobileCatalogEntry(
                        type = "series",
                        title = item.nome,
                        poster = item.logo,
                        category = item.category,
                        seriesId = item.seriesId,
                        rating = item.tmdb_rating ?: 0f
                    )
                }
            }
        }
    }

    // Keys on series id or url, falling back to the normalized title
    private fun dedupe(items: List<MobileCatalogEntry>): List<MobileCatalogEntry> {
        // The key is prefixed with the type, so a movie and a series with the same title never
        // collide. Entries with a blank key are dropped. HashSet.add returns false for a repeat,
        // so only the first occurrence passes.
        val seen = HashSet<String>()
        return items.filter { item ->
            val key = if (item.type == "series") {
                item.seriesId.trim().ifBlank { normalize(item.title) }
            } else {
                item.url.trim().ifBlank { normalize(item.title) }
            }
            if (key.isBlank()) return@filter false
            seen.add("${item.type}:$key")
        }
    }

    // Alternates entries from both lists until maxItems is reached
    private fun mergeBalanced(
        kidsFamily: List<MobileCatalogEntry>,
        anime: List<MobileCatalogEntry>,
        maxItems: Int
    ): List<MobileCatalogEntry> {
        // Example: with 3 kids entries, 1 anime entry and a cap of 160, the order is K0, A0, K1,
        // K2, because once one list runs out the other fills the rest. The inner size checks let a
        // round stop after the kids entry, so a cap of 3 with long lists gives K, A, K.
        val result = ArrayList<MobileCatalogEntry>(maxItems)
        var kidsIndex = 0
        var animeIndex = 0

        while (result.size < maxItems && (kidsIndex < kidsFamily.size || animeIndex < anime.size)) {
            if (kidsIndex < kidsFamily.size && result.size < maxItems) {
                result += kidsFamily[kidsIndex]
                kidsIndex++
            }
            if (animeIndex < anime.size && result.size < maxItems) {
                result += anime[animeIndex]
                animeIndex++
            }
        }

        return result
    }

    // Anime keywords are checked first so they win over kids/family matches
    private fun categoryGroup(value: String): AudienceGroup? {
        // Matching is by substring on the normalized name. "Animação Japonesa" becomes "animacao
        // japonesa", which would also match the kids keyword "animacao", but it lands in ANIME
        // because that check comes first.
        val clean = normalize(value)
        if (clean.isBlank()) return null
        if (ANIME_KEYWORDS.any { clean.contains(it) }) return AudienceGroup.ANIME
        if (KIDS_FAMILY_KEYWORDS.any { clean.contains(it) }) return AudienceGroup.KIDS_FAMILY
        return null
    }

    private fun normalize(value: String): String {
        // The name is lowercased and decomposed, combining marks are stripped, every character
        // outside a-z, 0-9 and space becomes a space, and runs of spaces collapse. For example
        // "Família/Kids" becomes "familia kids". If any step throws, the fallback is only
        // lowercase and trim.
        return runCatching {
            Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }.getOrElse {
            value.lowercase().trim()
        }
    }

    private fun openEntry(item: MobileCatalogEntry) {
        // The two detail screens take different extra keys: serie, poster and series_id for
        // series, and title, logo and url for movies.
        val intent = if (item.type == "series") {
            Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("serie", item.title)
                .putExtra("poster", item.poster)
                .putExtra("series_id", item.seriesId)
        } else {
            Intent(this, MovieDetailsActivity::class.java)
                .putExtra("title", item.title)
                .putExtra("logo", item.poster)
                .putExtra("url", item.url)
        }
        // The launch goes through GuestMode.openOrBlock rather than startActivity directly.
        GuestMode.openOrBlock(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // The bottom nav is bound again on every resume, with no item selected.
        MobileBottomNav.bind(this, MobileBottomNav.Item.NONE)
    }

    override fun onDestroy() {
        // Interrupting the worker makes the load loops stop at their next category check; any
        // result it still posts is dropped by the isFinishing/isDestroyed guard.
        exec.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * These three limits bound the load: 30 items fetched per category, 8 categories per group
         * and type, and 160 entries shown in the grid.
         */
        private const val ITEMS_PER_CATEGORY = 30
        private const val MAX_CATEGORIES_PER_GROUP_AND_TYPE = 8
        private const val MAX_ITEMS = 160

        private val KIDS_FAMILY_KEYWORDS = listOf(
            "kids", "kid", "infantil", "infantis", "crianca", "criancas",
            "familia", "familiar", "family", "children", "child",
            "juvenil", "desenho", "desenhos", "cartoon", "cartoons",
            "animacao", "animation"
        )

        private val ANIME_KEYWORDS = listOf(
            "anime", "animes", "crunchyroll", "otaku", "donghua",
            "animacao japonesa", "japones", "japonesa", "japan"
        )
    }
}
