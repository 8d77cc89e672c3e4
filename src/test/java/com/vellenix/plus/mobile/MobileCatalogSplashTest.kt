package com.vellenix.plus.mobile

import android.content.Intent
import android.os.Looper
import com.vellenix.plus.mobile.MobileSession.settle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Behind the gate: after a login the mobile splash starts the catalogue download from the IPTV
 * server, the download hands the files to the indexer, and when the database is ready the splash
 * opens the home.
 */
@RunWith(RobolectricTestRunner::class)
class MobileCatalogSplashTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun splashDownloadsAndIndexesTheCatalogueThenOpensHome() {
        MobileSession.save(app, dns)
        // The service ignores starts within 4 s of the device's boot clock (its debounce); a
        // real phone is long past that, Robolectric's clock starts near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Robolectric does not run started services: the one the splash asked for is run here.
        val service = shadowOf(app).nextStartedService
        assertNotNull("the splash did not start the catalogue service", service)
        assertEquals(M3UCacheService::class.java.name, service.component?.className)
        Robolectric.buildService(M3UCacheService::class.java, service).create().startCommand(0, 1)

        var index: Intent? = null
        settle("index service", 350, 30_000) { shadowOf(app).nextStartedService.also { index = it } != null }
        assertEquals(M3UIndexForegroundService::class.java.name, index?.component?.className)
        val prefs = app.mobileSharedPreferences("iptv", 0)
        assertEquals(4, prefs.getInt("cache_live_size", 0))
        assertEquals(3, prefs.getInt("cache_vod_size", 0))
        assertEquals(2, prefs.getInt("cache_series_size", 0))
        Robolectric.buildService(M3UIndexForegroundService::class.java, index).create().startCommand(0, 2)

        var home: Intent? = null
        settle("home", 350, 30_000) { shadowOf(app).nextStartedActivity.also { home = it } != null }
        assertEquals(HomeActivity::class.java.name, home?.component?.className)
        assertEquals("", prefs.getString("download_error", ""))
        assertEquals(100, prefs.getInt("download_percent", 0))
        val repo = IPTVRepo(app)
        assertEquals(4, repo.countLive())
        assertEquals(3, repo.countMovies())
        assertEquals(2, repo.countSeries())
        assertEquals(true, repo.listMovieCategories().isNotEmpty())
    }
}
