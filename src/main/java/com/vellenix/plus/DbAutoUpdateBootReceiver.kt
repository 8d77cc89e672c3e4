/*
 * On any broadcast, without reading the intent, re-arms both schedulers and calls triggerIfDue
 * with markOnly set, so an overdue update is only flagged as pending and never started here. Each
 * step has its own catch, so one failure does not stop the other.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DbAutoUpdateBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try { Catalog24hWorkScheduler.ensureScheduled(context) } catch (_: Throwable) {}
        try {
            DbAutoUpdateScheduler.ensureScheduled(context)
            DbAutoUpdateScheduler.triggerIfDue(context, markOnly = true)
        } catch (_: Exception) {}
    }
}
