/*
 * Seeds two series, then narrows the series grid to Drama through the category modal and opens the
 * details screen for the only poster left. The seasons and episodes there come from the server at
 * the rule's dns. The test switches seasons, including a quick back-and-forth, opens an episode
 * through its modal, and follows the intent into the series player. There it checks the playlist
 * and the next-episode button. Private fields of the activities, the player and the
 * buildingEpisodes flag, are read through reflection.
 */
package com.vellenix.plus.mobile

import android.content.ContentValues
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.nextScreen
import com.vellenix.plus.mobile.MobileSession.settle
import com.vellenix.plus.mobile.MobileSession.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Series behind the gate: a category's poster opens the details, whose seasons and episodes come
 * from the stand-in's get_series_info; an episode opens the series player with its URL, and the
 * player's next-episode button plays the following one.
 */
@RunWith(RobolectricTestRunner::class)
class MobileSeriesTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    private fun uri(player: ExoPlayer) = player.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun temporadasEpisodiosDoServidorEProximoEpisodio() {
        MobileSession.save(app, dns, cachePronto = true)
        IPTVRepo.invalidateFastCache()
        // The series as the catalogue download stores them from the stand-in's get_series.
        val db = IPTVDb(app).writableDatabase
        listOf(Triple("301", "Vale das Sombras", "Drama"), Triple("302", "Turma do Quintal", "Animação")).forEach { (id, nome, cat) ->
            db.insert("series", null, ContentValues().apply {
                put("serie", nome); put("logo", ""); put("category", cat); put("series_id", id)
                // Each category gets its own id: 20 for Drama and 21 otherwise.
                put("category_id", if (cat == "Drama") "20" else "21")
            })
        }

        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val grade = series.findViewById<GridView>(R.id.mobile_gridSeries)
        // The grid first shows every category, so both series are listed.
        settle("grade de Todos") { grade.adapter.count == 2 }
        // Only an ACTION_UP event is sent to the category control; that is what opens the category
        // modal here.
        series.findViewById<View>(R.id.mobile_spinnerCategorias)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val lista = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.mobile_listCategorias)
        // Drama is found by name, so the test does not depend on where it sits in the modal's
        // list.
        val drama = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as CatalogCategory).name == "Drama" }
        lista.performItemClick(null, drama, 0)
        settle("grade de Drama") { grade.adapter.count == 1 }
        val poster = grade.adapter.getView(0, null, grade)
        assertTrue(texts(poster).toString(), "Vale das Sombras" in texts(poster))
        poster.performClick()

        val detalhesIntent = nextScreen()
        assertEquals(SeriesDetailsActivity::class.java.name, detalhesIntent.component?.className)
        // The details intent carries the id stored in the series row.
        assertEquals("301", detalhesIntent.getStringExtra("series_id"))
        val detalhes = Robolectric.buildActivity(SeriesDetailsActivity::class.java, detalhesIntent).setup().get()
        val temporadas = detalhes.findViewById<ViewGroup>(R.id.mobile_seasonContainer)
        val episodios = detalhes.findViewById<ViewGroup>(R.id.mobile_episodesContainer)
        // Two season buttons and two episode cards are waited for.
        settle("temporadas e episódios") { temporadas.childCount == 2 && episodios.childCount == 2 }
        assertEquals(listOf("TEMPORADA 01", "TEMPORADA 02"), texts(temporadas))
        assertTrue(texts(episodios).toString(), "01 - Vale das Sombras" in texts(episodios))

        // Season 2, first episode: the modal's "Assistir" opens the series player.
        val cartaoT1 = episodios.getChildAt(0)
        // Both seasons have two episodes, so the count cannot show the switch; the wait below
        // checks instead that the first card was replaced.
        temporadas.getChildAt(1).performClick()
        settle("episódios da temporada 2") { episodios.childCount == 2 && episodios.getChildAt(0) !== cartaoT1 }
        // Season 1 and straight back to 2 while season 1 is still being built: season 2 is shown.
        val montando = SeriesDetailsActivity::class.java.getDeclaredField("buildingEpisodes").apply { isAccessible = true }
        val cartaoT2 = episodios.getChildAt(0)
        // Season 1 is picked and then season 2 at once, while season 1 may still be building. The
        // wait below needs new cards and buildingEpisodes false, so it ends only after any build
        // in progress has finished.
        temporadas.getChildAt(0).performClick()
        temporadas.getChildAt(1).performClick()
        settle("episódios montados de novo") { episodios.getChildAt(0) !== cartaoT2 && !(montando.get(detalhes) as Boolean) }
        episodios.getChildAt(0).performClick()
        val modal = ShadowDialog.getLatestDialog()
        // The modal names season 02, so the fast switch ended on season 2.
        assertTrue(texts(modal.window!!.decorView).toString(), "TEMPORADA 02" in texts(modal.window!!.decorView))
        modal.findViewById<View>(R.id.mobile_btnAssistir).performClick()
        val playerIntent = nextScreen()
        assertEquals(SeriesPlayerActivity::class.java.name, playerIntent.component?.className)
        // The episode URLs carry the credentials as a query string.
        val credenciais = "?username=teste&password=teste123"
        assertEquals(
            listOf("$dns/series/teste/teste123/4003.mp4$credenciais", "$dns/series/teste/teste123/4004.mp4$credenciais"),
            playerIntent.getStringArrayListExtra("playlist")
        )
        assertEquals(0, playerIntent.getIntExtra("index", -1))

        val tela = Robolectric.buildActivity(SeriesPlayerActivity::class.java, playerIntent).setup().get()
        // The player field is private and is read through reflection.
        val player = SeriesPlayerActivity::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(tela) as ExoPlayer
        assertEquals("$dns/series/teste/teste123/4003.mp4$credenciais", uri(player))

        // In this player, the forward button moves to the next playlist entry; it does not seek.
        tela.findViewById<View>(R.id.mobile_btnForward).performClick()
        assertEquals("$dns/series/teste/teste123/4004.mp4$credenciais", uri(player))
        val barra = tela.findViewById<TextView>(R.id.mobile_txtEpisodioBarra).text.toString()
        // Only the start of the bar text is checked, so any text after the episode number does not
        // affect the test.
        assertTrue(barra, barra.startsWith("Temporada: 2 • Episódio: 2"))
    }
}
