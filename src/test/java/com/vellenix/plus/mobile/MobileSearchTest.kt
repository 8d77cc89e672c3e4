/*
 * Seeds the movies and series tables directly, including entries in adult categories. It then
 * types into MobileSearchActivity and reads MobileCatalogGridAdapter and the hint text to check
 * which titles match. The Offline rule keeps the screen from reaching any network.
 */
package com.vellenix.plus.mobile

import android.content.ContentValues
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Busca do celular: com 2 letras ou mais acha filmes e séries pelo nome no banco local, sem os
 * itens adultos (AdultContentFilter); com menos mostra a dica e limpa a grade.
 */
@RunWith(RobolectricTestRunner::class)
class MobileSearchTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val offline = MobileSession.Offline()

    @Test
    fun buscaAchaFilmesESeriesSemAdultos() {
        // The loopback base is used only to build the rows' URLs and the saved session.
        val dns = "http://127.0.0.1:1"
        MobileSession.save(app, dns, cachePronto = true)
        // The rows carry only the columns the name search needs; stream ids and category ids are
        // left out.
        val db = IPTVDb(app).writableDatabase
        // Do catálogo substituto, mais um filme e uma série de categoria adulta.
        for ((nome, id, cat) in listOf(Triple("Casamento Trocado", 203, "Comédia"), Triple("Fuga no Deserto", 201, "Ação"),
                Triple("Casa das Amantes", 901, "Adultos +18"))) {
            db.insert("movies", null, ContentValues().apply {
                put("name", nome); put("logo", ""); put("url", "$dns/movie/teste/teste123/$id.mp4"); put("category", cat)
            })
        }
        for ((nome, id, cat) in listOf(Triple("Vale das Sombras", "301", "Drama"), Triple("Casais Secretos", "902", "XXX"))) {
            db.insert("series", null, ContentValues().apply {
                put("serie", nome); put("logo", ""); put("category", cat); put("series_id", id)
            })
        }

        val tela = Robolectric.buildActivity(MobileSearchActivity::class.java).setup().get()
        val input = tela.findViewById<EditText>(R.id.mobile_searchInput)
        val dica = tela.findViewById<TextView>(R.id.mobile_searchHint)
        val grade = tela.findViewById<GridView>(R.id.mobile_searchGrid)
        val adapter = grade.adapter as MobileCatalogGridAdapter

        // With "as": "Casamento Trocado" and "Vale das Sombras" match. "Casa das Amantes" and
        // "Casais Secretos" also contain "as" but are in adult categories, and "Fuga no Deserto"
        // does not contain it. That gives 2 results.
        input.setText("as")
        settle("resultados", 100) { dica.text.toString() == "2 resultados encontrados" }
        assertEquals(
            listOf("movie" to "Casamento Trocado", "series" to "Vale das Sombras"),
            (0 until adapter.count).map { adapter.itemAt(it)!!.let { e -> e.type to e.title } }
        )

        // Below two letters the grid is emptied and the hint returns.
        input.setText("a")
        settle("dica", 100) { dica.text.toString() == "Digite pelo menos 2 letras para pesquisar" }
        assertEquals(0, adapter.count)
    }
}
