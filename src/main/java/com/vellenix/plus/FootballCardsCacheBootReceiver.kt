/*
 * After a broadcast, schedules the next football cards cache refresh and ignores any scheduling
 * failure.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FootballCardsCacheBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            FootballCardsCacheScheduler.scheduleNext(context)
        } catch (_: Exception) {
        }
    }
}
