/*
 * Opens three mobile shelf screens over a local database seeded in @Before and checks which titles
 * each grid shows. The session is saved as ready and the Offline rule keeps outside hosts
 * unreachable, so the screens have only the rows inserted here to show. Each test builds its
 * activity with the extras the home would send. It then waits with settle until a text specific to
 * that screen appears, and reads the grid adapter's titles through titulos.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.widget.GridView
import android.widget.TextView
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Prateleiras do celular lidas do banco local: Kids (categorias infantis), um streaming (categorias
 * com o nome do provedor) e uma categoria completa, abertas com os extras que a home manda.
 */
@RunWith(RobolectricTestRunner::class)
class MobileShelvesTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val offline = MobileSession.Offline()
    /**
     * This is a loopback host, so the Offline rule passes it without a proxy; here it only fills
     * the session and the movie URLs built below.
     */
    private val dns = "http://127.0.0.1:1"

    @Before
    fun catalogo() {
        // save empties the catalogue tables first, so the rows inserted below are the whole
        // catalogue; cachePronto true stores download_phase "done" and 100 percent.
        MobileSession.save(app, dns, cachePronto = true)
        val db = IPTVDb(app).writableDatabase
        // O catálogo substituto, mais um filme e uma série de categorias do provedor.
        for ((nome, id, cat) in listOf(Triple("Fuga no Deserto", 201, "10:Ação"), Triple("Rota de Risco", 202, "10:Ação"),
                Triple("Casamento Trocado", 203, "11:Comédia"), Triple("Sinal Perdido", 501, "50:Filmes | Netflix"))) {
            db.insert("movies", null, ContentValues().apply {
                put("name", nome); put("logo", ""); put("url", "$dns/movie/teste/teste123/$id.mp4")
                // Each third part holds "id:name" and is split at the first colon, so "10:Ação"
                // gives category_id 10 and category Ação.
                put("category_id", cat.substringBefore(':')); put("category", cat.substringAfter(':'))
            })
        }
        for ((nome, id, cat) in listOf(Triple("Vale das Sombras", "301", "20:Drama"), Triple("Turma do Quintal", "302", "21:Animação"),
                Triple("Ilha Fria", "601", "60:Séries Netflix"))) {
            db.insert("series", null, ContentValues().apply {
                put("serie", nome); put("logo", ""); put("series_id", id)
                put("category_id", cat.substringBefore(':')); put("category", cat.substringAfter(':'))
            })
        }
    }

    /**
     * setClass keeps the extras already on the intent and points it at the activity; setup runs
     * create, start and resume before the activity is returned.
     */
    private fun <T : Activity> abrir(intent: Intent, classe: Class<T>): T =
        Robolectric.buildActivity(classe, intent.setClass(app, classe)).setup().get()

    /**
     * Grid items are one of three model types depending on the screen; any other type falls back
     * to toString, so an unexpected item still shows up in the assertion message.
     */
    private fun titulos(grid: GridView): List<String> = (0 until grid.adapter.count).map {
        when (val item = grid.adapter.getItem(it)) {
            is MobileCatalogEntry -> item.title
            is MovieItem -> item.nome
            is SeriesItem -> item.nome
            else -> item.toString()
        }
    }

    @Test
    fun kidsListaAsCategoriasInfantis() {
        val tela = abrir(Intent(), KidsActivity::class.java)
        val dica = tela.findViewById<TextView>(R.id.mobile_kidsHint)
        // The hint text is the sign that Kids has loaded; among the seeded rows the assertion
        // expects only the series in the animation category.
        settle("Kids", 100) { dica.text.toString() == "Kids, Família e Animes • Filmes e Séries" }
        assertEquals(listOf("Turma do Quintal"), titulos(tela.findViewById(R.id.mobile_kidsGrid)))
    }

    @Test
    fun streamingListaOQueAsCategoriasDoProvedorTem() {
        val intent = Intent().putExtra("provider", "Netflix").putExtra("provider_title", "Netflix")
            .putStringArrayListExtra("provider_aliases", arrayListOf("Netflix"))
        val tela = abrir(intent, StreamingBrowseActivity::class.java)
        val subtitulo = tela.findViewById<TextView>(R.id.mobile_txtStreamingSubtitle)
        // The subtitle count of 2 matches the two rows whose category names carry the provider
        // alias, one movie and one series, expected in that order.
        settle("streaming", 100) { subtitulo.text.toString() == "2 conteúdos encontrados" }
        assertEquals(listOf("Sinal Perdido", "Ilha Fria"), titulos(tela.findViewById(R.id.mobile_gridStreaming)))
    }

    @Test
    fun categoriaCompletaListaOsFilmesDela() {
        val intent = Intent().putExtra("content_type", "movie").putExtra("category", "Ação").putExtra("screen_title", "Ação")
        val tela = abrir(intent, CategoryContentsActivity::class.java)
        val subtitulo = tela.findViewById<TextView>(R.id.mobile_txtCategorySubtitle)
        // The screen is asked for a category by name, not id: the two movies under category 10 are
        // expected, and the comedy movie is not.
        settle("categoria", 100) { subtitulo.text.toString() == "Filmes disponíveis nesta categoria" }
        assertEquals(listOf("Fuga no Deserto", "Rota de Risco"), titulos(tela.findViewById(R.id.mobile_gridContent)))
    }
}
