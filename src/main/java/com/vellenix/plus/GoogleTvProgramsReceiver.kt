/*
 * Receives Android TV home-screen program broadcasts and hands each to GoogleTvLauncherManager: an
 * initialize request starts an asynchronous home sync, while a browsable-disabled notice for a
 * watch-next or preview program forwards the action and that program's ID. Null intents and other
 * actions are ignored.
 */
package com.vellenix.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GoogleTvProgramsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "android.media.tv.action.INITIALIZE_PROGRAMS" -> {
                GoogleTvLauncherManager.syncHomeAsync(context, false)
            }
            "android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED" -> {
                // A missing extra yields -1, which is passed on unchanged.
                val programId = intent.getLongExtra("android.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L)
                GoogleTvLauncherManager.handleBrowsableDisabledAsync(context, intent.action, programId)
            }
            "android.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED" -> {
                val programId = intent.getLongExtra("android.media.tv.extra.PREVIEW_PROGRAM_ID", -1L)
                GoogleTvLauncherManager.handleBrowsableDisabledAsync(context, intent.action, programId)
            }
        }
    }
}
