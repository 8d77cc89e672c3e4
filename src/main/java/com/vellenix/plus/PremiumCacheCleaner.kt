package com.vellenix.plus

import android.content.Context
import java.io.File

/**
 * Limpeza automática do cache de pôsteres das telas premium (cacheDir/poster_cache, de
 * PosterDiskCache): no máximo uma vez por dia, apaga os arquivos parados há mais de 7 dias.
 * Roda numa thread própria, pode ser chamada da main thread.
 */
object PremiumCacheCleaner {
    private const val PREFS = "premium_cache_cleaner"
    private const val KEY_LAST_RUN = "last_run_at"
    private const val INTERVAL_MS = 24L * 60L * 60L * 1000L
    private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L

    fun runAuto(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(KEY_LAST_RUN, 0L) in 0 until INTERVAL_MS) return
        prefs.edit().putLong(KEY_LAST_RUN, now).apply()

        Thread {
            File(app.cacheDir, "poster_cache").listFiles()?.forEach { f ->
                if (f.isFile && now - f.lastModified() > MAX_AGE_MS) runCatching { f.delete() }
            }
        }.apply {
            isDaemon = true
            name = "premium-cache-cleaner"
            priority = Thread.MIN_PRIORITY
        }.start()
    }
}
