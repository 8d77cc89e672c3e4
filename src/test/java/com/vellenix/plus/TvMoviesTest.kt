/*
 * Drives the TV movie flow on a catalog that the rule extends with an Adultos category (id 12)
 * holding one title, with only this machine answering, so detail lookups elsewhere fail as
 * offline. The first test goes home, movie list, category grid, the adult code dialog, details and
 * player, then leaves mid-film and resumes from Continue watching; the second marks favorites from
 * details and reopens them. Both rely on the category list order (three fixed entries, then the
 * catalog's) to click by position, and on Robolectric's queue of started activities, where
 * nextStartedActivity consumes the intent the next screen is built from.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.vellenix.plus.mobile.MovieDetailsActivity
import com.vellenix.plus.mobile.PlayerActivity
import com.vellenix.plus.settings.viewOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Filmes da TV: categorias, grade da categoria, categoria adulta com código, detalhes, player e retomada.
@RunWith(RobolectricTestRunner::class)
class TvMoviesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // O catálogo do stand-in com uma categoria adulta a mais.
    @get:Rule
    val tv = TvCatalogo.Logada(
        "vod_categories" to """{"category_id": "12", "category_name": "Adultos"}""",
        "vod" to """{"stream_id": 204, "name": "Noite Proibida", "category_id": "12", "container_extension": "mp4"}""",
        semRede = true)

    @Before
    fun ativarAdulto() {
        // Conteúdo adulto ativado com o código, como as configurações gravam.
        app.getSharedPreferences("player", 0).edit().putBoolean("adult_block_enabled", true).putString("adult_pin", "1234").commit()
    }

    /**
     * Names in adapter order; the cast assumes every grid item is a MovieItem.
     */
    private fun nomes(grade: GridView) = (0 until grade.adapter.count).map { (grade.adapter.getItem(it) as MovieItem).nome }

    /**
     * Acts on whatever dialog opened last, so it must follow the click that asks for the code: it
     * types into the dialog's EditText and presses the positive button.
     */
    private fun digitarCodigo(codigo: String) {
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        viewOf<EditText>(dialogo.window!!.decorView).setText(codigo)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun categoriasGradeCodigoAdultoDetalhesPlayerERetomada() {
        val tela = TvCatalogo.pelaHome<MoviesActivity>(app, R.id.btnMovies)
        val categorias = tela.findViewById<ListView>(R.id.listCategorias)
        val grade = tela.findViewById<GridView>(R.id.gridFilmes)
        // More than three entries means at least one catalog category has joined the fixed ones.
        TvCatalogo.esperar(app) { categorias.adapter.count > 3 && grade.adapter.count > 0 }
        assertEquals(listOf("Todos", "Continuar assistindo", "⭐ Favoritos", "Ação", "Comédia", "Adultos"),
            (0 until categorias.adapter.count).map { categorias.adapter.getItem(it) })
        // "Todos" não mostra o título adulto.
        assertEquals(setOf("Fuga no Deserto", "Rota de Risco", "Casamento Trocado"), nomes(grade).toSet())

        // Position 3 is Ação in the list checked above; 5 is Adultos, 1 Continue watching and 2
        // Favorites.
        categorias.performItemClick(null, 3, 3L)
        TvCatalogo.esperar(app) { nomes(grade).size == 2 }
        assertEquals(setOf("Fuga no Deserto", "Rota de Risco"), nomes(grade).toSet())
        assertEquals("2 filmes", tela.findViewById<TextView>(R.id.txtBuscarHint).text.toString())

        // Categoria adulta: código errado recusa, o certo abre.
        categorias.performItemClick(null, 5, 5L)
        // With 9999 a toast refuses and the adult title stays out of the grid.
        digitarCodigo("9999")
        assertEquals("Código adulto incorreto", ShadowToast.getTextOfLatestToast())
        assertFalse("Noite Proibida" in nomes(grade))
        digitarCodigo("1234")
        TvCatalogo.esperar(app) { grade.adapter.count == 1 }
        assertEquals(listOf("Noite Proibida"), nomes(grade))

        // Detalhes de um filme de "Ação", como a TV os abre.
        categorias.performItemClick(null, 3, 3L)
        TvCatalogo.esperar(app) { nomes(grade).size == 2 }
        // Grid order is not asserted, so the click position comes from the name.
        val pos = nomes(grade).indexOf("Fuga no Deserto")
        grade.performItemClick(null, pos, pos.toLong())
        val paraDetalhes = shadowOf(app).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, paraDetalhes.component?.className)
        // The URL joins the server, the saved user and password, and stream id 201 with its
        // container extension.
        val url = "${tv.dns}/movie/teste/teste123/201.mp4"
        assertEquals(url, paraDetalhes.getStringExtra("url"))
        assertEquals("201", paraDetalhes.getStringExtra("movie_id"))
        val detalhes = Robolectric.buildActivity(MovieDetailsActivity::class.java, paraDetalhes).setup().get()
        assertEquals("Fuga no Deserto", detalhes.findViewById<TextView>(R.id.mobile_txtTitle).text.toString())

        // Assistir: o player recebe a URL do filme e prepara o item com ela.
        detalhes.findViewById<android.view.View>(R.id.mobile_btnPlay).performClick()
        // Play may request the player after a delay, so this waits without consuming; the next
        // line takes the intent.
        TvCatalogo.esperarTela(app)
        val paraPlayer = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, paraPlayer.component?.className)
        assertEquals(url, paraPlayer.getStringExtra("url"))
        val primeiro = Robolectric.buildActivity(PlayerActivity::class.java, paraPlayer).setup()
        val player1 = exo(primeiro.get())
        assertEquals(url, player1.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(0L, player1.currentPosition)

        // Sai no meio do filme: o "Continuar assistindo" da TV o mostra com a posição, e dele o player retoma.
        player1.seekTo(754_000L)
        // After pause, stop and destroy, the repository holds 754000 ms (12 min 34 s) under the
        // movie's URL.
        primeiro.pause().stop().destroy()
        assertEquals(754_000L, IPTVRepo(app).getContinueWatchingPosition("movie", url))
        // Position 1, Continue watching, lists only the movie just left.
        categorias.performItemClick(null, 1, 1L)
        TvCatalogo.esperar(app) { nomes(grade) == listOf("Fuga no Deserto") }
        grade.performItemClick(null, 0, 0L)
        val segundo = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val player2 = exo(segundo)
        assertEquals(url, player2.currentMediaItem?.localConfiguration?.uri.toString())
        // The second player starts at the saved 754000 ms, not at zero as the first did.
        assertEquals(754_000L, player2.currentPosition)
    }

    @Test
    fun favoritosERelacionadosDosDetalhesFicamNaTv() {
        val tela = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        val categorias = tela.findViewById<ListView>(R.id.listCategorias)
        val grade = tela.findViewById<GridView>(R.id.gridFilmes)
        TvCatalogo.esperar(app) { categorias.adapter.count > 3 && grade.adapter.count > 0 }
        // Each call clicks a grid position and builds a new details screen from the consumed
        // intent.
        fun detalhes(pos: Int): MovieDetailsActivity {
            grade.performItemClick(null, pos, pos.toLong())
            return Robolectric.buildActivity(MovieDetailsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        }

        // Os dois filmes de "Ação" viram favoritos pelo coração dos detalhes.
        categorias.performItemClick(null, 3, 3L)
        TvCatalogo.esperar(app) { nomes(grade).size == 2 }
        val acao = nomes(grade)
        for (pos in acao.indices) {
            val coracao = detalhes(pos).findViewById<View>(R.id.mobile_btnFavHeart)
            coracao.performClick()
            assertTrue(coracao.isSelected)
        }
        // Position 2 is Favorites; compared as sets since order is not assumed.
        categorias.performItemClick(null, 2, 2L)
        TvCatalogo.esperar(app) { nomes(grade).toSet() == acao.toSet() }

        // Reaberto dos favoritos: o coração marcado, o outro filme da categoria nos relacionados, sem o menu do celular.
        val primeiro = nomes(grade)[0]
        val tela2 = detalhes(0)
        assertTrue(tela2.findViewById<View>(R.id.mobile_btnFavHeart).isSelected)
        val relacionados = tela2.findViewById<ViewGroup>(R.id.mobile_relacionadosContainer)
        TvCatalogo.esperar(app) { relacionados.childCount > 0 }
        // single throws unless exactly one other Ação name exists, here the second of the two
        // titles.
        assertEquals(acao.single { it != primeiro }, viewOf<TextView>(relacionados.getChildAt(0)).text.toString())
        // Both the bottom menu and the profile button are hidden on the TV.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.mobile_bottomMenuRoot, R.id.mobile_btnPerfil).map { tela2.findViewById<View>(it).visibility })
    }

    /**
     * Reads PlayerActivity's private field player by reflection; a rename or a different type
     * breaks this lookup.
     */
    private fun exo(tela: PlayerActivity): ExoPlayer =
        PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(tela) as ExoPlayer
}
