/*
 * Keeps a per-key copy of poster images as WEBP files under the app cache directory and shows them
 * in ImageViews through Glide. A key is hashed into a file name. A file counts as cached only when
 * it exists and is larger than MIN_OK_BYTES, and every entry point repeats that check. Downloads
 * and encodes run on a two-thread pool; each writes to a ".tmp" sibling and renames it over the
 * final file. The shared inflight map holds prefixed keys (SAVE:, REFRESH:, LOAD:, PRELOAD:,
 * BLOCK:) so each kind of job runs at most once per key at a time, and every path removes its key
 * when it ends.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * ✅ SUPER INSTANT POSTER CACHE (Poster Only)
 *
 * هدف:
 * - أول تحميل: يجيب من النت + يحفظ نسخة على الجهاز (WEBP خفيفة)
 * - الكروت كلها: تفتح من الكاش بدون انتظار
 * - تقليل الرام: RGB_565 + منع cache للأصل + تدوير CenterCrop
 */
object PosterDiskCache {

    /**
     * Subdirectory inside Context.cacheDir; clear deletes every file directly in it, including
     * leftover .tmp files.
     */
    private const val DIR_NAME = "poster_cache"

    // ✅ WEBP تقوم بالمهمة وتقلل مساحة الميموري
    private const val COMPRESS_QUALITY = 78

    /**
     * The comparison is a strict greater-than, so a file of exactly 1400 bytes is treated as not
     * cached.
     */
    private const val MIN_OK_BYTES = 1400L   // ✅ أقل ملف مقبول (poster ما يكون أقل من هذا)
    /**
     * A freshly written .tmp file must exceed this size to replace the final file. Because it is
     * lower than MIN_OK_BYTES, a file of 1025 to 1400 bytes is renamed into place but still reads
     * as not cached.
     */
    private const val MIN_TMP_BYTES = 1024L

    /**
     * Main-thread handler; preload uses it to start its Glide request on the UI thread after
     * background work.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Shared client built on first use. callTimeout caps the whole call at 12 seconds, including
     * any retry after a connection failure.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // ✅ خيطين فقط للتحميل والحفظ
    private val io: ExecutorService by lazy {
        // Two named threads at most; further tasks wait in the pool's queue and run in submission
        // order.
        Executors.newFixedThreadPool(2) { r ->
            Thread(r, "poster-cache-io").apply { priority = Thread.NORM_PRIORITY }
        }
    }

    /**
     * Set of claimed job keys, where only presence matters. A null result from putIfAbsent means
     * the caller won the claim and must remove the key later.
     */
    private val inflight = ConcurrentHashMap<String, Boolean>()

