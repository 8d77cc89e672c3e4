package com.vellenix.plus.mobile

import android.content.ContentValues
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import androidx.media3.exoplayer.ExoPlayer
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.nextScreen
import com.vellenix.plus.mobile.MobileSession.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Movies behind the gate: a category picked in the modal fills the grid, a poster opens the
 * details, Play opens the player with the film's URL on the IPTV stand-in, and the position the
 * player stores is where the next opening starts.
 */
@RunWith(RobolectricTestRunner::class)
class MobileMoviesTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    private fun player(activity: PlayerActivity): ExoPlayer =
        PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as ExoPlayer

    @Test
    fun categoriaGradeDetalhesEPlayerRetomaDeOndeParou() {
        MobileSession.save(app, dns, cachePronto = true)
        IPTVRepo.invalidateFastCache()
        // The films as the catalogue download stores them from the stand-in's get_vod_streams.
        val db = IPTVDb(app).writableDatabase
        listOf(Triple(201, "Fuga no Deserto", "mp4"), Triple(202, "Rota de Risco", "mkv")).forEachIndexed { i, (id, nome, ext) ->
            db.insert("movies", null, ContentValues().apply {
                put("name", nome); put("logo", ""); put("category", "Ação"); put("category_id", "10")
                put("url", "$dns/movie/teste/teste123/$id.$ext"); put("stream_id", id)
                put("container_extension", ext); put("posicao", i)
            })
        }
        db.insert("movies", null, ContentValues().apply {
            put("name", "Casamento Trocado"); put("logo", ""); put("category", "Comédia"); put("category_id", "11")
            put("url", "$dns/movie/teste/teste123/203.mp4"); put("stream_id", 203); put("posicao", 2)
        })

        val filmes = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        val grade = filmes.findViewById<GridView>(R.id.mobile_gridFilmes)
        settle("grade de Todos") { grade.adapter.count == 3 }

        // The category button opens the modal; "Ação" is picked there.
        filmes.findViewById<View>(R.id.mobile_spinnerCategorias)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val lista = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.mobile_listCategorias)
        val acao = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as CatalogCategory).name == "Ação" }
        lista.performItemClick(null, acao, 0)
        settle("grade de Ação") { grade.adapter.count == 2 }
        assertEquals("Fuga no Deserto", (grade.adapter.getItem(0) as MovieItem).nome)

        grade.adapter.getView(0, null, grade).performClick()
        val detalhesIntent = nextScreen()
        assertEquals(MovieDetailsActivity::class.java.name, detalhesIntent.component?.className)
        val detalhes = Robolectric.buildActivity(MovieDetailsActivity::class.java, detalhesIntent).setup().get()
        detalhes.findViewById<View>(R.id.mobile_btnPlay).performClick()
        val playerIntent = nextScreen()
        assertEquals(PlayerActivity::class.java.name, playerIntent.component?.className)
        val url = "$dns/movie/teste/teste123/201.mp4"
        assertEquals(url, playerIntent.getStringExtra("url"))

        // First opening: the player is prepared with the film from the start; 10 s forward is
        // stored by the player itself when the screen stops.
        val primeira = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent).setup()
        val p1 = player(primeira.get())
        assertEquals(url, p1.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(0L, p1.currentPosition)
        primeira.get().findViewById<View>(R.id.mobile_btnForward).performClick()
        primeira.pause().stop().destroy()
        assertEquals(10_000L, app.mobileSharedPreferences("PlayerPrefs", 0).getLong("movie_pos_$url", 0L))

        // Second opening: it starts where it stopped.
        val segunda = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent).setup().get()
        val p2 = player(segunda)
        assertEquals(url, p2.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(10_000L, p2.currentPosition)
        // The stand-in's file holds no playable track: the player reports the error and the
        // screen takes its loader down.
        settle("erro do player") { p2.playerError != null }
        assertEquals(View.GONE, segunda.findViewById<View>(R.id.mobile_imgLoading).visibility)
    }
}
