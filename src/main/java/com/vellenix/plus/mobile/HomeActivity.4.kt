package com.vellenix.plus.mobile

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : FragmentActivity() {
    private val homeSectionsCacheMs: Long

    private lateinit var extraContainer: LinearLayout
    private var capasHomeContainer: LinearLayout? = null
    private var homeForceRefresh = false
    private var streamingsHomeContainer: LinearLayout? = null
    private var continuarHomeContainer: LinearLayout? = null
    private var canaisHomeContainer: LinearLayout? = null
    private var jogosFutebolHomeContainer: LinearLayout? = null
    private var top10FilmesHomeContainer: LinearLayout? = null
    private var top10SeriesHomeContainer: LinearLayout? = null
    private var filmesLancamentosHomeContainer: LinearLayout? = null
    private var seriesRecentesHomeContainer: LinearLayout? = null
    private var restanteHomeContainer: LinearLayout? = null

    private fun prepararContainersHome() {
        // The section containers are rebuilt on each call, so views added to the previous
        // containers are detached from the screen along with them.
        extraContainer.removeAllViews()

        streamingsHomeContainer = criarContainerHomeSecao()
        continuarHomeContainer = criarContainerHomeSecao()
        canaisHomeContainer = criarContainerHomeSecao()
        jogosFutebolHomeContainer = criarContainerHomeSecao()
        top10FilmesHomeContainer = criarContainerHomeSecao()
        filmesLancamentosHomeContainer = criarContainerHomeSecao()
        top10SeriesHomeContainer = criarContainerHomeSecao()
        seriesRecentesHomeContainer = criarContainerHomeSecao()
        restanteHomeContainer = criarContainerHomeSecao()
        // capasHomeContainer is the same view as restanteHomeContainer, so anything aimed at
        // either lands in one block at the bottom of the screen.
        capasHomeContainer = restanteHomeContainer

        streamingsHomeContainer?.let { extraContainer.addView(it) }
        continuarHomeContainer?.let { extraContainer.addView(it) }
        // The order of the addView calls sets the on-screen order, not the order of creation
        // above: football games are shown before channels.
        jogosFutebolHomeContainer?.let { extraContainer.addView(it) }
        canaisHomeContainer?.let { extraContainer.addView(it) }
        top10FilmesHomeContainer?.let { extraContainer.addView(it) }
        filmesLancamentosHomeContainer?.let { extraContainer.addView(it) }
        top10SeriesHomeContainer?.let { extraContainer.addView(it) }
        seriesRecentesHomeContainer?.let { extraContainer.addView(it) }
        restanteHomeContainer?.let { extraContainer.addView(it) }
    }

    private fun criarContainerHomeSecao(): LinearLayout {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container.setClipToPadding(false)
        container.setClipChildren(false)
        return container
    }

    // Falls back to the first container that exists when no target is given.
    private fun containerSeguro(container: LinearLayout?): LinearLayout {
        // After prepararContainersHome both fallbacks are the same view; extraContainer is only
        // reached before the section containers exist.
        return container ?: restanteHomeContainer ?: capasHomeContainer ?: extraContainer
    }

    private fun addSection(
        titulo: String,
        adapter: RecyclerView.Adapter<*>,
        onVerMais: (() -> Unit)? = null,
        targetContainer: LinearLayout? = null
    ) {
        // Skips building views for an activity that is already going away.
        if (isFinishing || isDestroyed) return
        val titlePadding = dpToPx(10)

        val titleRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, titlePadding, 0, dpToPx(6))
            gravity = Gravity.CENTER_VERTICAL
        }
        // "Top 10" titles are drawn in upper case, bold and at 16sp; all other titles stay as
        // given, regular, at 18sp.
        val isTop10 = titulo.startsWith("Top 10", ignoreCase = true)

        titleRow.addView(View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(AppAccentManager.getAccentColor(this@HomeActivity))
            }
            layoutParams = LinearLayout.LayoutParams(dpToPx(10), dpToPx(10)).apply {
                marginStart = 0
                marginEnd = dpToPx(10)
            }
        })

        titleRow.addView(TextView(this).apply {
            text = if (isTop10) titulo.uppercase(Locale.getDefault()) else titulo
            textSize = if (isTop10) 16f else 18f
            typeface = if (isTop10) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        })

        if (onVerMais != null) {
            titleRow.addView(TextView(this).apply {
                text = "Ver mais"
                textSize = 14f
                setTextColor(AppAccentManager.getAccentColor(this@HomeActivity))
                setPadding(dpToPx(12), 0, 0, 0)
                isClickable = true
                isFocusable = false
                setOnClickListener { onVerMais() }
            })
        }

        val recyclerView = RecyclerView(this)

        recyclerView.apply {
            layoutManager =
                LinearLayoutManager(
                    this.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                ).apply {
                    initialPrefetchItemCount = 8
                }

            // Changes to the adapter's contents never resize the row itself, so the row keeps one
            // height whatever the items.
            setHasFixedSize(true)

            setItemViewCacheSize(14)

            // Keeps up to 20 recycled item views of view type 0 so that scrolling back does not
            // inflate them again.
            recycledViewPool.setMaxRecycledViews(
                0,
                20
            )

            itemAnimator = null

            isNestedScrollingEnabled = false

            overScrollMode =
                android.view.View.OVER_SCROLL_NEVER

            this.adapter = adapter
        }

        // Sections without a target go to the general block at the bottom.
        val activeContainer = containerSeguro(targetContainer)
        activeContainer.addView(titleRow)
        activeContainer.addView(recyclerView)
    }

    private fun homeSectionCacheDir(): File {
        val dir = File(getMobileFilesDir(this), "home_sections_cache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun homeSectionCacheFile(key: String): File {
        // Any character outside ASCII letters, digits, '_' and '-' becomes '_', so "top 10/séries"
        // maps to "top_10_s_ries.json"; keys that differ only in such characters share one file.
        val safe = key.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        return File(homeSectionCacheDir(), "$safe.json")
    }

    private fun cacheFresh(root: JSONObject): Boolean {
        val savedAt = root.optLong("saved_at", 0L)
        // A missing or zero saved_at always counts as stale. A saved_at later than the current
        // clock gives a negative age, which counts as fresh.
        return savedAt > 0L && System.currentTimeMillis() - savedAt < homeSectionsCacheMs
    }

    private fun movieToJson(item: MovieItem): JSONObject {
        return JSONObject().apply {
            put("nome", item.nome)
            put("logo", item.logo)
            put("url", item.url)
            put("category", item.category)
            // A null rating is left out of the JSON, and movieFromJson turns the missing key back
            // into null.
            item.tmdb_rating?.let { put("tmdb_rating", it.toDouble()) }
        }
    }

    private fun seriesToJson(item: SeriesItem): JSONObject {
        return JSONObject().apply {
            put("nome", item.nome)
            put("logo", item.logo)
            put("category", item.category)
            put("seriesId", item.seriesId)
            item.tmdb_rating?.let { put("tmdb_rating", it.toDouble()) }
        }
    }

    private fun movieFromJson(obj: JSONObject): MovieItem {
        return MovieItem(
            nome = obj.optString("nome"),
            logo = obj.optString("logo"),
            url = obj.optString("url"),
            category = obj.optString("category"),
            tmdb_rating = if (obj.has("tmdb_rating")) obj.optDouble("tmdb_rating").toFloat() else null
        )
    }

    private fun seriesFromJson(obj: JSONObject): SeriesItem {
        return SeriesItem(
            nome = obj.optString("nome"),
            logo = obj.optString("logo"),
            category = obj.optString("category"),
            seriesId = obj.optString("seriesId"),
            tmdb_rating = if (obj.has("tmdb_rating")) obj.optDouble("tmdb_rating").toFloat() else null
        )
    }

    private fun sectionToJson(section: HomeCacheSection): JSONObject {
        val movies = JSONArray().apply { section.movies.forEach { put(movieToJson(it)) } }
        val series = JSONArray().apply { section.series.forEach { put(seriesToJson(it)) } }
        return JSONObject().apply {
            put("title", section.title)
            put("kind", section.kind)
            put("showRank", section.showRank)
            put("contentType", section.contentType)
            put("category", section.category)
            put("screenTitle", section.screenTitle)
            put("movies", movies)
            put("series", series)
        }
    }

    private fun sectionFromJson(obj: JSONObject): HomeCacheSection {
        // Missing arrays read as empty and entries that are not objects are skipped, so a partly
        // damaged file still yields a section.
        val moviesJson = obj.optJSONArray("movies") ?: JSONArray()
        val seriesJson = obj.optJSONArray("series") ?: JSONArray()
        val movies = ArrayList<MovieItem>()
        val series = ArrayList<SeriesItem>()
        for (i in 0 until moviesJson.length()) {
            moviesJson.optJSONObject(i)?.let { movies.add(movieFromJson(it)) }
        }
        for (i in 0 until seriesJson.length()) {
            seriesJson.optJSONObject(i)?.let { series.add(seriesFromJson(it)) }
        }
        return HomeCacheSection(
            title = obj.optString("title"),
            kind = obj.optString("kind"),
            showRank = obj.optBoolean("showRank", false),
            contentType = obj.optString("contentType"),
            category = obj.optString("category"),
            screenTitle = obj.optString("screenTitle"),
            movies = movies,
            series = series
        )
    }

    private fun targetContainerForSection(section: HomeCacheSection): LinearLayout? {
        val title = section.title.lowercase(Locale.getDefault())
        return when {
            // The order of checks matters: a title such as "Top 10 filmes lançamento" goes to the
            // Top 10 block because that prefix is tested first.
            title.startsWith("top 10 filmes") -> top10FilmesHomeContainer
            // The exact title "recentes" is routed with the movie releases; "séries recentes" does
            // not match here and falls through to the series block.
            title.contains("lançamento") || title.contains("lancamento") || title == "recentes" ->
                filmesLancamentosHomeContainer
            title.startsWith("top 10 séries") || title.startsWith("top 10 series") ->
                top10SeriesHomeContainer
            title.contains("séries recentes") || title.contains("series recentes") ->
                seriesRecentesHomeContainer
            else -> restanteHomeContainer
        }
    }

    private fun renderHomeCacheSection(section: HomeCacheSection, targetContainer: LinearLayout? = null): Boolean {
        if (section.title.isBlank()) return false
        // Any kind other than "series" is treated as movies. A blank title or an empty list for
        // the chosen kind renders nothing and returns false.
        val adapter = if (section.kind == "series") {
            if (section.series.isEmpty()) return false
            Top10SeriesAdapter(this, ArrayList(section.series), section.showRank)
        } else {
            if (section.movies.isEmpty()) return false
            Top10Adapter(this, ArrayList(section.movies), section.showRank)
        }
        // The "Recentes" section is shown under the title "Filmes em lançamentos".
        val displayTitle = if (section.title.equals("Recentes", ignoreCase = true)) {
            "Filmes em lançamentos"
        } else {
            section.title
        }
        // "Ver mais" appears only for category sections with a non-blank category or for the two
        // whole-screen types; otherwise the header has no link.
        val onVerMais: (() -> Unit)? = when {
            section.contentType == "movie" && section.category.isNotBlank() -> {
                {
                    abrirCategoriaCompleta(
                        "movie",
                        section.category,
                        section.screenTitle.ifBlank { displayTitle }
                    )
                }
            }
            section.contentType == "series" && section.category.isNotBlank() -> {
                {
                    abrirCategoriaCompleta(
                        "series",
                        section.category,
                        section.screenTitle.ifBlank { displayTitle }
                    )
                }
            }
            section.contentType == "movies_screen" -> {
                { abrirTela(Intent(this, MoviesActivity::class.java)) }
            }
            section.contentType == "series_screen" -> {
                { abrirTela(Intent(this, SeriesActivity::class.java)) }
            }
            else -> null
        }
        // An explicit target container overrides the routing by title.
        addSection(displayTitle, adapter, onVerMais, targetContainer ?: targetContainerForSection(section))
        return true
    }

    private fun tryRenderHomeSectionCache(key: String): Boolean {
        // A forced refresh bypasses the cache entirely, even when the file is still fresh.
        if (homeForceRefresh) return false
        // Returns true only if a section was actually drawn. A missing, stale or unreadable file,
        // a missing "section", or any error while rendering all give false.
        return try {
            val file = homeSectionCacheFile(key)
            if (!file.exists()) return false
            val root = JSONObject(file.readText())
            if (!cacheFresh(root)) return false
            val section = root.optJSONObject("section") ?: return false
            renderHomeCacheSection(sectionFromJson(section))
        } catch (e: Throwable) {
            false
        }
    }

    private fun saveHomeSectionCache(key: String, section: HomeCacheSection) {
        // Failures while saving are ignored. Each save overwrites the whole file and restarts its
        // age from the current time.
        runCatching {
            val root = JSONObject().apply {
                put("saved_at", System.currentTimeMillis())
                put("section", sectionToJson(section))
            }
            homeSectionCacheFile(key).writeText(root.toString())
        }
    }
}
