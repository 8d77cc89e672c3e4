/*
 * Checks the TV home against a catalog downloaded into the database. The TvCatalogo.Logada rule
 * saves a session and fills the catalog before each test, abrirHome builds HomeActivity through
 * setup, and TvCatalogo.esperar runs services and the main looper until panelHomeRows holds the
 * wanted children. Rows arrive as pairs, a title TextView followed by its RecyclerView, so with
 * saved progress index 0/1 is the Top 10 and 2/3 is Continue watching. Header buttons are checked
 * only through the intent Robolectric records, without launching the next screen.
 */
package com.vellenix.plus

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Home da TV: fileiras do banco preenchido pelo catálogo e botões do cabeçalho.
@RunWith(RobolectricTestRunner::class)
class TvHomeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val tv = TvCatalogo.Logada()

    /**
     * Walks the view tree depth-first in child order and collects each TextView's text; other
     * leaves add nothing, so a row can be searched for a title without knowing its card layout.
     */
    private fun textos(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun abrirHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(app, HomeActivity::class.java).putExtra("start_section", "home")).setup().get()

    @Test
    fun fileirasDoBancoEBotoesDoCabecalho() {
        val home = abrirHome()
        val linhas = home.findViewById<LinearLayout>(R.id.panelHomeRows)
        // The rows are added after setup, so reading the panel at once could find it empty; two
        // children means the Top 10 title and its list.
        TvCatalogo.esperar(app) { linhas.childCount >= 2 }
        assertEquals("Top 10 filmes", (linhas.getChildAt(0) as TextView).text.toString())
        val top = linhas.getChildAt(1) as RecyclerView
        top.measure(0, 0); top.layout(0, 0, 1920, 400)
        assertEquals(3, top.adapter!!.itemCount)

        home.findViewById<Button>(R.id.btnLive).performClick()
        assertEquals(LiveActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        home.findViewById<Button>(R.id.btnConfigHome).performClick()
        assertEquals(GoogleTvSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun continuarAssistindoVemDoProgressoSalvo() {
        val repo = IPTVRepo(app)
        val filme = repo.listMoviesByCategoryPaged("Ação", 0, 1).first()
        repo.saveContinueWatching("movie", filme.nome, filme.logo, filme.url, filme.category, 60_000L, 120_000L, false)

        val linhas = abrirHome().findViewById<LinearLayout>(R.id.panelHomeRows)
        TvCatalogo.esperar(app) { linhas.childCount >= 4 }
        assertEquals("Continuar assistindo", (linhas.getChildAt(2) as TextView).text.toString())
        val fileira = linhas.getChildAt(3) as RecyclerView
        // RecyclerView only creates child views during layout; without it textos would find no
        // title.
        fileira.measure(0, 0); fileira.layout(0, 0, 1920, 400)
        assertEquals(1, fileira.adapter!!.itemCount)
        assertTrue(textos(fileira).contains(filme.nome))
    }

    @Test
    fun botaoBuscarAbreABusca() {
        abrirHome().findViewById<Button>(R.id.btnPremium4Search).performClick()
        assertEquals(GoogleTvSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun voltarMostraOModalDeSairEConfirmarFecha() {
        val home = abrirHome()
        // Back only shows the exit dialog; the activity finishes after btnExitYes is clicked.
        home.onBackPressed()
        val modal: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(modal.isShowing)
        assertFalse(home.isFinishing)
        modal.findViewById<Button>(R.id.btnExitYes).performClick()
        assertTrue(home.isFinishing)
    }
}
