/*
 * Waits for one DownloadManager download to finish, then removes itself and hands the downloaded
 * file to the launcher activity to show the install prompt.
 */
package com.vellenix.plus

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.io.File

class DownloadConcluidoReceiver(
    private val downloadId: Long,
    private val activity: VxLauncherBridgeActivity,
    private val file: File
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Broadcasts for other downloads, or with no id (the default is -1), are ignored.
        if (id != downloadId) return
        try {
            // Unregistering throws if the receiver is already gone, so the error is swallowed and
            // the UI steps still run.
            activity.unregisterReceiver(this)
        } catch (_: Exception) {}
        activity.updateReceiver = null
        activity.hideUpdateDownloadingOverlay()
        activity.mostrarModalInstalar(file)
    }
}
