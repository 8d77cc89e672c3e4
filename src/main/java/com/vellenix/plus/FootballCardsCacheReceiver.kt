/*
 * Runs the hourly home-cards refresh when the scheduled broadcast arrives, off the main thread,
 * with goAsync keeping the receiver alive until the daemon thread finishes.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

class FootballCardsCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        thread(name = "football-cards-refresh", isDaemon = true) {
            try {
                val appContext = context.applicationContext
                FootballCardsCacheSync.refreshHomeCardsIfDue(
                    context = appContext,
                    repo = IPTVRepo(appContext)
                )
            } catch (_: Exception) {
            } finally {
                // The next alarm is re-armed and the pending result is finished even when the
                // refresh throws, so a failed run still leads to another run an hour later.
                try {
                    FootballCardsCacheScheduler.scheduleNext(context)
                } catch (_: Exception) {
                }
                pending.finish()
            }
        }
    }
}
