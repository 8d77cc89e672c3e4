/*
 * Loads the app's remote logo and support QR code into ImageViews through Glide, and keeps the QR
 * state for each owner in SharedPreferences. Logo and QR URLs come from stored branding values or
 * VxEndpointRuntime assets, and are then tagged with revendedor_id and device mac query
 * parameters. The QR path has two phases. loadQr first paints the view from the cached enabled
 * flag and payload on the caller's thread. A daemon thread then fetches the panel JSON, rewrites
 * the cache and posts the new state back to the view. refreshQrState runs the same fetch-and-cache
 * step without a view, and logo requests are checked against RemoteImageFailureGuard and report
 * failures to it.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A process-wide singleton, so every caller in the app shares the lastPreloadAt throttle.
 */
object StartupImageCache {

    /**
     * Keyed by URL; this object only ever removes entries, and it does so when a load succeeds.
     */
    internal val failureMap = ConcurrentHashMap<String, Long>()
    @Volatile private var lastPreloadAt = 0L
    private const val PRELOAD_INTERVAL_MS = 90_000L
    private const val FAILURE_BACKOFF_MS = 120_000L

    /**
     * Resetting to 0 makes the next preload run no matter how recently the last one ran, because
     * now - 0 far exceeds the interval.
     */
    fun invalidatePreload() {
        lastPreloadAt = 0L
    }