    /**
     * Turns any key into a file-name-safe string: 32 lowercase hex characters from MD5 of its
     * UTF-8 bytes. If that throws, it falls back to the decimal String.hashCode, which can carry a
     * minus sign.
     */
    private fun hashKey(s: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            // "%02x" gives exactly two digits per byte, negative bytes included (for example -1
            // becomes "ff"), so 16 digest bytes give 32 characters.
            md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            s.hashCode().toString()
        }
    }

    /**
     * Runs before every file lookup, so the directory is recreated if it was removed.
     */
    private fun cacheDir(ctx: Context): File =
        File(ctx.cacheDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    /**
     * The path depends only on the key, never on the URL. A key such as "movie_42" always maps to
     * the same .webp file, so a new URL under an old key keeps being served from the existing
     * file.
     */
    private fun cacheFile(ctx: Context, key: String): File =
        File(cacheDir(ctx), hashKey(key) + ".webp")

    /**
     * Returns null both for a miss and for any file-system exception.
     */
    fun getCacheFile(ctx: Context, key: String): File? = try {
        val f = cacheFile(ctx, key)
        if (f.exists() && f.length() > MIN_OK_BYTES) f else null
    } catch (_: Exception) { null }

    private fun isValidUrl(url: String?): Boolean {
        val u = url.orEmpty().trim()
        if (u.isBlank()) return false
        val lu = u.lowercase(Locale.getDefault())
        if (lu == "null") return false
        return lu.startsWith("http://") || lu.startsWith("https://")
    }

    /**
     * Corner radius is 16dp in pixels, never below 12. At density 0.75 this gives 12, and at
     * density 3.0 it gives 48.
     */
    private fun roundPx(ctx: Context): Int =
        (16f * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(12)

    private fun requestOpts(ctx: Context): RequestOptions {
        return RequestOptions()
            // ✅ أقل ضغط للرام
            .format(DecodeFormat.PREFER_RGB_565)
            // ✅ أسرع شكل: crop + rounded
            .transform(CenterCrop(), RoundedCorners(roundPx(ctx)))
            // ✅ مهم: نمنع Glide يخزن الأصل على القرص (عندنا كاش خاص)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(false) // نخلي memory cache يساعد السكرول لكن بالـ565
            .dontAnimate()
    }

    /** ✅ خزّن للرابط داخل الكاش فقط (بدون عرض) */
    fun saveToCache(ctx: Context, url: String, key: String) {
        // Downloads the URL into the key's file without touching any view. The caller returns at
        // once and the work runs on io.
        val u = url.trim()
        if (!isValidUrl(u)) return
        val saveKey = "SAVE:$key"
        // A second call for the same key, while one is queued or running, returns without
        // scheduling anything.
        if (inflight.putIfAbsent(saveKey, true) != null) return

        io.execute {
            try {
                val out = cacheFile(ctx, key)
                // Checked again on the worker, because another path may have written the file
                // between scheduling and running.
                if (out.exists() && out.length() > MIN_OK_BYTES) return@execute

                val req = Request.Builder().url(u).get().build()
                val res = http.newCall(req).execute()
                val body = res.body ?: return@execute

                val bytes = body.bytes()
                if (bytes.isEmpty()) return@execute

                // decodeByteArray returns null for bytes that are not a decodable image, which
                // ends the task without writing anything.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@execute
                // Writing to a temp name first means the final path only appears through the
                // rename, so readers never see a half-written file.
                val tmp = File(out.absolutePath + ".tmp")
                try {
                    tmp.outputStream().use { os ->
                        bmp.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, os)
                        os.flush()
                    }
                    if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                        // The old file is removed before the rename. Between these two steps, a
                        // lookup finds no cached file.
                        try { if (out.exists()) out.delete() } catch (_: Exception) {}
                        tmp.renameTo(out)
                    } else {
                        tmp.delete()
                    }
                } catch (_: Exception) {
                    tmp.delete()
                }
            } catch (_: Exception) {
            } finally {
                // Runs on every outcome, early returns included, so a later call can try again.
                inflight.remove(saveKey)
            }
        }
    }

    /** ✅ أفضل نسخة: كاش محلي + Bitmap جاهز + RGB_565 */
    fun load(ctx: Context, img: ImageView, url: String?, key: String) {
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) {
            // An invalid URL goes straight to the fail call, with no disk or network access.
            PremiumCardLoaderHelper.fail(img)
            return
        }

        PremiumCardLoaderHelper.show(img)

        val out = cacheFile(ctx, key)
        val opts = requestOpts(ctx)

        // Picks one of three paths: the cached file, a direct URL load while another load is
        // running, or the first network load that also writes the file.
        val hasCache = try { out.exists() && out.length() > MIN_OK_BYTES } catch (_: Exception) { false }

        // 1) ❤️ إذا عندنا كاش: حمّل من الملف فورًا (أسرع شيء)
        if (hasCache) {
            try {
                Glide.with(ctx)
                    .load(out) // كاش محلي
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = out.absolutePath,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) },
                        ),
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }

            // ✅ بالخلفية: تأكد من حفظ الكاش (لا يخرب العرض)
            val refreshKey = "REFRESH:$key"
            // Queued once per key. Since the file already passes the size check, saveToCache's
            // worker returns without downloading.
            if (inflight.putIfAbsent(refreshKey, true) == null) {
                io.execute {
                    try { saveToCache(ctx, u, key) } catch (_: Exception) {}
                    // Released when saveToCache returns, which happens once its work is queued,
                    // not when it is finished.
                    inflight.remove(refreshKey)
                }
            }
            return
        }

        // 2) ❤️ أول مرة: حمّل من النت + خزّن + اعرض من Bitmap
        val loadKey = "LOAD:$key"
        // Only the caller that claims LOAD:key writes to disk. Other views loading the same key
        // meanwhile fetch the URL directly and save nothing.
        if (inflight.putIfAbsent(loadKey, true) != null) {
            // إذا فيه عملية جارية، اعرض مباشرة من النت
            try {
                Glide.with(ctx)
                    .load(u)
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = u,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) },
                        ),
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }
            return
        }

        try {
            // asBitmap with a CustomTarget hands over the transformed Bitmap, so it can be both
            // shown and encoded to disk.
            Glide.with(ctx)
                .asBitmap()
                .load(u)
                .apply(opts)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            // The bitmap shown here is already center-cropped, rounded and
                            // RGB_565. The same bitmap is written to disk, so later cached loads
                            // apply the transforms again on top of that result.
                            img.setImageBitmap(resource)
                        } catch (_: Exception) {
                        }
                        PremiumCardLoaderHelper.hide(img)

                        // Uses the same tmp-then-rename write as saveToCache. LOAD:key is released
                        // only in finally, after the write ends.
                        io.execute {
                            try {
                                val tmp = File(out.absolutePath + ".tmp")
                                tmp.outputStream().use { os ->
                                    resource.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, os)
                                    os.flush()
                                }
                                if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                                    try { if (out.exists()) out.delete() } catch (_: Exception) {}
                                    tmp.renameTo(out)
                                } else {
                                    tmp.delete()
                                }
                            } catch (_: Exception) {
                            } finally {
                                inflight.remove(loadKey)
                            }
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Released before the fail call, so the next load for this key can retry
                        // the network.
                        inflight.remove(loadKey)
                        PremiumCardLoaderHelper.fail(img)
                        try { super.onLoadFailed(errorDrawable) } catch (_: Exception) {}
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // Glide calls this when the target is cleared. Releasing the key here
                        // keeps it from staying claimed when onResourceReady never runs.
                        inflight.remove(loadKey)
                    }
                })
        } catch (_: Exception) {
            // If starting the Bitmap request throws, the claim is dropped and a plain URL load
            // into the view is tried instead.
            inflight.remove(loadKey)
            // fallback
            try {
                Glide.with(ctx)
                    .load(u)
                    .apply(opts)
                    .listener(
                        RemoteImageFailureGuard.drawableListener(
                            url = u,
                            onFailure = { PremiumCardLoaderHelper.fail(img) },
                            onSuccess = { PremiumCardLoaderHelper.hide(img) },
                        ),
                    )
                    .into(img)
            } catch (_: Exception) {
                PremiumCardLoaderHelper.fail(img)
            }
        }
    }

    /** ⚡ preload: يخلي فتح الصفحة أسرع */
    fun preload(ctx: Context, url: String?, key: String) {
        // Non-blocking warm-up: does nothing when the file is already cached, otherwise hands the
        // download to saveToCache and then asks Glide to preload the file.
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) return

        val out = cacheFile(ctx, key)
        try {
            if (out.exists() && out.length() > MIN_OK_BYTES) return
        } catch (_: Exception) {}

        val preloadKey = "PRELOAD:$key"
        if (inflight.putIfAbsent(preloadKey, true) != null) return

        io.execute {
            try {
                // Runs on io and, like every other save path, shares the SAVE:key claim inside
                // saveToCache.
                saveToCache(ctx, u, key)
                // Glide is started from the main thread. preload() fills Glide's memory cache with
                // the transformed image without a target view.
                ui.post {
                    try {
                        Glide.with(ctx)
                            .load(out)
                            .apply(requestOpts(ctx))
                            .preload()
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {
            } finally {
                inflight.remove(preloadKey)
            }
        }
    }

    /** ✅ يحمّل ويخزّن ويرجع true/false بعد انتهاء التحميل */
    fun preloadBlocking(ctx: Context, url: String?, key: String): Boolean {
        // Downloads on the calling thread. On the main thread, Android's network policy makes the
        // call throw, and the catch returns false.
        val u = (url ?: "").trim()
        if (!isValidUrl(u)) return false

        val out = cacheFile(ctx, key)
        try {
            if (out.exists() && out.length() > MIN_OK_BYTES) return true
        } catch (_: Exception) {}

        val bloqKey = "BLOCK:$key"
        // إذا مشغول، انتظر بسيطة
        if (inflight.putIfAbsent(bloqKey, true) != null) {
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < 2200L) {
                try { if (out.exists() && out.length() > MIN_OK_BYTES) return true } catch (_: Exception) {}
                try { Thread.sleep(70) } catch (_: Exception) { return false }
            }
            // One last check after the wait runs out.
            return try { out.exists() && out.length() > MIN_OK_BYTES } catch (_: Exception) { false }
        }

        // Same download, decode and temp-write steps as saveToCache, but inline. true is returned
        // only when the rename branch is reached.
        return try {
            val req = Request.Builder().url(u).get().build()
            val res = http.newCall(req).execute()
            val body = res.body ?: return false

            val bytes = body.bytes()
            if (bytes.isEmpty()) return false

            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
            val tmp = File(out.absolutePath + ".tmp")
            try {
                tmp.outputStream().use { os ->
                    bmp.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, os)
                    os.flush()
                }
                if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                    try { if (out.exists()) out.delete() } catch (_: Exception) {}
                    tmp.renameTo(out)
                    true
                } else {
                    tmp.delete()
                    false
                }
            } catch (_: Exception) {
                tmp.delete()
                false
            }
        } catch (_: Exception) {
            false
        } finally {
            // Released on every return path, including the early false returns inside the try.
            inflight.remove(bloqKey)
        }
    }

    /** ✅ امسح الكاش (لو حبيت أداة تنظيف) */
    fun clear(ctx: Context) {
        try {
            // Emptying inflight first lets jobs still running be claimed and started again.
            // listFiles returns null when the directory cannot be read, and then nothing is
            // deleted.
            inflight.clear()
            val dir = cacheDir(ctx)
            dir.listFiles()?.forEach { f ->
                try { f.delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
