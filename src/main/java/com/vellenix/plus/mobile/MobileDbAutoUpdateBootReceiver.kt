/*
 * On receipt, re-arms both schedulers and then, with markOnly set, only flags an overdue update
 * instead of starting it; each step's failure is swallowed separately.
 */
package com.vellenix.plus.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vellenix.plus.Catalog24hWorkScheduler

class MobileDbAutoUpdateBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        runCatching { Catalog24hWorkScheduler.ensureScheduled(context) }
        runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(context) }
        runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(context, true) }
    }
}
