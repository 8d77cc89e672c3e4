/*
 * Checks under Robolectric, with the network kept away by the Offline rule, that the home screen
 * builds its row titles from a seeded local database and continue-watching store. It also checks
 * that a continue-watching card for a series starts the series details screen, and that the bottom
 * bar and the side menu each start their activity. Each started intent is taken off the
 * application's queue in turn, so every check sees only the start caused by the click just before
 * it. A second test checks that Top10Adapter leaves out subtitled releases from the list it is
 * given.
 */
package com.vellenix.plus.mobile

import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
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
        // The session and the seeded rows all use the same loopback base address, so channel and
        // film URLs line up with the saved session's server.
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
        // The series is saved after the film, and the card bound at position 1 below is expected
        // to be this series, so the test relies on the row keeping save order: the film at 0 and
        // the series at 1.
        IPTVRepo(app).saveContinueWatching(
            "series", "Vale das Sombras", "", "http://127.0.0.1:1/series/teste/teste123/4001.mp4", "Drama", 60_000L, false
        )

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = home.window.decorView
        // The rows load asynchronously, so settle waits until both titles are present; the
        // assertions below read the texts again so that a failure prints everything that was
        // shown.
        settle("home rows") { texts(root).containsAll(listOf("Continuar assistindo", "Canais ao vivo")) }
        val shown = texts(root)
        assertTrue(shown.toString(), "Continuar assistindo" in shown)
        assertTrue(shown.toString(), "Canais ao vivo" in shown)
        // "Streamings" is not waited for; it is expected to be there once the other two rows are.
        assertTrue(shown.toString(), "Streamings" in shown)

        // The series in the continue row opens its details screen.
        val continuar = rows(root).first { it.adapter is ContinueWatchingAdapter }.let { it.adapter as ContinueWatchingAdapter to it }
        // A holder is created and bound by hand at position 1, so the click does not depend on the
        // RecyclerView having laid out its children.
        val card = continuar.first.onCreateViewHolder(continuar.second, 0).also { continuar.first.onBindViewHolder(it, 1) }
        card.itemView.performClick()
        val detalhes = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, detalhes?.component?.className)
        assertEquals("Vale das Sombras", detalhes.getStringExtra("serie"))

        home.findViewById<View>(R.id.mobile_navFavorites).performClick()
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        home.findViewById<View>(R.id.mobile_floatingMenuButton).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.mobile_sideMenuOverlay).visibility)
        // The main looper is advanced by one second so that work posted while the side menu opens
        // has run before a menu item is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.findViewById<View>(R.id.mobile_sideMovies).performClick()
        assertEquals(MoviesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    /**
     * Searches depth first and returns RecyclerViews in tree order; a RecyclerView's own children
     * are not searched, because the first branch matches before the ViewGroup branch.
     */
    private fun rows(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun filmRowsDropSubtitledReleasesOnly() {
        // A bare Activity is built only to serve as the adapter's context.
        val home = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val row = Top10Adapter(home, listOf(
            MovieItem("Colegas", "", "u1", "Comédia"), MovieItem("Submarino", "", "u2", "Ação"),
            MovieItem("Fuga [LEG]", "", "u3", "Ação"), MovieItem("Rota Legendada", "", "u4", "Ação")))
        // Of the four films, two are expected to be dropped. "Colegas" contains the letters "leg"
        // inside an ordinary word, so a plain case-insensitive match on that substring would drop
        // three films and give 1, not 2.
        assertEquals(2, row.itemCount)
    }
}
