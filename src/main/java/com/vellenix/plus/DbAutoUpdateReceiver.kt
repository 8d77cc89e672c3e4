/*
 * Handles the update alarm by always marking an update as due. It starts the update at once only
 * when the app is visible. Otherwise it re-arms the alarm and asks the catalog scheduler to catch
 * up, leaving the pending flag for a later triggerIfDue.
 */
package com.vellenix.plus

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DbAutoUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            DbAutoUpdateScheduler.markDue(context)
            if (isAppForeground(context)) {
                DbAutoUpdateScheduler.triggerIfDue(context, markOnly = false)
            } else {
                DbAutoUpdateScheduler.ensureScheduled(context)
                try { Catalog24hWorkScheduler.enqueueCatchUpIfPending(context) } catch (_: Throwable) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Lower importance numbers rank higher, so foreground and visible processes pass. A null
     * process list or any exception counts as background.
     */
    private fun isAppForeground(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            val pkg = context.packageName
            am.runningAppProcesses?.any {
                it.processName == pkg && it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            } == true
        } catch (_: Exception) {
            false
        }
    }
}
