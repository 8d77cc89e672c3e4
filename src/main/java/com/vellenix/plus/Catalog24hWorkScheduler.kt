/*
 * Keeps a catalog worker queued through WorkManager in three independent unique chains: a periodic
 * 24-hour run, a one-shot run 24 hours out, and an immediate catch-up run. All three need a
 * connected network and back off exponentially from 15 minutes after a failure. ensureScheduled
 * sets up the periodic chain and then checks for a pending catch-up. The catch-up starts only when
 * the "db_auto_update_due" flag in the "iptv" preferences is true, read from the store that
 * matches the saved device mode.
 */
package com.vellenix.plus

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.vellenix.plus.mobile.mobileSharedPreferences
import java.util.concurrent.TimeUnit

object Catalog24hWorkScheduler {
    /**
     * Each unique name is also the request's tag. Every name identifies its own chain, so
     * enqueuing under one never replaces the others.
     */
    private const val PERIODIC_NAME = "thefull_catalog_24h"
    private const val NEXT_DUE_NAME = "thefull_catalog_24h_next_due"
    private const val CATCHUP_NAME = "thefull_catalog_24h_catchup"
    /**
     * One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000; multiplying by 1000L makes the
     * result a Long.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // Runs about once every 24 hours, anywhere within the last 2-hour flex window of each
        // period.
        val periodic =
            PeriodicWorkRequestBuilder<Catalog24hWorker>(
                24,
                TimeUnit.HOURS,
                2,
                TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .addTag(PERIODIC_NAME)
                .build()

        // UPDATE keeps a periodic chain that is already enqueued and applies this request's
        // settings to it, so calling this on every start does not restart the schedule.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic,
        )

        // This reuses the network constraint built above, so the catch-up run has the same
        // requirement.
        enqueueCatchUpIfPending(appContext, constraints)
    }

    fun scheduleNext24h(context: Context) {
        val appContext = context.applicationContext
        val constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        // Runs once, a full day after this call.
        val request =
            OneTimeWorkRequestBuilder<Catalog24hWorker>()
                .setInitialDelay(DAY_MS, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .addTag(NEXT_DUE_NAME)
                .build()
        // REPLACE cancels any pending run under this name, so each call pushes the run out to 24
        // hours from now.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            NEXT_DUE_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun enqueueCatchUpIfPending(context: Context) {
        val appContext = context.applicationContext
        val constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        enqueueCatchUpIfPending(appContext, constraints)
    }

    private fun enqueueCatchUpIfPending(
        appContext: Context,
        constraints: Constraints,
    ) {
        // The mobile store is read inside runCatching, so any exception there counts as not due.
        // The default store is read without that guard.
        val due =
            if (DeviceExperienceManager.savedMode(appContext) == "mobile") {
                runCatching {
                    appContext.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
                        .getBoolean("db_auto_update_due", false)
                }.getOrDefault(false)
            } else {
                appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                    .getBoolean("db_auto_update_due", false)
            }

        // There is nothing to catch up unless the flag is set.
        if (!due) return

        // There is no initial delay, so this run starts as soon as a network is connected.
        val request =
            OneTimeWorkRequestBuilder<Catalog24hWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .addTag(CATCHUP_NAME)
                .build()
        // KEEP leaves a catch-up that is already pending or running in place, so repeated calls do
        // not queue duplicates.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            CATCHUP_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

}
