/*
 * Keeps a per-owner on/off flag and message for the retro games area in SharedPreferences, and
 * refreshes them from a panel endpoint on one background thread. isEnabled and message read this
 * cache. They prefer keys suffixed with the owner id from the branding preferences, and fall back
 * to the unscoped keys only for owner 0. refresh skips the network while the stored fetch time is
 * under the TTL or another fetch is running; otherwise it fetches, stores the result and posts it
 * to the main thread. ensureAllowed forces a refresh, then either runs the action or shows a
 * blocked modal.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RetroPanelAccessManager {

    private const val PREFS = "retro_panel_access_tv"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MESSAGE = "message"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val DEFAULT_MESSAGE = "Área Jogos Retro bloqueada pelo painel."
    /**
     * Results fetched less than this many milliseconds ago are reused without a network call.
     */
    private const val TTL_MS = 20_000L

    /**
     * A single daemon thread, so fetches run one at a time and never keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "retro-panel-tv").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by refresh before a fetch and cleared in its finally block, so fetches cannot overlap.
     */
    private val fetching = AtomicBoolean(false)

    private val http: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(TheFullTvApp.instance.applicationContext)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Any failure reading the branding preferences yields owner 0, and so does a negative id.
     */
    private fun currentOwner(context: Context): Int {
        return try {
            context.applicationContext
                .getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
                .coerceAtLeast(0)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * For example, key("enabled", 7) gives "enabled_owner_7", and a negative id maps to owner 0.
     */
    private fun key(base: String, ownerId: Int): String = "${base}_owner_${ownerId.coerceAtLeast(0)}"

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        val ownerId = currentOwner(context)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A non-zero owner with nothing cached counts as enabled, so access is not blocked before
        // its first fetch.
        return when {
            prefs.contains(key(KEY_ENABLED, ownerId)) -> prefs.getBoolean(key(KEY_ENABLED, ownerId), true)
            ownerId == 0 -> prefs.getBoolean(KEY_ENABLED, true)
            else -> true
        }
    }

    @JvmStatic
    fun message(context: Context): String {
        val ownerId = currentOwner(context)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val value = when {
            prefs.contains(key(KEY_MESSAGE, ownerId)) -> prefs.getString(key(KEY_MESSAGE, ownerId), DEFAULT_MESSAGE)
            ownerId == 0 -> prefs.getString(KEY_MESSAGE, DEFAULT_MESSAGE)
            else -> DEFAULT_MESSAGE
        }.orEmpty()
        // A stored blank message also falls back to the default text.
        return if (value.isBlank()) DEFAULT_MESSAGE else value
    }

    @JvmStatic
    fun refresh(context: Context, force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ownerId = currentOwner(appContext)
        val now = System.currentTimeMillis()
        val fetchedAt = prefs.getLong(key(KEY_FETCHED_AT, ownerId), 0L)
        // If fetchedAt is 5,000 ms old, 5000 lies in 0 until 20000 and the cached answer is used.
        // A fetchedAt in the future gives a negative difference, which forces a fetch.
        if (!force && now - fetchedAt in 0 until TTL_MS) {
            callback?.let { cb -> main.post { cb(isEnabled(appContext)) } }
            return
        }
        // A concurrent caller gets the value cached now instead of waiting for the running fetch.
        if (!fetching.compareAndSet(false, true)) {
            callback?.let { cb -> main.post { cb(isEnabled(appContext)) } }
            return
        }

        io.execute {
            // Starts from the cached value, so the callback still gets an answer after an early
            // return or an exception.
            var enabled = isEnabled(appContext)
            try {
                runCatching { VxEndpointRuntime.init(appContext) }
                val mac = MacPanelSync.preferredDeviceMac(appContext)
                val endpoint = VxEndpointRuntime.appRoute(
                    "emuladores_config",
                    mapOf(
                        "device_type" to "tv",
                        "mac" to mac
                    )
                )
                // Returning here still runs the finally block, so the flag is cleared and the
                // callback fires.
                if (endpoint.isBlank()) return@execute
                val request = Request.Builder()
                    .url(endpoint)
                    .get()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
                http.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful || body.isBlank()) return@execute
                    val root = JSONObject(body)
                    // Accepts the fields either wrapped in a "data" object or at the top level.
                    val data = root.optJSONObject("data") ?: root
                    // Any enabled value other than 1, or blocked set to true, gives false; for
                    // example, enabled 1 with blocked true gives false.
                    enabled = data.optInt("enabled", 1) == 1 && !data.optBoolean("blocked", false)
                    // Takes owner_id first, then revendedor_id, then the locally stored owner.
                    val ownerFromPanel = data.optInt("owner_id", data.optInt("revendedor_id", ownerId)).coerceAtLeast(0)
                    val panelMessage = data.optString("message", "").trim().ifBlank { DEFAULT_MESSAGE }
                    // The inner apply is Kotlin's scope function on the editor: it adds the
                    // unscoped keys before the final apply() writes everything.
                    prefs.edit()
                        .putBoolean(key(KEY_ENABLED, ownerFromPanel), enabled)
                        .putString(key(KEY_MESSAGE, ownerFromPanel), panelMessage)
                        .putLong(key(KEY_FETCHED_AT, ownerFromPanel), System.currentTimeMillis())
                        .apply {
                            // Owner 0 also keeps the unscoped keys
                            if (ownerFromPanel == 0) {
                                putBoolean(KEY_ENABLED, enabled)
                                putString(KEY_MESSAGE, panelMessage)
                                putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                            }
                        }
                        .apply()
                }
            } catch (_: Throwable) {
            } finally {
                fetching.set(false)
                // Posted on the main thread with either the fetched value or the starting cached
                // value.
                callback?.let { cb -> main.post { cb(enabled) } }
            }
        }
    }

    @JvmStatic
    fun ensureAllowed(activity: Activity, onAllowed: () -> Unit) {
        // Forced, so the panel is asked unless another fetch is already running.
        refresh(activity, force = true) { allowed ->
            if (activity.isFinishing || activity.isDestroyed) return@refresh
            if (allowed) {
                onAllowed()
            } else {
                // The message is read after the refresh, so it shows any panel message just stored
                // for this owner.
                GoogleTvModalHelper.show(
                    activity,
                    GoogleTvModalHelper.Options(
                        title = "Jogos Retro bloqueado",
                        message = message(activity),
                        imageUrl = VxEndpointRuntime.Assets.QR_CODE,
                        primaryLabel = "Fechar",
                        singleButton = true
                    )
                )
            }
        }
    }
}
