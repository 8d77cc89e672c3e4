/*
 * BroadcastReceiver that waits for DownloadManager's completion broadcast for one download id. It
 * then unregisters itself, clears the activity's updateReceiver, hides the downloading overlay and
 * shows the install modal for the file.
 */
package com.vellenix.plus

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class DownloadCompleteReceiver(
        private val downloadId: Long,
        private val activity: VxLauncherBridgeActivity,
        private val file: File) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for other downloads are ignored; an intent without the extra reads as -1.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
                try {
                    // A failed unregister is swallowed so that the remaining UI steps still run.
                    activity.unregisterReceiver(this)
                } catch (_: Exception) { }
                activity.updateReceiver = null
                activity.hideUpdateDownloadingOverlay()
                activity.mostrarModalInstalar(file)
            }
        }
    }
