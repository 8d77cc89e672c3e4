/*
 * Keeps one app background image per owner id. The remote image URL, revision and mode are stored
 * in SharedPreferences, the image is downloaded into a per-owner file under filesDir, and
 * ImageViews are loaded from it through Glide. prepare, applyRemoteConfig, switchOwner and
 * syncAsync update the stored keys and then call ensureDownloaded, which fetches on a daemon
 * thread; an AtomicBoolean lets only one download run at a time. ImageViews passed to loadInto are
 * held weakly, and the attached ones are reloaded on the main thread after an owner change or a
 * committed download. Stored and loaded URLs are filtered through validateUrlForOwner against the
 * owner id.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AppBackgroundManager {
    /**
     * Unscoped url, revision and mode keys mirror the active owner; scopedKey copies such as
     * url_owner_5 hold each owner's own values.
     */
    private const val PREFS = "panel_app_background_v1"
    private const val KEY_URL = "url"
    private const val KEY_REVISION = "revision"
    private const val KEY_MODE = "mode"
    private const val KEY_CACHED_REVISION = "cached_revision"
    /**
     * Once written, this key takes priority over the branding preferences in currentOwner.
     */
    private const val KEY_OWNER = "owner_id"
    private const val TAG_BACKGROUND = "panel_app_background"

    /**
     * 18 MiB, or 18,874,368 bytes. It caps the declared Content-Length, the streamed byte count
     * and the size of a valid cache file.
     */
    private const val MAX_BYTES = 18L * 1024L * 1024L

    /**
     * Set by compareAndSet in ensureDownloaded and cleared in the download thread's finally. A
     * request that arrives while a download is running is dropped, not queued.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Weak references keep registered views from holding their activities alive. The copy-on-write
     * list allows snapshot iteration on the main thread while other callers add to it.
     */
    private val activeViews = CopyOnWriteArrayList<WeakReference<ImageView>>()
    /**
     * Needed because refreshActiveViews is also called from the download thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first download and shared by all later ones.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    @JvmStatic
    fun prepare(context: Context) {
        val app = context.applicationContext
        // Failures are swallowed so prepare still runs. canonicalUrlForOwner also catches its own
        // errors and yields a blank URL.
        try { VxEndpointRuntime.init(app) } catch (_: Throwable) {}
        try { AppGeneralConfig.init(app) } catch (_: Throwable) {}

        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ownerId = currentOwner(app)
        val savedUrl = sp.getString(scopedKey(KEY_URL, ownerId), "")?.trim().orEmpty()
        val savedRevision = sp.getString(scopedKey(KEY_REVISION, ownerId), "")?.trim().orEmpty()
        // Only the URL is validated; the saved revision is copied as it is.
        val safeSavedUrl = validateUrlForOwner(ownerId, savedUrl)

        if (safeSavedUrl.isNotBlank()) {
            sp.edit()
                .putInt(KEY_OWNER, ownerId)
                .putString(KEY_URL, safeSavedUrl)
                .putString(KEY_REVISION, savedRevision)
                .apply()
        } else {
            // Nunca mistura uma URL antiga de revenda/master com o contexto atual.
            // Quando existe owner persistido, a URL canônica é sempre reconstruída com esse owner.
            val planRemoteUrl = validateUrlForOwner(
                ownerId,
                AppGeneralConfig.appBackgroundUrl(app)
            )
            // The plan URL from AppGeneralConfig wins; the endpoint-built URL is only the
            // fallback.
            val canonicalUrl = planRemoteUrl.ifBlank { canonicalUrlForOwner(app, ownerId) }
            val planRevision = AppGeneralConfig.appBackgroundRevision(app)
            // When both are blank nothing is written, and ensureDownloaded may still find the
            // unscoped URL through currentRemoteUrl.
            if (canonicalUrl.isNotBlank()) {
                sp.edit()
                    .putInt(KEY_OWNER, ownerId)
                    .putString(KEY_URL, canonicalUrl)
                    .putString(KEY_REVISION, planRevision)
                    .putString(scopedKey(KEY_URL, ownerId), canonicalUrl)
                    .putString(scopedKey(KEY_REVISION, ownerId), planRevision)
                    .apply()
            }
        }

        // Without force, a download happens only if the cache file is missing or invalid, or if
        // the stored revision differs from the cached one.
        ensureDownloaded(app, false)
    }

    @JvmStatic
    @JvmOverloads
    fun applyRemoteConfig(context: Context, url: String?, revision: String?, mode: String? = null, ownerId: Int = currentOwner(context.applicationContext)) {
        val app = context.applicationContext
        val safeOwner = ownerId.coerceAtLeast(0)
        val cleanUrl = validateUrlForOwner(safeOwner, url?.trim().orEmpty())
        val cleanRevision = revision?.trim().orEmpty()
        // Mode is only stored here; in this object it is read back solely by switchOwner.
        val cleanMode = mode?.trim().orEmpty().ifBlank { "upload" }
        if (cleanUrl.isBlank()) return

        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val referenceOwner = currentOwner(app)
        val oldScopedUrl = sp.getString(scopedKey(KEY_URL, safeOwner), "")?.trim().orEmpty()
        val oldScopedRevision = sp.getString(scopedKey(KEY_REVISION, safeOwner), "")?.trim().orEmpty()
        val ownerChanged = referenceOwner != safeOwner
        // The result is passed as force, so a new URL or revision re-downloads even when the cache
        // looks valid. For example, the same URL with revision going from 3 to 4 gives changed =
        // true.
        val changed = ownerChanged || oldScopedUrl != cleanUrl || oldScopedRevision != cleanRevision

        sp.edit()
            .putInt(KEY_OWNER, safeOwner)
            .putString(KEY_URL, cleanUrl)
            .putString(KEY_REVISION, cleanRevision)
            .putString(KEY_MODE, cleanMode)
            .putString(scopedKey(KEY_URL, safeOwner), cleanUrl)
            .putString(scopedKey(KEY_REVISION, safeOwner), cleanRevision)
            .putString(scopedKey(KEY_MODE, safeOwner), cleanMode)
            .apply()

        // cachedFile depends on the stored owner, so views must reload from the other owner's
        // file.
        if (ownerChanged) refreshActiveViews()
        ensureDownloaded(app, changed)
    }

    @JvmStatic
    @Synchronized
    fun switchOwner(context: Context, ownerId: Int) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val safeOwner = ownerId.coerceAtLeast(0)
        val referenceOwner = currentOwner(app)
        if (referenceOwner == safeOwner && sp.contains(KEY_OWNER)) return

        val savedUrl = sp.getString(scopedKey(KEY_URL, safeOwner), "").orEmpty()
        val savedUrlForOwner = validateUrlForOwner(safeOwner, savedUrl)
        val savedRevision = sp.getString(scopedKey(KEY_REVISION, safeOwner), "").orEmpty()
        val savedMode = sp.getString(scopedKey(KEY_MODE, safeOwner), "upload").orEmpty().ifBlank { "upload" }
        sp.edit().apply {
            putInt(KEY_OWNER, safeOwner)
            putString(KEY_MODE, savedMode)
            // Removing the keys, rather than keeping them, stops the previous owner's URL and
            // revision from lingering in the unscoped keys.
            if (savedUrlForOwner.isNotBlank()) putString(KEY_URL, savedUrlForOwner) else remove(KEY_URL)
            if (savedRevision.isNotBlank()) putString(KEY_REVISION, savedRevision) else remove(KEY_REVISION)
        }.apply()

        // Views reload first, showing the new owner's cached file or URL, before any download
        // starts.
        refreshActiveViews()
        // Se ainda não há uma imagem desse owner, baixa em segundo plano.
        ensureDownloaded(app, false)
    }

    @JvmStatic
    @JvmOverloads
    fun syncAsync(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        try { AppGeneralConfig.init(app) } catch (_: Throwable) {}
        // After the config sync, the callback runs ensureDownloaded with the same force flag.
        AppGeneralConfig.syncAsync(app, force) { ensureDownloaded(app, force) }
    }

    @JvmStatic
    fun applyToActivity(activity: Activity) {
        try {
            // Only tagged ImageViews under the content root are affected; any error is swallowed.
            val root = activity.findViewById<View>(android.R.id.content) ?: return
            applyTaggedRecursive(root)
        } catch (_: Throwable) {}
    }

    @JvmStatic
    @JvmOverloads
    fun loadInto(imageView: ImageView?, fallbackRes: Int = com.vellenix.plus.R.drawable.fundo) {
        imageView ?: return
        registerView(imageView)
        val context = imageView.context

        try {
            // A near-black background shows behind the image while Glide loads.
            imageView.setBackgroundColor(Color.rgb(8, 8, 10))
        } catch (_: Throwable) {}
        try {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } catch (_: Throwable) {}

        val source = imageSource(context, fallbackRes)
        try {
            val metrics = context.resources.displayMetrics
            val width = metrics.widthPixels.coerceIn(360, 1920)
            val height = metrics.heightPixels.coerceIn(360, 1920)
            // Reusing the shown drawable as placeholder avoids a flash of the fallback during
            // reloads.
            val currentPlaceholder = try { imageView.drawable } catch (_: Throwable) { null }

            val request = Glide.with(imageView)
                .load(source)
                .apply {
                    if (currentPlaceholder != null) placeholder(currentPlaceholder) else placeholder(fallbackRes)
                }
                .error(fallbackRes)
                .apply(
                    RequestOptions()
                        .override(width, height)
                        .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .centerCrop()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )

            request.into(imageView)
        } catch (_: Throwable) {
            if (imageView.drawable == null) {
                try { imageView.setImageResource(fallbackRes) } catch (_: Throwable) {}
            }
        }

        // This can run again from refreshActiveViews after a commit. It then returns without
        // downloading, because the cached revision was saved before the refresh.
        ensureDownloaded(context.applicationContext, false)
    }

    @JvmStatic
    @JvmOverloads
    fun loadIntoFirstFrame(imageView: ImageView?, fallbackRes: Int = com.vellenix.plus.R.drawable.fundo) {
        imageView ?: return
        registerView(imageView)
        val context = imageView.context

        try {
            imageView.setBackgroundColor(Color.rgb(8, 8, 10))
        } catch (_: Throwable) {}
        try {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } catch (_: Throwable) {}

        // Primeira mão: se o arquivo já existe, ele é decodificado direto no ImageView,
        // sem esperar o Glide.
        var appliedCache = false
        try {
            val file = cachedFile(context)
            if (isValidCachedImage(file)) {
                val metrics = context.resources.displayMetrics
                val targetWidth = metrics.widthPixels.coerceIn(360, 1920)
                val targetHeight = metrics.heightPixels.coerceIn(360, 1080)

                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Reads only the header dimensions, so the sample size can be chosen without
                // allocating pixels.
                BitmapFactory.decodeFile(file.absolutePath, bounds)

                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    var sample = 1
                    // Doubles the sample size while the halved image still covers the target. A
                    // 4000x3000 file with a 1080x1080 target checks 2000x1500 (sample becomes 2),
                    // then 1000x750 (stop), so it decodes at 2000x1500.
                    while ((bounds.outWidth / (sample * 2)) >= targetWidth && (bounds.outHeight / (sample * 2)) >= targetHeight) {
                        sample *= 2
                    }

                    val options = BitmapFactory.Options().apply {
                        inSampleSize = sample.coerceAtLeast(1)
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    BitmapFactory.decodeFile(file.absolutePath, options)?.let { bitmap ->
                        imageView.setImageBitmap(bitmap)
                        appliedCache = true
                    }
                }
            }
        } catch (_: Throwable) {}

        // The fallback is set only when neither the cache nor an earlier drawable supplied an
        // image.
        if (!appliedCache && imageView.drawable == null) {
            try { imageView.setImageResource(fallbackRes) } catch (_: Throwable) {}
        }

        // Depois acompanha mudanças de revisão/URL.
        loadInto(imageView, fallbackRes)
    }

    @JvmStatic
    @JvmOverloads
    fun imageSource(context: Context, fallbackRes: Int = com.vellenix.plus.R.drawable.fundo): Any {
        val file = cachedFile(context)
        if (isValidCachedImage(file)) return file
        val remoteUrl = currentRemoteUrl(context)
        return if (remoteUrl.isBlank()) fallbackRes else remoteUrl
    }

    @JvmStatic
    fun currentRemoteUrl(context: Context): String {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val owner = currentOwner(app)
        val scopedUrl = validateUrlForOwner(owner, sp.getString(scopedKey(KEY_URL, owner), "")?.trim().orEmpty())
        if (scopedUrl.isNotBlank()) return scopedUrl
        val legacyUrl = validateUrlForOwner(owner, sp.getString(KEY_URL, "")?.trim().orEmpty())
        if (legacyUrl.isNotBlank()) return legacyUrl
        val planUrl = validateUrlForOwner(owner, AppGeneralConfig.appBackgroundUrl(app))
        if (planUrl.isNotBlank()) return planUrl
        return canonicalUrlForOwner(app, owner)
    }

    /**
     * For example, ("url", 12) gives "url_owner_12"; negative ids map to 0.
     */
    private fun scopedKey(base: String, ownerId: Int): String = "${base}_owner_${ownerId.coerceAtLeast(0)}"

    /**
     * The persisted owner wins; otherwise revendedor_id from the branding prefs is used. Negative
     * values and errors give 0.
     */
    private fun currentOwner(context: Context): Int {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.contains(KEY_OWNER)) return sp.getInt(KEY_OWNER, 0).coerceAtLeast(0)
        return try {
            app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
                .coerceAtLeast(0)
        } catch (_: Throwable) { 0 }
    }

    /**
     * With no query, a base gets "?owner_id=4" appended for owner 4; a base that already has a
     * query gets "&owner_id=4". If the base already has an owner parameter, it is kept only when
     * it matches.
     */
    private fun canonicalUrlForOwner(context: Context, ownerId: Int): String {
        val base = runCatching { VxEndpointRuntime.Assets.panelImagePage("fundo.php") }.getOrDefault("").trim()
        if (base.isBlank()) return ""
        if (base.contains("owner_id=") || base.contains("revendedor_id=")) {
            return validateUrlForOwner(ownerId, base)
        }
        val separator = if (base.contains("?")) "&" else "?"
        return base + separator + "owner_id=" + ownerId.coerceAtLeast(0)
    }

    /**
     * Owner 0 keeps URLs without an owner parameter. Owner 3 keeps only URLs whose first
     * non-negative owner_id or revendedor_id equals 3. A negative parameter counts as absent, and
     * unparsable or non-hierarchical URIs yield blank.
     */
    private fun validateUrlForOwner(ownerId: Int, value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        return try {
            val uri = Uri.parse(clean)
            val urlOwner = sequenceOf(uri.getQueryParameter("owner_id"), uri.getQueryParameter("revendedor_id"))
                .mapNotNull { it?.trim()?.toIntOrNull() }
                .firstOrNull { it >= 0 }
            when {
                urlOwner == null && ownerId == 0 -> clean
                urlOwner == null && ownerId > 0 -> ""
                urlOwner == ownerId.coerceAtLeast(0) -> clean
                else -> ""
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Depth-first walk, so nested tagged views are found too.
     */
    private fun applyTaggedRecursive(view: View) {
        if (view is ImageView && view.tag?.toString() == TAG_BACKGROUND) {
            loadInto(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyTaggedRecursive(view.getChildAt(i))
        }
    }

    /**
     * Iterates over a snapshot, pruning cleared references and adding the view only if it is not
     * already present.
     */
    private fun registerView(imageView: ImageView) {
        var exists = false
        activeViews.toList().forEach { ref ->
            val value = ref.get()
            when {
                value == null -> activeViews.remove(ref)
                value == imageView -> exists = true
            }
        }
        if (!exists) activeViews.add(WeakReference(imageView))
    }

    private fun refreshActiveViews() {
        // Only attached views reload; detached ones stay registered until their reference clears.
        mainHandler.post {
            activeViews.toList().forEach { ref ->
                val value = ref.get()
                if (value == null) {
                    activeViews.remove(ref)
                } else if (value.isAttachedToWindow) {
                    try { loadInto(value) } catch (_: Throwable) {}
                }
            }
        }
    }

    private fun cacheDir(context: Context): File {
        // The mkdirs result is not checked. A failure shows up later as a failed file write.
        val dir = File(context.applicationContext.filesDir, "panel_branding")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun cachedFile(context: Context): File {
        val owner = currentOwner(context.applicationContext)
        // Owner 0 uses the unsuffixed name. Because the name depends on currentOwner, switchOwner
        // changes which file is read.
        return if (owner == 0) File(cacheDir(context), "app_background.img")
        else File(cacheDir(context), "app_background_owner_${owner}.img")
    }

    /**
     * An image is valid if its size is between 1 and MAX_BYTES and its header decodes to positive
     * dimensions; the pixels themselves are not decoded.
     */
    private fun isValidCachedImage(file: File): Boolean {
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_BYTES) return false
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            options.outWidth > 0 && options.outHeight > 0
        } catch (_: Throwable) {
            false
        }
    }

    private fun ensureDownloaded(context: Context, force: Boolean) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val remoteUrl = currentRemoteUrl(app)
        if (remoteUrl.isBlank()) return

        val owner = currentOwner(app)
        val ownerRevision = sp.getString(scopedKey(KEY_REVISION, owner), "")?.trim().orEmpty()
        val legacyRevision = sp.getString(KEY_REVISION, "")?.trim().orEmpty()
        // The revision comes from the scoped key, then the unscoped key, then the plan. With a
        // valid cache, a blank revision never triggers a download unless force is set.
        val remoteRevision = ownerRevision.ifBlank { legacyRevision }.ifBlank { AppGeneralConfig.appBackgroundRevision(app) }
        val cachedRevision = sp.getString(scopedKey(KEY_CACHED_REVISION, owner), "")?.trim().orEmpty()
        val target = cachedFile(app)
        val hasValidCache = isValidCachedImage(target)
        // For example, a valid cache with remote revision 5 and cached revision 4 downloads.
        val shouldDownload = force || !hasValidCache || (remoteRevision.isNotBlank() && remoteRevision != cachedRevision)
        if (!shouldDownload) return
        // The flag is claimed only after the checks, so a skipped download never holds it.
        if (!downloading.compareAndSet(false, true)) return

        val thread = Thread({
            // One temp name for every owner works because only one download runs at a time.
            val tmp = File(cacheDir(app), "app_background.tmp")
            try {
                val request = Request.Builder()
                    .url(remoteUrl)
                    .header("Accept", "image/*")
                    .header("Cache-Control", if (force) "no-cache" else "max-age=0")
                    .build()

                var committed = false
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body ?: return@use
                    val declared = body.contentLength()
                    // contentLength is -1 when unknown; the streamed count below enforces the
                    // limit either way.
                    if (declared > MAX_BYTES) return@use

                    body.byteStream().use { input ->
                        BufferedOutputStream(FileOutputStream(tmp), 8192).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var written = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read <= 0) break
                                written += read
                                // Throwing abandons the partial file, which finally then deletes.
                                if (written > MAX_BYTES) throw IllegalStateException("background_too_large")
                                output.write(buffer, 0, read)
                            }
                        }
                    }

                    // Validating before replacing means a broken download leaves the existing
                    // cache in place.
                    if (isValidCachedImage(tmp)) {
                        if (target.exists()) target.delete()
                        committed = tmp.renameTo(target)
                        if (!committed) {
                            // Falls back to copying when rename fails.
                            tmp.copyTo(target, overwrite = true)
                            committed = isValidCachedImage(target)
                        }
                    }
                }

                if (committed) {
                    // ensureDownloaded compares only against the scoped cached revision.
                    sp.edit().putString(KEY_CACHED_REVISION, remoteRevision).putString(scopedKey(KEY_CACHED_REVISION, owner), remoteRevision).apply()
                    refreshActiveViews()
                }
            } catch (_: Throwable) {
            } finally {
                // Every failure ends here silently, and clearing the flag lets later calls retry.
                if (tmp.exists()) tmp.delete()
                downloading.set(false)
            }
        }, "panel-background-download").apply {
            // As a daemon thread, it does not keep the process alive at exit.
            isDaemon = true
            start()
        }
    }
}
