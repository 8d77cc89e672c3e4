/*
 * Drives the TV search screen under Robolectric: typing into the search field fills the result
 * grid, the hint reports the count, and tapping a result starts the details screen for its type.
 * Results arrive asynchronously, so each query is followed by a wait on the grid before asserting.
 * Each entry is read back as a type and title pair.
 */
package com.vellenix.plus

import android.app.Application
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.vellenix.plus.mobile.MovieDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Busca da TV: filmes e séries pelo nome; títulos adultos ficam de fora.
@RunWith(RobolectricTestRunner::class)
class TvSearchTest {
    /**
     * The Robolectric application, whose shadow records each started activity so the test can read
     * the intents in order.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    // O catálogo do stand-in com um filme e uma série em categorias adultas, de nome parecido com os outros.
    @get:Rule
    val tv = TvCatalogo.Logada(
        "vod_categories" to """{"category_id": "12", "category_name": "Adultos"}""",
        "vod" to """{"stream_id": 204, "name": "Fuga Proibida", "category_id": "12", "container_extension": "mp4"}""",
        "series_categories" to """{"category_id": "22", "category_name": "XXX"}""",
        "series" to """{"series_id": 303, "name": "Vale Proibido", "category_id": "22", "seasons": []}""",
        "vod" to """{"stream_id": 205, "name": "Hotel Transilvânia", "category_id": "11", "container_extension": "mp4"}""")

    /**
     * Turns the grid's adapter into (type, title) pairs in display order. An empty adapter gives
     * an empty list, and any item that is not a SearchResultItem fails the cast.
     */
    private fun resultados(grade: GridView) =
        (0 until grade.adapter.count).map { (grade.adapter.getItem(it) as GoogleTvSearchActivity.SearchResultItem).let { r -> r.type to r.title } }

    @Test
    fun filmesESeriesPeloNomeSemAdultos() {
        val tela = Robolectric.buildActivity(GoogleTvSearchActivity::class.java).setup().get()
        val campo = tela.findViewById<EditText>(R.id.inputBuscarSearch)
        val grade = tela.findViewById<GridView>(R.id.gridResultadosSearch)

        campo.setText("fuga")
        TvCatalogo.esperar(app) { grade.adapter.count > 0 }
        // The extra 300 pause after the wait gives later updates from the same query time to land
        // before the exact list is compared. An adult title arriving late would still fail the
        // assertion.
        TvCatalogo.pausa(app, 300)
        assertEquals(listOf("movie" to "Fuga no Deserto"), resultados(grade))
        assertEquals("1 resultado encontrado", tela.findViewById<TextView>(R.id.txtSearchHint).text.toString())

        campo.setText("vale")
        // The wait checks the first result's type rather than the count, because the grid still
        // holds the movie from the previous query until the new results replace it.
        TvCatalogo.esperar(app) { resultados(grade).firstOrNull()?.first == "series" }
        TvCatalogo.pausa(app, 300)
        assertEquals(listOf("series" to "Vale das Sombras"), resultados(grade))

        // O resultado abre os detalhes, como a busca os chama.
        grade.performItemClick(null, 0, 0L)
        val detalhes = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, detalhes.component?.className)
        assertEquals("301", detalhes.getStringExtra("series_id"))

        // Palavras que só contêm "hot" ou "sex" não contam como adultas.
        campo.setText("hotel")
        TvCatalogo.esperar(app) { resultados(grade).firstOrNull()?.second == "Hotel Transilvânia" }

        campo.setText("casamento")
        TvCatalogo.esperar(app) { resultados(grade).firstOrNull()?.second == "Casamento Trocado" }
        grade.performItemClick(null, 0, 0L)
        assertEquals(MovieDetailsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
