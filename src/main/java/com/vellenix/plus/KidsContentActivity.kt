/*
 * Shows a kids catalogue grid with a side list that picks movies, series or games. Each pick sets
 * the category, then loads data on one background thread and posts the result back to the UI
 * thread. There, render rebuilds the grid adapter, filtered by the normalized search text. Movies
 * and series come from IPTVRepo, at most 300 of them, sorted with KidsTitleComparator. Games are
 * retro platforms read from a JSON endpoint. A click dispatches on the value stored in each cell:
 * a details screen for movies and series, or TFA17 for a platform once RetroPanelAccessManager
 * allows it.
 */
package com.vellenix.plus

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.mobile.MovieDetailsActivity
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Seção Kids da TV: filmes e séries infantis do catálogo em ordem de título e os jogos retrô por
 * plataforma (mais jogos primeiro). A busca filtra pelo título normalizado.
 */
class KidsContentActivity : LocalizedActivity() {

    /**
     * A common title lets render filter and label movies and series the same way.
     */
    sealed class KidsEntry {
        abstract fun title(): String
        class Movie(val item: MovieItem) : KidsEntry() { override fun title(): String = item.nome }
        class Series(val item: SeriesItem) : KidsEntry() { override fun title(): String = item.nome }
    }

    /**
     * gameCount is read from "game_count" and falls back to "count". Platforms with a count of 0
     * or less never reach this list.
     */
    data class RetroPlatform(val slug: String, val name: String, val gameCount: Int)

    /**
     * A single thread runs the loads one at a time, in the order carregar submits them.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var repo: IPTVRepo
    private lateinit var grid: RecyclerView
    private lateinit var txtTitle: TextView
    /**
     * Decides in render whether the grid shows platforms or entries. Both lists are kept, and each
     * load replaces only its own list.
     */
    private var category = CAT_MOVIES
    private var entries: List<KidsEntry> = emptyList()
    private var platforms: List<RetroPlatform> = emptyList()
    /**
     * Holds the search text already normalized. A blank value disables filtering.
     */
    private var query = ""

    companion object {
        private const val CAT_MOVIES = "Filmes"
        private const val CAT_SERIES = "Séries"
        private const val CAT_GAMES = "Jogos"
    }

    /** Minúsculas, sem acentos e sem espaços nas pontas: "Pokémon " -> "pokemon". */
    fun normalizar(value: String?): String {
        // NFD splits accented letters into a base letter plus a combining mark, so removing \p{Mn}
        // strips the accents. For example, "É" becomes "E" plus a mark, then "e" after
        // lowercasing. Locale.ROOT keeps the lowercasing from depending on the device language.
        val base = Normalizer.normalize(value.orEmpty().trim(), Normalizer.Form.NFD)
        return base.replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kids_content)
        repo = IPTVRepo(this)
        txtTitle = findViewById(R.id.txtGridTitleKids)
        grid = findViewById(R.id.gridKids)
        grid.layoutManager = GridLayoutManager(this, 5)
        findViewById<Button>(R.id.btnHomeKids).setOnClickListener { NavigationHomeHelper.goHome(this) }