    fun preload(context: Context, includeQr: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: a preload at t=0 ms runs; a call at 60 000 skips; a call at exactly 90 000 also
        // skips because of <=; a call at 90 001 runs.
        if (now - lastPreloadAt <= PRELOAD_INTERVAL_MS) return
        lastPreloadAt = now
        val logoUrl = resolveLogoUrl(context)
        val qrUrl = resolveQrUrl(context)
        if (!shouldSkipRemote(logoUrl)) {
            // downloadOnly().preload() only fills Glide's disk cache for later logo requests;
            // exceptions are swallowed so preload never throws to the caller.
            try { Glide.with(context.applicationContext).downloadOnly().load(logoUrl).preload() } catch (_: Exception) {}
        }
        try {
            // The QR image is fetched only when the caller asks for it and the guard doesn't block
            // its URL.
            if (includeQr && !shouldSkipRemote(qrUrl)) {
                Glide.with(context.applicationContext).downloadOnly().load(qrUrl).preload()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Size is fixed at 420x180 with fitCenter; the URL is resolved again on every call, so changes
     * in stored branding apply on the next load.
     */
    fun loadLogo(imageView: ImageView, fallbackRes: Int) {
        loadIntoView(imageView, resolveLogoUrl(imageView.context), fallbackRes, 420, 180, false)
    }

    /**
     * overrideUrl, when given and not blank, replaces the stored QR URL as the base for the config
     * request (see resolveQrConfigUrl).
     */
    fun loadQr(imageView: ImageView, overrideUrl: String? = null) {
        try { imageView.setBackgroundColor(0x00000000) } catch (_: Exception) {}
        try { imageView.setPadding(0, 0, 0, 0) } catch (_: Exception) {}

        // Phase one: the view is shown only when the cached flag is on and a cached payload
        // exists, so a disabled owner or one never fetched starts hidden.
        val cachedEnabled = readCachedQrEnabled(imageView.context)
        if (!cachedEnabled) {
            try { imageView.setImageDrawable(null) } catch (_: Exception) {}
            try { imageView.visibility = View.GONE } catch (_: Exception) {}
        } else {
            val cachedPayload = readCachedQrPayload(imageView.context)
            if (cachedPayload.isNotBlank()) {
                try { imageView.visibility = View.VISIBLE } catch (_: Exception) {}
                setGeneratedQr(imageView, cachedPayload)
            } else {
                try { imageView.setImageDrawable(null) } catch (_: Exception) {}
                try { imageView.visibility = View.GONE } catch (_: Exception) {}
            }
        }

        // With no config URL there is nothing to fetch, and the view keeps the cached state set
        // above.
        val configUrl = resolveQrConfigUrl(imageView.context, overrideUrl)
        if (configUrl.isBlank()) return

        // The network call blocks, so it runs on a daemon thread and view changes are posted back
        // to the UI thread. A null result from a network, HTTP or JSON failure leaves both the
        // cache and the view untouched.
        thread(name = "qr-config-loader", isDaemon = true) {
            val config = fetchQrConfig(configUrl) ?: return@thread
            // The flag is saved before the view changes, so a later loadQr starts from the new
            // state even if this view is already gone.
            saveCachedQrEnabled(imageView.context, config.enabled)
            if (!config.enabled) {
                clearCachedQrPayload(imageView.context)
                imageView.post {
                    try { imageView.setImageDrawable(null) } catch (_: Exception) {}
                    try { imageView.visibility = View.GONE } catch (_: Exception) {}
                }
                return@thread
            }
            // Example: blank payload with a url set means url is used; if both are blank nothing
            // is saved, and setGeneratedQr shows the bundled qr_suporte_branco drawable.
            val payload = config.payload.ifBlank { config.url }
            if (payload.isNotBlank()) saveCachedQrPayload(imageView.context, payload)

            imageView.post {
                imageView.visibility = View.VISIBLE
                setGeneratedQr(imageView, payload)
            }
        }
    }

    /**
     * The callback gets the fetched enabled flag, or the cached flag when the fetch fails or no
     * config URL exists. It runs on the caller's thread in the no-URL case and on the background
     * thread otherwise.
     */
    fun refreshQrState(context: Context, callback: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val configUrl = resolveQrConfigUrl(app, null)
        if (configUrl.isBlank()) {
            callback?.invoke(readCachedQrEnabled(app))
            return
        }
        thread(name = "qr-state-refresh", isDaemon = true) {
            val config = fetchQrConfig(configUrl)
            if (config != null) {
                saveCachedQrEnabled(app, config.enabled)
                val payload = config.payload.ifBlank { config.url }
                // Unlike loadQr, the payload is stored only when the QR is enabled, and a disabled
                // response clears the stored payload.
                if (config.enabled && payload.isNotBlank()) saveCachedQrPayload(app, payload)
                if (!config.enabled) clearCachedQrPayload(app)
            }
            callback?.invoke(config?.enabled ?: readCachedQrEnabled(app))
        }
    }

    /**
     * Renders the QR locally from the normalized payload at 512 px through QrCodeHelper; a blank
     * payload or any rendering error falls back to the bundled drawable.
     */
    private fun setGeneratedQr(imageView: ImageView, payload: String) {
        val safePayload = normalizeQrPayload(payload)
        if (safePayload.isBlank()) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            return
        }
        try {
            imageView.setImageBitmap(QrCodeHelper.createWhiteTransparentQr(safePayload, 512))
            imageView.setBackgroundColor(0x00000000)
            imageView.visibility = View.VISIBLE
        } catch (_: Exception) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
    }

    private fun qrPayloadFromValue(value: String?): String {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) return ""
        val lower = clean.lowercase()
        if (lower.contains("qrcode.php") || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) return ""
        return if ((lower.startsWith("http://") || lower.startsWith("https://"))) clean else {
            val number = clean.filter { it.isDigit() }
            if (number.length >= 10) "https://wa.me/$number" else clean
        }
    }

    /**
     * Absolute http(s) URLs pass through, matched without regard to case. Otherwise the digits are
     * pulled out, and 10 or more become a chat link: "ab 12-34-56-78-90" yields digits 1234567890
     * and a link, while "12345" is returned unchanged.
     */
    private fun normalizeQrPayload(payload: String): String {
        val clean = payload.trim()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) return clean
        val number = clean.filter { it.isDigit() }
        return if (number.length >= 10) "https://wa.me/$number" else clean
    }

    /**
     * Example: a stored base ending qrcode.php?app_image=1 becomes qrcode.php?app_config=1, then
     * gains &revendedor_id=7 for owner 7 and a mac parameter if one is known. A base without
     * qrcode.php is replaced by PANEL_BASE plus /qrcode.php. If PANEL_BASE is blank, the non-local
     * return inside ifBlank makes the whole function return "".
     */
    private fun resolveQrConfigUrl(context: Context, overrideUrl: String? = null): String {
        // Init is attempted before PANEL_BASE is read, and its failures are ignored.
        try { VxEndpointRuntime.init(context.applicationContext) } catch (_: Exception) {}
        val raw = overrideUrl?.trim().orEmpty().ifBlank { resolveQrUrl(context) }.let { value ->
            if (value.contains("qrcode.php", true)) value else if (VxEndpointRuntime.PANEL_BASE.isNotBlank()) VxEndpointRuntime.PANEL_BASE.trimEnd('/') + "/qrcode.php" else ""
        }.ifBlank { return "" }.let { base ->
            base.replace("app_image=1", "app_config=1").let { cleaned ->
                if (cleaned.contains("app_config=", true)) cleaned else cleaned + if (cleaned.contains("?")) "&app_config=1" else "?app_config=1"
            }
        }
        return withMacParam(context, withOwnerParam(context, raw))
    }

