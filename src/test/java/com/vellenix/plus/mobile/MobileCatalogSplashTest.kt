package com.vellenix.plus.mobile

import android.content.Intent
import android.os.Looper
import com.vellenix.plus.M3UIndexForegroundService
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
 * server and shows its progress. The download hands the indexing to M3UIndexForegroundService,
 * the TV indexer (the mobile one is not in this checkout), so the run stops there: the mobile
 * cache is never marked ready and the splash does not reach the home here.
 */
@RunWith(RobolectricTestRunner::class)
class MobileCatalogSplashTest {
    private val server = start(0, File("stubs/servers/iptv/catalog.json"))
    private val dns = "http://127.0.0.1:${server.address.port}"
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    @Test
    fun splashDownloadsTheCatalogueAndHandsItToTheIndexer() {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val prefs = app.mobileSharedPreferences("iptv", 0)
        assertEquals(4, prefs.getInt("cache_live_size", 0))
        assertEquals(3, prefs.getInt("cache_vod_size", 0))
        assertEquals(2, prefs.getInt("cache_series_size", 0))
        assertEquals("", prefs.getString("download_error", ""))
        assertEquals(85, prefs.getInt("download_percent", 0))
        assertEquals("index", prefs.getString("download_phase", ""))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
