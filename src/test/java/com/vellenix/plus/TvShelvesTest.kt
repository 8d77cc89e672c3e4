/*
 * Checks the TV provider, doramas and Kids shelves against a catalogue given to the rule as
 * category and item pairs. Each test opens its shelf through a home button, waits for the grid to
 * fill, compares the listed names and checks the intent a tap starts. Series go to series details
 * and movies go to movie details. The provider shelf also switches from series to movies through
 * its content-type switch, and the Kids shelf moves between categories in its side list.
 */
package com.vellenix.plus

import android.app.Application
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.mobile.MovieDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Prateleiras de provedor (streaming) e Kids da TV: listam o que o catálogo baixado tem para elas.
@RunWith(RobolectricTestRunner::class)
class TvShelvesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** O catálogo de teste com uma categoria "Netflix" de séries e uma de filmes, e uma de doramas. */
    @get:Rule
    val tv = TvCatalogo.Logada(
        "series_categories" to """{"category_id": "22", "category_name": "Netflix"}""",
        "series_categories" to """{"category_id": "23", "category_name": "Doramas"}""",
        "vod_categories" to """{"category_id": "12", "category_name": "Netflix Filmes"}""",
        "series" to """{"series_id": 303, "name": "Cidade Oculta", "category_id": "22", "seasons": [{"season_number": 1,
            "episodes": [{"id": 4021, "episode_num": 1, "title": "Piloto", "container_extension": "mp4"}]}]}""",
        "series" to """{"series_id": 304, "name": "Flores de Seul", "category_id": "23", "seasons": [{"season_number": 1,
            "episodes": [{"id": 4031, "episode_num": 1, "title": "Primavera", "container_extension": "mp4"}]}]}""",
        "vod" to """{"stream_id": 204, "name": "Caixa Fechada", "category_id": "12", "container_extension": "mp4"}""")

    /**
     * Returns names for both item types a shelf grid can hold; any other item falls back to
     * toString, so an unexpected type still shows up in the failure message.
     */
    private fun nomes(grid: GridView): List<String> = (0 until grid.adapter.count).map {
        when (val item = grid.adapter.getItem(it)) {
            is SeriesItem -> item.nome
            is MovieItem -> item.nome
            else -> item.toString()
        }
    }

    @Test
    fun netflixListaSeriesEFilmesDoProvedor() {
        val tela = TvCatalogo.pelaHome<StreamingBrowseActivity>(app, R.id.btnNetflix)
        val grid = tela.findViewById<GridView>(R.id.gridSeries)
        // The wait also needs the content-type switch visible, because the later tap on the
        // movies-mode button depends on it.
        TvCatalogo.esperar(app) { grid.adapter.count > 0 && tela.findViewById<View>(R.id.contentTypeSwitch).visibility == View.VISIBLE }
        assertEquals(listOf("Cidade Oculta"), nomes(grid))
        grid.performItemClick(null, 0, 0)
        val serie = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, serie.component?.className)
        assertEquals("Cidade Oculta", serie.getStringExtra("serie"))

        tela.findViewById<TextView>(R.id.btnMoviesMode).performClick()
        // Checking the first item's type, not just the count, tells the movie list apart from the
        // series list still shown before the switch takes effect.
        TvCatalogo.esperar(app) { grid.adapter.count > 0 && grid.adapter.getItem(0) is MovieItem }
        assertEquals(listOf("Caixa Fechada"), nomes(grid))
        grid.performItemClick(null, 0, 0)
        val detalhes = shadowOf(app).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, detalhes.component?.className)
        assertEquals("204", detalhes.getStringExtra("movie_id"))
    }

    @Test
    fun doramasListaAsSeriesDoramas() {
        // This shelf is reached through btnAnime. Only the series in the Doramas category is
        // expected, not the one in the provider category.
        val tela = TvCatalogo.pelaHome<StreamingBrowseActivity>(app, R.id.btnAnime)
        val grid = tela.findViewById<GridView>(R.id.gridSeries)
        TvCatalogo.esperar(app) { grid.adapter.count > 0 }
        assertEquals(listOf("Flores de Seul"), nomes(grid))
        grid.performItemClick(null, 0, 0)
        assertEquals("Flores de Seul", shadowOf(app).nextStartedActivity.getStringExtra("serie"))
    }

    /**
     * Reads the title from the second child of each card. The grid must be measured and laid out
     * first, or it has no child views to read.
     */
    private fun titulos(grid: RecyclerView): List<String> {
        grid.measure(0, 0); grid.layout(0, 0, 1920, 1080)
        return (0 until grid.childCount).map { ((grid.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }
    }

    @Test
    fun kidsListaAsSeriesInfantis() {
        val kids = TvCatalogo.pelaHome<KidsContentActivity>(app, R.id.btnKids)
        val grid = kids.findViewById<RecyclerView>(R.id.gridKids)
        val categorias = kids.findViewById<RecyclerView>(R.id.listCategoriasKids)
        // The category list is laid out so its rows exist as children and can be clicked by index.
        categorias.measure(0, 0); categorias.layout(0, 0, 400, 1080)
        TvCatalogo.esperar(app) { grid.adapter != null }
        // Nenhum filme do catálogo é de categoria infantil.
        assertEquals(0, grid.adapter!!.itemCount)

        // Row 1 is the series category, confirmed by the grid title ending in Séries. The wait
        // also needs items, since the title may change before the list fills.
        categorias.getChildAt(1).performClick()
        TvCatalogo.esperar(app) { kids.findViewById<TextView>(R.id.txtGridTitleKids).text.endsWith("Séries") && (grid.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf("Turma do Quintal"), titulos(grid))
        grid.getChildAt(0).performClick()
        val serie = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, serie.component?.className)
        assertEquals("302", serie.getStringExtra("series_id"))

        categorias.getChildAt(2).performClick()
        // Os jogos vêm só da API de jogos (endereço de fora, que aqui não responde): a busca falha
        // e a grade fica vazia, sem derrubar a tela.
        TvCatalogo.esperar(app) { titulos(grid) != listOf("Turma do Quintal") }
        assertEquals("Kids • Jogos", kids.findViewById<TextView>(R.id.txtGridTitleKids).text.toString())
        assertEquals(0, grid.adapter!!.itemCount)
    }
}
