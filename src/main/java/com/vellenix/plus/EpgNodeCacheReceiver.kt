/*
 * Handles the alarm broadcast by marking an EPG cache refresh as due and re-arming the next alarm,
 * ignoring any failure.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EpgNodeCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            EpgNodeCacheScheduler.markDue(context)
            EpgNodeCacheScheduler.ensureScheduled(context)
        } catch (_: Exception) {
        }
    }
}
