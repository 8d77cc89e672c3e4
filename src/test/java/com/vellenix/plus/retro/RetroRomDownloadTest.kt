/*
 * Follows one ROM download from RetroRomDownloadService.enqueue to the system DownloadManager.
 * enqueue returns a job id and starts the service. The test captures that start intent, runs the
 * service's create and start command itself, finds the DownloadManager request by the job's
 * downloadId, and checks its URI and the running status. Finally RetroRomDownloadActivity is
 * opened with the job id and must show the game's title.
 */
package com.vellenix.plus.retro

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import com.vellenix.plus.RetroRomDownloadActivity
import com.vellenix.plus.RetroRomDownloadService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RetroRomDownloadTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun queuesTheRomThroughTheServiceToTheDownloadManager() {
        val url = "https://f005.backblazeb2.com/file/retro-catalog-01/snes/f-zero.sfc"
        val jobId = RetroRomDownloadService.enqueue(context, url, "F-Zero", "Super Nintendo", "f-zero", "snes", "", "f-zero.sfc")

        // The service the app started hands the file to the system DownloadManager.
        val started = shadowOf(context).nextStartedService
        assertEquals(RetroRomDownloadService::class.java.name, started.component!!.className)
        // Robolectric records started services but does not run them, so the captured intent is
        // fed to a service built here by hand.
        Robolectric.buildService(RetroRomDownloadService::class.java, started).create().startCommand(0, 1)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Two shadow layers are needed here: the manager's shadow finds the request by downloadId,
        // and the request's shadow exposes its URI.
        assertEquals(url, shadowOf(shadowOf(manager).getRequest(RetroRomDownloadService.job(context, jobId)!!.downloadId)).uri.toString())
        assertEquals(RetroRomDownloadService.STATUS_RUNNING, RetroRomDownloadService.snapshot(context)!!.status)

        val screen = Robolectric.buildActivity(RetroRomDownloadActivity::class.java,
            Intent(context, RetroRomDownloadActivity::class.java).putExtra(RetroRomDownloadService.EXTRA_JOB_ID, jobId)).setup().get()
        assertEquals(true, "F-Zero" in visibleTexts(screen.window.decorView))
    }
}
