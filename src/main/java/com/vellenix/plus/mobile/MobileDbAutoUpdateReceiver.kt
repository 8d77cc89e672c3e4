/*
 * Handles the scheduler's alarm broadcast: flags the update due, lets the work scheduler catch up,
 * attempts the update, then re-arms the alarm; each step runs even if the previous one threw.
 */
package com.vellenix.plus.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vellenix.plus.Catalog24hWorkScheduler

class MobileDbAutoUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        runCatching { MobileDbAutoUpdateScheduler.markDue(context) }
        runCatching { Catalog24hWorkScheduler.enqueueCatchUpIfPending(context) }
        runCatching { MobileDbAutoUpdateScheduler.triggerIfDue(context) }
        runCatching { MobileDbAutoUpdateScheduler.ensureScheduled(context) }
    }
}
