/*
 * Reads the memory class, the low-RAM flag, total RAM, Fire TV status and a codec check, then
 * returns one of two fixed profiles. If any sign of a weak device is found, it picks smaller
 * posters, fewer preloads, smaller pages and search limits and a longer search debounce.
 */
package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context

object TvPerformanceProfiles {
    fun detect(context: Context): TvPerformanceProfile {
        val app = context.applicationContext
        val activityManager = runCatching {
            app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        }.getOrNull()

        // Without an ActivityManager the memory class defaults to 128, which alone makes the
        // device low spec.
        val memoryClass = activityManager?.memoryClass ?: 128
        val isFireTv = FireTvCompat.isFireTv(app)
        val lowRam = runCatching { activityManager?.isLowRamDevice ?: false }.getOrDefault(true)
        val totalRamMb = runCatching {
            val info = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(info)
            // If the manager is missing, totalMem stays 0 and gives 0 MB, which the 1..2304 check
            // below ignores.
            if (info.totalMem > 0L) (info.totalMem / (1024L * 1024L)).toInt() else 0
        }.getOrDefault(0)

        // Fire TV com pouca RAM total conta como aparelho fraco.
        val weakFireTv = isFireTv && totalRamMb in 1..2304
        val weakVideoChip = TvDeviceCompat.hasFragileVideoCodec()
        val lowSpec = lowRam || memoryClass <= 192 || weakFireTv || weakVideoChip

        return if (lowSpec) {
            TvPerformanceProfile(
                lowSpec = true,
                fireTv = isFireTv,
                memoryClassMb = memoryClass,
                posterWidthPx = 176,
                posterHeightPx = 264,
                posterPreloadCount = 3,
                catalogWarmPageSize = 24,
                searchLimitPerType = 28,
                searchDebounceMs = 260L
            )
        } else {
            TvPerformanceProfile(
                lowSpec = false,
                fireTv = isFireTv,
                memoryClassMb = memoryClass,
                posterWidthPx = 260,
                posterHeightPx = 390,
                posterPreloadCount = 6,
                catalogWarmPageSize = 32,
                searchLimitPerType = 40,
                searchDebounceMs = 170L
            )
        }
    }
}
