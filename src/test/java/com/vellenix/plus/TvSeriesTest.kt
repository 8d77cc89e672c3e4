/*
 * Walks a series from the TV list to playback, with the catalogue rule run without network. The
 * list grid opens details by series id, and the details build one season button per season and an
 * episode list for the selected season. An episode tap starts the mobile player with the season as
 * a playlist and a start index, and moving forward marks the episode left as watched when the
 * details open again. Each screen is built from the intent the previous one started, so the steps
 * must run in this order.
 */
package com.vellenix.plus

import android.app.Application
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.vellenix.plus.mobile.SeriesPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Séries da TV: lista -> detalhes (temporadas e episódios do get_series_info) -> player -> próximo episódio.
@RunWith(RobolectricTestRunner::class)
class TvSeriesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val tv = TvCatalogo.Logada(semRede = true)

    /**
     * Reads the episode adapter's current list as (season, episode) pairs, so season switches can
     * be compared as plain lists.
     */
    private fun episodios(lista: RecyclerView) =
        (lista.adapter as SeriesEpisodeCardAdapter).currentList.map { it.item.season to it.item.episode }

    @Test
    fun listaDetalhesTemporadasEpisodioEProximo() {
        val tela = TvCatalogo.pelaHome<SeriesActivity>(app, R.id.btnSeries)
        val categorias = tela.findViewById<ListView>(R.id.listCategorias)
        val grade = tela.findViewById<GridView>(R.id.gridSeries)
        // Both adapters may be null until loading ends, so each count falls back to 0 instead of
        // throwing.
        TvCatalogo.esperar(app) { (categorias.adapter?.count ?: 0) == 2 && (grade.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("Drama", "Animação"), (0 until categorias.adapter.count).map { categorias.adapter.getItem(it) })
        assertEquals("Vale das Sombras", (grade.adapter.getItem(0) as SeriesItem).nome)

        grade.performItemClick(null, 0, 0L)
        val paraDetalhes = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, paraDetalhes.component?.className)
        assertEquals("301", paraDetalhes.getStringExtra("series_id"))

        // Temporadas e episódios vêm do get_series_info do stand-in.
        val detalhes = Robolectric.buildActivity(SeriesDetailsActivity::class.java, paraDetalhes).setup().get()
        val temporadas = detalhes.findViewById<LinearLayout>(R.id.seasonContainer)
        val lista = detalhes.findViewById<RecyclerView>(R.id.episodesRecycler)
        TvCatalogo.esperar(app) { temporadas.childCount == 2 && episodios(lista).isNotEmpty() }
        assertEquals(listOf("T01", "T02"), (0 until 2).map { (temporadas.getChildAt(it) as Button).text.toString() })
        assertEquals(listOf(1 to 1, 1 to 2), episodios(lista))

        temporadas.getChildAt(1).performClick()
        TvCatalogo.esperar(app) { episodios(lista) == listOf(2 to 1, 2 to 2) }

        // Clique no primeiro episódio da T02.
        lista.measure(0, 0); lista.layout(0, 0, 1920, 400)
        lista.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val paraPlayer = shadowOf(app).nextStartedActivity
        assertEquals(SeriesPlayerActivity::class.java.name, paraPlayer.component?.className)
        val urls = listOf("${tv.dns}/series/teste/teste123/4003.mp4", "${tv.dns}/series/teste/teste123/4004.mp4")
        // The playlist carries both season 2 episodes in order, not just the clicked one, and
        // index 0 marks where playback starts.
        assertEquals(urls, paraPlayer.getStringArrayListExtra("playlist"))
        assertEquals(0, paraPlayer.getIntExtra("index", -1))

        val player = Robolectric.buildActivity(SeriesPlayerActivity::class.java, paraPlayer).setup().get()
        // The player field is private, so reflection reads it; its current media item shows which
        // URL is playing.
        val exo = SeriesPlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as ExoPlayer
        assertEquals(urls[0], exo.currentMediaItem?.localConfiguration?.uri.toString())

        // Próximo episódio; o que passou fica marcado como visto nos detalhes da TV.
        player.findViewById<android.view.View>(R.id.mobile_btnForward).performClick()
        assertEquals(urls[1], exo.currentMediaItem?.localConfiguration?.uri.toString())
        // A fresh details activity from the same intent checks that the watched state outlives the
        // first screen. The expected result is true for 2x1, left by the forward button, and false
        // for 2x2, the one now playing.
        val reaberto = Robolectric.buildActivity(SeriesDetailsActivity::class.java, paraDetalhes).setup().get()
        val lista2 = reaberto.findViewById<RecyclerView>(R.id.episodesRecycler)
        val temporadas2 = reaberto.findViewById<LinearLayout>(R.id.seasonContainer)
        TvCatalogo.esperar(app) { temporadas2.childCount == 2 }
        temporadas2.getChildAt(1).performClick()
        TvCatalogo.esperar(app) { episodios(lista2) == listOf(2 to 1, 2 to 2) }
        assertEquals(listOf(true, false), (lista2.adapter as SeriesEpisodeCardAdapter).currentList.map { it.watched })
    }
}
