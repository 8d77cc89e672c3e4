package com.vellenix.plus.mobile

import android.content.Intent
import android.os.Looper
import com.vellenix.plus.stubs.iptv.start
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    private val server = start(0, File("stubs/servers/iptv/catalog.json"))
    private val dns = "http://127.0.0.1:${server.address.port}"
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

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
        val deadline = System.currentTimeMillis() + 30_000
        while (index == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
            index = shadowOf(app).nextStartedService
            if (index == null) Thread.sleep(100)
        }
        assertEquals(M3UIndexForegroundService::class.java.name, index?.component?.className)
        val prefs = app.mobileSharedPreferences("iptv", 0)
        assertEquals(4, prefs.getInt("cache_live_size", 0))
        assertEquals(3, prefs.getInt("cache_vod_size", 0))
        assertEquals(2, prefs.getInt("cache_series_size", 0))
        Robolectric.buildService(M3UIndexForegroundService::class.java, index).create().startCommand(0, 2)

        var home: Intent? = null
        val until = System.currentTimeMillis() + 30_000
        while (home == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
            home = shadowOf(app).nextStartedActivity
            if (home == null) Thread.sleep(100)
        }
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
