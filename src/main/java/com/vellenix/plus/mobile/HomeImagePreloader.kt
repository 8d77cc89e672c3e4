/*
 * Warms Glide's caches with home-screen images on one low-priority background thread. warm reads a
 * catalog fingerprint from preferences and returns early when nothing changed within 15 minutes or
 * a run is already active. Otherwise it takes the first movies and series rows by posicao,
 * collects distinct image models and preloads them at backdrop or poster sizes. preloadUrls queues
 * caller-supplied URLs on the same executor, so both kinds of work run one after another.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object HomeImagePreloader {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "HomeImagePreloader").apply { priority = Thread.MIN_PRIORITY }
    }
    private val running = AtomicBoolean(false)

    @Volatile private var lastFingerprint: String = ""
    @Volatile private var lastWarmAt: Long = 0L

    fun warm(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = appContext.mobileSharedPreferences("iptv", Context.MODE_PRIVATE)
        val fingerprint = prefs.getString("catalog_fingerprint", "").orEmpty()
        val now = System.currentTimeMillis()
        // Unless forced, a call made within 900,000 ms of the last finished run with the same
        // fingerprint does nothing; for example, a call ten minutes later returns at once.
        if (!force && fingerprint == lastFingerprint && now - lastWarmAt < 15 * 60 * 1000L) return
        // Allows only one warm run at a time: a second caller returns without queuing anything,
        // and the finally block clears the flag again.
        if (!running.compareAndSet(false, true)) return

        executor.execute {
            try {
                val lowRam = DevicePerformanceHelper.isLowRamDevice(appContext)
                val movieLimit = if (lowRam) 8 else 18
                val seriesLimit = if (lowRam) 4 else 10
                // Insertion order is kept and duplicates are dropped, so the cap applied later
                // keeps the earliest rows, with movie images ahead of series images.
                val candidates = linkedSetOf<Any>()
                val backdrops = hashSetOf<Any>()

                IPTVDb(appContext).readableDatabase.also { db ->
                    // Evita SELECT * e não mantém Cursor aberto fora do try-with-resources.
                    runCatching {
                        // Comparing the set size before and after adding the backdrop shows
                        // whether it was actually added (not blank and not a duplicate); only then
                        // is last() that backdrop, and it is marked for the wide size.
                        db.rawQuery(
                            "SELECT backdrop, poster, logo\n" +
                                "FROM movies\n" +
                                "WHERE TRIM(COALESCE(backdrop, '')) <> ''\n" +
                                "   OR TRIM(COALESCE(poster, '')) <> ''\n" +
                                "   OR TRIM(COALESCE(logo, '')) <> ''\n" +
                                "ORDER BY posicao ASC\n" +
                                "LIMIT ?",
                            arrayOf(movieLimit.toString())
                        ).use { cursor -> while (cursor.moveToNext()) { val before = candidates.size; candidates.addImage(cursor.getString(0)); if (candidates.size > before) backdrops.add(candidates.last()); candidates.addImage(cursor.getString(1)); candidates.addImage(cursor.getString(2)) } }
                    }
                    // Each query has its own runCatching, so if the movies query fails the series
                    // images are still collected.
                    runCatching {
                        db.rawQuery(
                            "SELECT backdrop, poster, logo\n" +
                                "FROM series\n" +
                                "WHERE TRIM(COALESCE(backdrop, '')) <> ''\n" +
                                "   OR TRIM(COALESCE(poster, '')) <> ''\n" +
                                "   OR TRIM(COALESCE(logo, '')) <> ''\n" +
                                "ORDER BY posicao ASC\n" +
                                "LIMIT ?",
                            arrayOf(seriesLimit.toString())
                        ).use { cursor -> while (cursor.moveToNext()) { val before = candidates.size; candidates.addImage(cursor.getString(0)); if (candidates.size > before) backdrops.add(candidates.last()); candidates.addImage(cursor.getString(1)); candidates.addImage(cursor.getString(2)) } }
                    }
                }

                // At most 12 models are preloaded on low-RAM devices and 30 on others.
                candidates.take(if (lowRam) 12 else 30).forEachIndexed { index, model ->
                    val isBackdrop = model in backdrops
                    // Backdrops are decoded at 960x540 and every other image at 300x450.
                    val width = if (isBackdrop) 960 else 300
                    val height = if (isBackdrop) 540 else 450
                    runCatching {
                        Glide.with(appContext)
                            .load(model)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(lowRam && index >= 6)
                            .preload(width, height)
                    }
                }

                // These two fields are updated only when the run reaches this point without
                // throwing, which arms the 15-minute throttle.
                lastFingerprint = fingerprint
                lastWarmAt = System.currentTimeMillis()
            } catch (throwable: Throwable) {
                Log.e("HomeImagePreloader", "Falha assíncrona no preload da Home", throwable)
            } finally {
                running.set(false)
            }
        }
    }

    /**
     * Trims the text and ignores blank values or the literal "null". An existing, non-empty local
     * file is added as a File; any other value is added as the trimmed string.
     */
    private fun LinkedHashSet<Any>.addImage(raw: String?) {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank() || clean.equals("null", ignoreCase = true)) return
        val file = File(clean)
        add(if (file.exists() && file.length() > 0L) file else clean)
    }

    /** API pública para pré-carregar URLs conhecidas. */
    fun preloadUrls(context: Context, urls: Iterable<String>, limit: Int = 6) {
        val appContext = context.applicationContext
        executor.execute {
            try {
                urls.asSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(limit.coerceIn(1, 16))
                    .forEach { model ->
                        runCatching {
                            Glide.with(appContext)
                                .load(model)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .preload(960, 540)
                        }
                    }
            } catch (throwable: Throwable) {
                Log.e("HomeImagePreloader", "Falha assíncrona no preload de URLs", throwable)
            }
        }
    }
}