    /**
     * Timeouts of 6 s to connect and 9 s to read limit how long the background thread waits;
     * useCaches=false asks for a fresh response each time.
     */
    private fun fetchQrConfig(configUrl: String): QrPanelConfig? {
        return try {
            val connection = (URL(configUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 9000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Returns null on any non-2xx status. The finally below still runs on this early
                // return, so disconnect is attempted in every case, and any thrown exception also
                // becomes null.
                if (connection.responseCode !in 200..299) return null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // An explicit enabled key wins, defaulting to true when it can't be read as a
                // boolean; otherwise qrcode_app_enabled must equal 1, and a missing key counts as
                // 1.
                val enabled = if (json.has("enabled")) json.optBoolean("enabled", true) else json.optInt("qrcode_app_enabled", 1) == 1
                val whatsapp = json.optString("whatsapp").ifBlank { json.optString("qrcode_whatsapp") }
                // Payload order is qrcode_payload, then payload, then a chat link from the digits
                // of whatsapp or qrcode_whatsapp; org.json's optString gives "" for missing keys,
                // which drives these ifBlank chains.
                val payload = json.optString("qrcode_payload").ifBlank { json.optString("payload") }.ifBlank {
                    if (whatsapp.isNotBlank()) "https://wa.me/${whatsapp.filter { it.isDigit() }}" else ""
                }
                val url = json.optString("qrcode_url").ifBlank { json.optString("url") }
                val imageUrl = resolveRelativeUrl(configUrl, json.optString("qrcode_image_url").ifBlank { json.optString("image_url") })
                QrPanelConfig(enabled = enabled, payload = payload, url = url, imageUrl = imageUrl)
            } finally { try { connection.disconnect() } catch (_: Exception) {} }
        } catch (_: Exception) { null }
    }

    /**
     * Example: with a config URL ending /panel/qrcode.php?x=1, the value img/q.png resolves to
     * /panel/img/q.png on the same host. If either URL is malformed, the trimmed value comes back
     * unchanged.
     */
    private fun resolveRelativeUrl(baseConfigUrl: String, value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) return clean
        return try { URL(URL(baseConfigUrl), clean).toString() } catch (_: Exception) { clean }
    }

