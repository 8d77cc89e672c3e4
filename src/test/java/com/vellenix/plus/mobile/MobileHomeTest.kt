package com.vellenix.plus.mobile

import android.content.ContentValues
import android.os.Looper
import android.view.View
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import com.vellenix.plus.mobile.MobileSession.texts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home behind the gate: rows from the local DB; bottom and side menus open their screens. */
@RunWith(RobolectricTestRunner::class)
class MobileHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val offline = MobileSession.Offline()

    @Test
    fun homeShowsItsRowsAndTheMenusOpenTheirScreens() {
        MobileSession.save(app, "http://127.0.0.1:1", cachePronto = true)
        // A channel the carousel looks for, as the catalogue service stores it, and a film the
        // player left half watched.
        IPTVDb(app).writableDatabase.insert("live", null, ContentValues().apply {
            put("name", "ESPN Brasil"); put("logo", ""); put("category", "Esportes")
            put("url", "http://127.0.0.1:1/live/teste/teste123/7.ts"); put("stream_id", 7)
        })
        IPTVRepo(app).saveContinueWatching(
            "movie", "Fuga no Deserto", "", "http://127.0.0.1:1/movie/teste/teste123/10.mp4", "Ação", 60_000L, false
        )

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = home.window.decorView
        settle("home rows") { texts(root).containsAll(listOf("Continuar assistindo", "Canais ao vivo")) }
        val shown = texts(root)
        assertTrue(shown.toString(), "Continuar assistindo" in shown)
        assertTrue(shown.toString(), "Canais ao vivo" in shown)
        assertTrue(shown.toString(), "Streamings" in shown)

        home.findViewById<View>(R.id.mobile_navFavorites).performClick()
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        home.findViewById<View>(R.id.mobile_floatingMenuButton).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.mobile_sideMenuOverlay).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.findViewById<View>(R.id.mobile_sideMovies).performClick()
        assertEquals(MoviesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun filmRowsDropSubtitledReleasesOnly() {
        val home = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val row = Top10Adapter(home, listOf(
            MovieItem("Colegas", "", "u1", "Comédia"), MovieItem("Submarino", "", "u2", "Ação"),
            MovieItem("Fuga [LEG]", "", "u3", "Ação"), MovieItem("Rota Legendada", "", "u4", "Ação")))
        assertEquals(2, row.itemCount)
    }
}