        val cats = listOf(CAT_MOVIES, CAT_SERIES, CAT_GAMES)
        findViewById<RecyclerView>(R.id.listCategoriasKids).apply {
            layoutManager = LinearLayoutManager(this@KidsContentActivity)
            // carregar is the click callback, so tapping a category name reloads the grid for that
            // name.
            adapter = TextListAdapter(cats, ::dp, ::focusBg, ::carregar)
        }
        findViewById<EditText>(R.id.edtBuscarKids).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke re-filters the loaded list locally. There is no new load.
                query = normalizar(s?.toString())
                render()
            }
        })
        // The screen always opens on movies.
        carregar(CAT_MOVIES)
    }

    private fun carregar(cat: String) {
        // The category and title change at once, but the grid keeps its old adapter until the
        // background load calls render.
        category = cat
        txtTitle.text = "Kids • $cat"
        io.execute {
            if (cat == CAT_GAMES) {
                val list = carregarPlataformas()
                // The isFinishing check keeps a late result from touching the views of a closing
                // activity.
                runOnUiThread { if (!isFinishing) { platforms = list; render() } }
            } else {
                val list: List<KidsEntry> = try {
                    // Only the first page of 300 items is read. Any exception gives an empty list,
                    // which shows as an empty grid.
                    if (cat == CAT_SERIES) repo.listKidsSeriesPaged(0, 300).map { KidsEntry.Series(it) }
                    else repo.listKidsMoviesPaged(0, 300).map { KidsEntry.Movie(it) }
                } catch (_: Exception) { emptyList() }
                // Sorting runs on the background thread, before the result is handed to the UI.
                val sorted = list.sortedWith(KidsTitleComparator(this))
                runOnUiThread { if (!isFinishing) { entries = sorted; render() } }
            }
        }
    }

    /** Plataformas da API de jogos (o catálogo local responde por ela); mais jogos primeiro. */
    private fun carregarPlataformas(): List<RetroPlatform> {
        return try {
            // A null body becomes "", so JSONObject throws. The catch below then returns an empty
            // list.
            val url = "${AppConfig.gamesApiVxEndpointRuntime(applicationContext)}/api/platforms"
            val body = BackblazeRetroCatalog.tryGetJson(applicationContext, url).orEmpty()
            // A response without a "data" array also gives an empty list.
            val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
            (0 until data.length()).mapNotNull { data.optJSONObject(it) }
                .map { RetroPlatform(it.optString("slug"), it.optString("name"), it.optInt("game_count", it.optInt("count"))) }
                .filter { it.slug.isNotBlank() && it.gameCount > 0 }
                .sortedWith(PlatformNameThenComparator(RetroPlatformsByGameCount()))
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun render() {
        grid.adapter = if (category == CAT_GAMES) {
            // The label carries the count, e.g. a platform with 12 games reads "Name (12)". The
            // logo is empty because platforms use a fixed icon.
            PosterAdapter(platforms.filter { query.isBlank() || normalizar(it.name).contains(query) }
                .map { Triple("${it.name} (${it.gameCount})", "", it) })
        } else {
            // KidsEntry is sealed with only Movie and Series, so any entry that is not a Movie is
            // a Series.
            PosterAdapter(entries.filter { query.isBlank() || normalizar(it.title()).contains(query) }
                .map { e -> Triple(e.title(), if (e is KidsEntry.Movie) e.item.logo else (e as KidsEntry.Series).item.logo, e) })
        }
    }

    private fun abrir(value: Any) {
        // Dispatches on the third Triple element that onBindViewHolder attached to the cell.
        when (value) {
            is KidsEntry.Movie -> startActivity(Intent(this, MovieDetailsActivity::class.java)
                .putExtra("title", value.item.nome)
                .putExtra("url", value.item.url)
                .putExtra("logo", value.item.logo)
                .putExtra("movie_id", value.item.movieId)
                .putExtra("stream_id", value.item.movieId)
                .putExtra("category", value.item.category))
            is KidsEntry.Series -> startActivity(Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("serie", value.item.nome)
                .putExtra("category", value.item.category)
                .putExtra("series_id", value.item.seriesId))
            is RetroPlatform -> RetroPanelAccessManager.ensureAllowed(this) {
                // The platform screen starts only inside the ensureAllowed callback.
                startActivity(Intent(this, TFA17::class.java).putExtra("direct_platform", value.slug))
            }
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun focusBg(focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat()
        // A focused cell gets white at alpha 90, an unfocused one white at alpha 40.
        setColor(if (focused) Color.argb(90, 255, 255, 255) else Color.argb(40, 255, 255, 255))
    }

    private inner class PosterAdapter(private val items: List<Triple<String, String, Any>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // onBindViewHolder expects posterCell to build an ImageView at child 0 and a TextView
            // at child 1.
            return object : RecyclerView.ViewHolder(posterCell(parent, ::dp, ::focusBg)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (title, logo, value) = items[position]
            val box = holder.itemView as LinearLayout
            val img = box.getChildAt(0) as ImageView
            (box.getChildAt(1) as TextView).text = title
            RoundedViewHelper.apply(img, 10)
            try {
                // Platforms use a local icon. For other cells, a logo that is blank after sanitize
                // is passed as null, so Glide shows the placeholder.
                if (value is RetroPlatform) img.setImageResource(R.drawable.ic_gamepad_red)
                else Glide.with(img).load(RemoteImageFailureGuard.sanitize(logo).ifBlank { null })
                    .placeholder(R.drawable.tmdb_placeholder).error(R.drawable.tmdb_placeholder).into(img)
            } catch (_: Exception) {
            }
            // The listener is set again on every bind because recycled cells carry other values.
            box.setOnClickListener { abrir(value) }
        }

        override fun getItemCount(): Int = items.size
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running load. Any result that still gets posted is dropped by
        // the isFinishing check.
        io.shutdownNow()
        super.onDestroy()
    }
}