    /**
     * Cache keys are scoped by revendedor_id from panel_branding, so changing the owner changes
     * which payload is read; a missing id or a read error maps to owner 0.
     */
    private fun qrOwnerKey(context: Context): String {
        val ownerId = try { context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0) } catch (_: Exception) { 0 }
        return "payload_$ownerId"
    }

    private fun qrEnabledKey(context: Context): String {
        val ownerId = try { context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0) } catch (_: Exception) { 0 }
        return "enabled_$ownerId"
    }

    /**
     * Lookup order is the per-owner key, then the unscoped "enabled" key for owner 0 only, then
     * true. Any preferences error also yields true, so the QR is shown by default.
     */
    private fun readCachedQrEnabled(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE)
            val ownerId = context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0).coerceAtLeast(0)
            val key = qrEnabledKey(context)
            if (prefs.contains(key)) prefs.getBoolean(key, true) else if (ownerId == 0) prefs.getBoolean("enabled", true) else true
        } catch (_: Exception) { true }
    }

    /**
     * Owner 0 also writes the unscoped "enabled" key, which keeps the fallback read in
     * readCachedQrEnabled in step; apply() writes asynchronously.
     */
    private fun saveCachedQrEnabled(context: Context, enabled: Boolean) {
        try {
            val ownerId = context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0).coerceAtLeast(0)
            val editor = context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE).edit().putBoolean(qrEnabledKey(context), enabled)
            if (ownerId == 0) editor.putBoolean("enabled", enabled)
            editor.apply()
        } catch (_: Exception) {}
    }

    private fun clearCachedQrPayload(context: Context) {
        try { context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE).edit().remove(qrOwnerKey(context)).apply() } catch (_: Exception) {}
    }

    private fun readCachedQrPayload(context: Context): String {
        return try {
            context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE).getString(qrOwnerKey(context), "").orEmpty()
        } catch (_: Exception) { "" }
    }

    /**
     * Stores the normalized form, so readers get what setGeneratedQr will render. A blank result
     * isn't written, which leaves any older payload in place.
     */
    private fun saveCachedQrPayload(context: Context, payload: String) {
        val safePayload = normalizeQrPayload(payload)
        if (safePayload.isBlank()) return
        try {
            context.getSharedPreferences("panel_qrcode", Context.MODE_PRIVATE).edit().putString(qrOwnerKey(context), safePayload).apply()
        } catch (_: Exception) {}
    }

    private fun loadQrImageFallback(imageView: ImageView, urlValue: String?) {
        val url = if (urlValue.isNullOrBlank()) resolveQrUrl(imageView.context) else urlValue
        if (shouldSkipRemote(url)) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            return
        }
        try {
            Glide.with(imageView)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .override(240, 240)
                .into(object : CustomTarget<Bitmap>(240, 240) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            failureMap.remove(url)
                            imageView.setImageBitmap(toWhiteTransparentQr(resource))
                            imageView.setBackgroundColor(0x00000000)
                        } catch (_: Exception) {
                            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                        }
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        recordFailure(url)
                        try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                    }
                })
        } catch (_: Exception) {
            try { imageView.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
        }
    }

    /**
     * The parsed panel response. payload already falls back to a chat link built from the whatsapp
     * fields, and callers use url only when payload is blank.
     */
    private data class QrPanelConfig(
        val enabled: Boolean,
        val payload: String,
        val url: String,
        val imageUrl: String
    )

    /**
     * Global logo_url is preferred when it names no owner or the current owner, then
     * logo_url_owner_<id>, else the default logo asset tagged with the owner. The version is the
     * global logo_version if above 0, else the per-owner one. Example: version 5 turns
     * logo.png?owner_id=3&v=1 into logo.png?owner_id=3&v=5, and plain logo.png into logo.png?v=5.
     */
    fun resolveLogoUrl(context: Context): String {
        val prefs = try { context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE) } catch (_: Exception) { null }
        val ownerId = try { prefs?.getInt("revendedor_id", 0)?.coerceAtLeast(0) ?: 0 } catch (_: Exception) { 0 }
        val ownerScopedUrl = try { prefs?.getString("logo_url_owner_$ownerId", "")?.trim().orEmpty() } catch (_: Exception) { "" }
        val globalUrl = try { prefs?.getString("logo_url", "")?.trim().orEmpty() } catch (_: Exception) { "" }
        val brandedUrl = when {
            logoUrlMatchesOwner(globalUrl, ownerId) -> globalUrl
            logoUrlMatchesOwner(ownerScopedUrl, ownerId) -> ownerScopedUrl
            else -> ""
        }
        val brandVersion = try {
            val globalVersion = prefs?.getLong("logo_version", 0L)?.coerceAtLeast(0L) ?: 0L
            if (globalVersion > 0L) globalVersion else prefs?.getLong("logo_version_owner_$ownerId", 0L)?.coerceAtLeast(0L) ?: 0L
        } catch (_: Exception) { 0L }
        val baseUrl = brandedUrl.ifBlank { withOwnerParam(context, VxEndpointRuntime.Assets.LOGO) }
        return if (brandVersion > 0L) {
            // Group 1 keeps the original ? or &, so only the value of v changes.
            val regex = Regex("([?&])v=[^&]*")
            if (regex.containsMatchIn(baseUrl)) regex.replace(baseUrl) { m -> "${m.groupValues[1]}v=$brandVersion" } else baseUrl + (if (baseUrl.contains("?")) "&" else "?") + "v=$brandVersion"
        } else baseUrl
    }

    /**
     * owner_id is checked before revendedor_id, and the first non-negative integer wins, so
     * owner_id=abc&revendedor_id=4 yields 4. A URL with neither parameter matches any owner, and a
     * parse error counts as no match.
     */
    private fun logoUrlMatchesOwner(url: String, ownerId: Int): Boolean {
        if (url.isBlank()) return false
        return try {
            val uri = Uri.parse(url)
            val urlOwnerId = sequenceOf(
                uri.getQueryParameter("owner_id"),
                uri.getQueryParameter("revendedor_id")
            ).mapNotNull { it?.trim()?.toIntOrNull() }.firstOrNull { it >= 0 }
            urlOwnerId == null || urlOwnerId == ownerId
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Both helpers leave a URL unchanged when their parameter is already present, so applying them
     * again, as resolveQrConfigUrl does, never adds a parameter twice.
     */
    fun resolveQrUrl(context: Context): String {
        return withMacParam(context, withOwnerParam(context, VxEndpointRuntime.Assets.QR_CODE))
    }

    private fun withMacParam(context: Context, baseUrl: String): String {
        val clean = baseUrl.trim()
        // The mac= check ignores case. A blank URL, or a MAC that is unavailable or throws,
        // returns the trimmed URL unchanged.
        if (clean.isBlank() || clean.contains("mac=", true)) return clean
        val mac = runCatching { com.vellenix.plus.MacPanelSync.preferredDeviceMac(context.applicationContext) }.getOrDefault("").trim()
        if (mac.isBlank()) return clean
        // Encoding escapes characters such as ':' in the MAC; if encoding fails, the raw value is
        // used.
        val encodedMac = runCatching { URLEncoder.encode(mac, "UTF-8") }.getOrDefault(mac)
        return clean + if (clean.contains("?")) "&mac=$encodedMac" else "?mac=$encodedMac"
    }

    private fun withOwnerParam(context: Context, baseUrl: String): String {
        val ownerId = try { context.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).getInt("revendedor_id", 0) } catch (_: Exception) { 0 }
        val clean = baseUrl.trim()
        // Only positive ids are appended, and the presence check below is case-sensitive, unlike
        // the mac check.
        if (ownerId <= 0 || clean.isBlank()) return clean
        if (clean.contains("revendedor_id=") || clean.contains("owner_id=")) return clean
        return clean + if (clean.contains("?")) "&revendedor_id=$ownerId" else "?revendedor_id=$ownerId"
    }

    private fun shouldSkipRemote(url: String): Boolean = RemoteImageFailureGuard.shouldSkip(url)

    private fun recordFailure(url: String) = RemoteImageFailureGuard.recordFailure(url)

    /**
     * The URL first passes through RemoteImageFailureGuard.sanitize, and a blank result shows
     * fallbackRes at once. fallbackRes also serves as placeholder and error image, and override
     * fixes the decoded size. An exception while building the request is recorded with the guard
     * as a failure.
     */
    private fun loadIntoView(imageView: ImageView, url: String, fallbackRes: Int, width: Int, height: Int, centerCrop: Boolean) {
        val safeUrl = RemoteImageFailureGuard.sanitize(url)
        if (safeUrl.isBlank()) {
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
            return
        }
        try {
            val builder = Glide.with(imageView)
                .load(safeUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .listener(failureListener(safeUrl))
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .override(width, height)
            if (centerCrop) builder.centerCrop().into(imageView) else builder.fitCenter().into(imageView)
        } catch (_: Exception) {
            recordFailure(safeUrl)
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
        }
    }

    // Dark opaque pixels become white, everything else becomes transparent.
    private fun toWhiteTransparentQr(source: Bitmap): Bitmap {
        val copy = try { source.copy(Bitmap.Config.ARGB_8888, false) } catch (_: Exception) { source }
        val out = Bitmap.createBitmap(copy.width, copy.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(copy.width * copy.height)
        copy.getPixels(pixels, 0, copy.width, 0, 0, copy.width, copy.height)
        for (i in pixels.indices) {
            val p = pixels[i]
            val alpha = Color.alpha(p)
            val gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
            val isDark = alpha > 12 && gray < 210
            pixels[i] = if (isDark) Color.argb(255, 255, 255, 255) else Color.TRANSPARENT
        }
        out.setPixels(pixels, 0, copy.width, 0, 0, copy.width, copy.height)
        return out
    }

    /**
     * scaleType is set before delegating, so the view crops whatever AppBackgroundManager loads;
     * any exception falls back to fallbackRes.
     */
    fun loadBackground(imageView: ImageView, fallbackRes: Int) {
        try {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            AppBackgroundManager.loadInto(imageView, fallbackRes)
        } catch (_: Exception) {
            try { imageView.setImageResource(fallbackRes) } catch (_: Exception) {}
        }
    }

    /**
     * Reports to the guard without consuming the event: returning false lets Glide show its error
     * drawable or set the resource on the target as usual. On success, the URL is removed from
     * failureMap.
     */
    private fun failureListener(url: String): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                recordFailure(url)
                return false
            }
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                failureMap.remove(url)
                return false
            }
        }
    }
}
