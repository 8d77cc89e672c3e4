/*
 * Downloads poster images, shrinks them and keeps them as WebP files in an app cache folder, then
 * shows them in ImageViews through Glide. load and preload first look for a usable cached file by
 * key and fall back to the network URL; when nothing usable is on disk they hand off to
 * saveToCache. saveToCache fetches with OkHttp on a small background pool, decodes with
 * subsampling, and writes through a temporary file. The inflight map is shared by all callers and
 * stops the same key from being downloaded twice at once.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.R
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object PosterDiskCache {

    /**
     * Subfolder under ctx.mobileCacheDir that holds only this cache's files, so clear can empty it
     * wholesale.
     */
    private const val DIR_NAME = "poster_cache"
    private const val COMPRESS_QUALITY = 76
    /**
     * A cached file counts as usable only when it is larger than this many bytes; smaller or
     * missing files are treated as absent.
     */
    private const val MIN_OK_BYTES = 1400L
    /**
     * A freshly compressed temp file must exceed this size before it replaces the destination;
     * otherwise it is deleted.
     */
    private const val MIN_TMP_BYTES = 1024L

    /**
     * Created on first use and reused by every download; callTimeout caps a whole request at 12
     * seconds even if the separate phase timeouts would allow longer.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Two worker threads run at slightly below normal priority, so at most two posters download
     * and decode at the same time.
     */
    private val io: ExecutorService by lazy {
        val threads = 2
        Executors.newFixedThreadPool(threads) { r ->
            Thread(r, "poster-cache-io").apply {
                priority = Thread.NORM_PRIORITY - 1
            }
        }
    }

    /**
     * Keys are "SAVE:" plus the caller's key; an entry exists only while its download task is
     * queued or running.
     */
    private val inflight = ConcurrentHashMap<String, Boolean>()

    /**
     * Produces a 32-character lowercase hex MD5 of the key, giving a stable file name that
     * contains only filename-safe characters; if MD5 cannot be obtained, the decimal
     * String.hashCode is used instead.
     */
    private fun hashKey(s: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            s.hashCode().toString()
        }
    }

    /**
     * Creates the folder on demand, so callers can always build file paths inside it.
     */
    private fun mobileCacheDir(ctx: Context): File {
        val dir = File(ctx.mobileCacheDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun cacheFile(ctx: Context, key: String): File =
        File(mobileCacheDir(ctx), hashKey(key) + ".webp")

    /**
     * Returns the cached file only if it passes the MIN_OK_BYTES check; any file-system exception
     * yields null, just like a miss.
     */
    fun getCacheFile(ctx: Context, key: String): File? {
        return try {
            val f = cacheFile(ctx, key)
            if (f.exists() && f.length() > MIN_OK_BYTES) f else null
        } catch (_: Exception) {
            null
        }
    }

    private fun isValidUrl(url: String): Boolean = PosterUrlResolver.isValidHttpUrl(url)

    /**
     * Falls back to 11dp converted to pixels, but never less than 8px, when the dimension resource
     * can't be read.
     */
    private fun roundPx(ctx: Context): Int = try {
        ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_corner_radius)
    } catch (_: Exception) {
        (11f * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(8)
    }

    /**
     * Size comes from the view when it has been laid out, otherwise from the card dimensions, and
     * is then capped by DevicePerformanceHelper.posterCacheSize. Example: an unlaid view with a
     * 300px card width and a 240px cap gives 240.
     */
    private fun requestOpts(ctx: Context, img: ImageView? = null): RequestOptions {
        val defW = 220
        val defH = 330
        val wDp = try {
            ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_card_width)
        } catch (_: Exception) {
            defW
        }
        val hDp = try {
            ctx.resources.getDimensionPixelSize(R.dimen.mobile_poster_card_height)
        } catch (_: Exception) {
            defH
        }
        val (maxW, maxH) = DevicePerformanceHelper.posterCacheSize(ctx)
        val resolvedW = if ((img?.width ?: 0) > 0) img!!.width else wDp
        val resolvedH = if ((img?.height ?: 0) > 0) img!!.height else hDp
        val targetW = resolvedW.coerceAtMost(maxW).coerceIn(80, maxW)
        val targetH = resolvedH.coerceAtMost(maxH).coerceIn(120, maxH)
        return RequestOptions()
            .override(targetW, targetH)
            .transform(CenterCrop(), RoundedCorners(roundPx(ctx)))
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
    }

    /**
     * Finds the largest power-of-two divisor that keeps both half-dimensions at least the
     * requested size. Example: 1000x1500 with a 300x450 request gives 2, because 750/2 = 375 falls
     * below 450. Any non-positive input returns 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) return inSampleSize
        val halfHeight = height / 2
        val halfWidth = width / 2
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2
        }
        return inSampleSize.coerceAtLeast(1)
    }

    fun saveToCache(ctx: Context, url: String, key: String) {
        val normalized = PosterUrlResolver.normalize(ctx, url)
        if (!isValidUrl(normalized)) return

        val inflightKey = "SAVE:$key"
        // putIfAbsent is atomic, so when two callers race on one key only one of them gets to
        // enqueue a task.
        if (inflight.putIfAbsent(inflightKey, true) != null) return

        io.execute {
            try {
                val dest = cacheFile(ctx, key)
                // Checked again on the worker thread because another task may have written the
                // file while this one waited in the queue.
                if (dest.exists() && dest.length() > MIN_OK_BYTES) return@execute

                val req = Request.Builder()
                    .url(normalized)
                    .get()
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 9; THEFULLTV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                    )
                    .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@execute
                    val body = resp.body ?: return@execute
                    val bytes = body.bytes() ?: return@execute
                    if (bytes.isEmpty()) return@execute

                    // This first pass reads only the image dimensions without allocating pixels,
                    // so the second pass can choose inSampleSize before the full decode.
                    val o1 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o1)

                    val o2 = BitmapFactory.Options().apply {
                        val (maxDecodeW, maxDecodeH) = DevicePerformanceHelper.posterCacheSize(ctx)
                        inSampleSize = calculateInSampleSize(o1.outWidth, o1.outHeight, maxDecodeW, maxDecodeH)
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2) ?: return@execute
                    // Writing to a sibling .tmp and renaming it means readers checking dest never
                    // see a half-written file.
                    val tmp = File(dest.absolutePath + ".tmp")

                    try {
                        FileOutputStream(tmp).use { fos ->
                            bmp.compress(Bitmap.CompressFormat.WEBP, COMPRESS_QUALITY, fos)
                            fos.flush()
                        }
                        if (tmp.exists() && tmp.length() > MIN_TMP_BYTES) {
                            try {
                                if (dest.exists()) dest.delete()
                            } catch (_: Exception) {}
                            tmp.renameTo(dest)
                        } else {
                            try { tmp.delete() } catch (_: Exception) {}
                        }
                    } finally {
                        // The bitmap is only needed for compression, so it is freed whether or not
                        // the write succeeds.
                        try { bmp.recycle() } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs on every exit path, including early returns and exceptions, so a failed
                // download does not block later retries for the key.
                inflight.remove(inflightKey)
            }
        }
    }

    fun load(ctx: Context, img: ImageView, url: String, key: String) {
        val normalized = PosterUrlResolver.normalize(ctx, url)
        val local = cacheFile(ctx, key)
        val localOk = try { local.exists() && local.length() > MIN_OK_BYTES } catch (_: Exception) { false }
        // Nothing is shown when there is neither a usable local file nor a valid URL to fetch.
        if (!localOk && !isValidUrl(normalized)) return

        val model: Any = if (localOk) local else GlideUrl(
            normalized,
            LazyHeaders.Builder()
                .addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 9; THEFULLTV) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                )
                .addHeader("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                .build()
        )
        // The tag records key and model, so a repeat bind with the same source skips a new Glide
        // request. Switching from the network URL to the local file changes the tag and triggers a
        // reload.
        val tag = "poster-cache|$key|$model"
        if (img.tag != tag) {
            img.tag = tag
            try {
                Glide.with(img).load(model).apply(requestOpts(ctx, img)).into(img)
            } catch (_: Exception) {
            }
        }

        // After showing the network image, a background copy is started so later binds can use the
        // disk file.
        if (!localOk && isValidUrl(normalized)) {
            saveToCache(ctx, normalized, key)
        }
    }

    fun preload(ctx: Context, url: String, key: String) {
        val normalized = PosterUrlResolver.normalize(ctx, url)
        if (!isValidUrl(normalized)) return
        val local = cacheFile(ctx, key)
        val localOk = try { local.exists() && local.length() > MIN_OK_BYTES } catch (_: Exception) { false }
        if (localOk) return
        saveToCache(ctx, normalized, key)
    }

    /**
     * Clears the inflight map before deleting files; tasks that are already running still finish
     * and may write a file afterwards.
     */
    fun clear(ctx: Context) {
        try {
            inflight.clear()
            val files = mobileCacheDir(ctx).listFiles() ?: return
            for (f in files) {
                try { f.delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
        }
    }
}
