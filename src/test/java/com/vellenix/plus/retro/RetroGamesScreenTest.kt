/*
 * Drives two retro screens, TFA17 and TFB28, over the test catalogue. The first test opens TFA17
 * on snes and taps the second game. It reads the detail dialog and confirms the download, then
 * checks RetroRomDownloadService's job and the activity that was started. The second test opens
 * TFB28 on snes and waits for its page to finish loading. waitFor idles the main looper for up to
 * five seconds without failing, so a timeout shows up in the assertions that follow.
 */
package com.vellenix.plus.retro

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.vellenix.plus.RetroRomDownloadActivity
import com.vellenix.plus.RetroRomDownloadService
import com.vellenix.plus.TFA17
import com.vellenix.plus.TFB28
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Needs IPTVRepo (TFA17/TFB28 keep their page caches there), so it joins the build with it.
@RunWith(RobolectricTestRunner::class)
class RetroGamesScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun catalog() = RetroTestCatalog.install(context)

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!what() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun listsPlatformsAndGamesOpensADetailAndStartsTheDownload() {
        val screen = Robolectric.buildActivity(TFA17::class.java, Intent(context, TFA17::class.java).putExtra("direct_platform", "snes")).setup().get()
        // Three snes games are seeded, and the list is expected in title order, not in the
        // download_count order the catalogue API sorts by.
        waitFor { screen.games.size == 3 }
        assertEquals(listOf("mega-drive", "snes"), screen.platforms.map { it.slug }.sorted())
        assertEquals(listOf("Donkey Kong Country", "F-Zero", "Super Mario World"), screen.games.map { it.title })

        // Index 1 in that title order is the game whose description the dialog check looks for and
        // whose slug the download job must carry.
        screen.activateGameFromTouch(1)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val detail = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(visibleTexts(detail.window!!.decorView).toString(), "Corrida futurista" in visibleTexts(detail.window!!.decorView).joinToString())
        // The positive button starts the download; idling afterwards runs whatever that click
        // posted to the main looper.
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val job = RetroRomDownloadService.snapshot(context)!!
        assertEquals("f-zero", job.slug)
        assertEquals(RetroRomDownloadActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun catalogPagesThePlatformsGames() {
        val screen = Robolectric.buildActivity(TFB28::class.java, Intent(context, TFB28::class.java).putExtra("platform_slug", "snes")).setup().get()
        // The wait needs both the full list and isLoading false, so romStatus is read only after
        // loading has finished.
        waitFor { screen.catalogGames.size == 3 && !screen.isLoading }
        assertEquals(listOf("Donkey Kong Country", "F-Zero", "Super Mario World"), screen.games.map { it.title })
        assertTrue(screen.romStatus().startsWith("3 ROMs"))
    }
}
