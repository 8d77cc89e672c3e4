/*
 * On any broadcast, makes sure the EPG node cache job is scheduled, then triggers it if it is due.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EpgNodeCacheBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any exception from either call is caught and dropped.
        try {
            EpgNodeCacheScheduler.ensureScheduled(context)
            EpgNodeCacheScheduler.triggerIfDue(context, true)
        } catch (_: Exception) {
        }
    }
}
