/*
 * Asks the server, at most once per 30 seconds, whether content-access rules changed for this
 * device. When they did, it clears the access cache and notifies a listener on the main thread.
 * realtimeCheck reads its throttle time and last rules timestamp from shared preferences, then
 * posts the MAC, device type and that timestamp on a background thread. warm just triggers the
 * same check.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ContinueWatchingSyncManager {

    private const val PREFS = "continue_sync_state"
    private const val KEY_RULES_TS = "rules_updated_at"
    private const val KEY_LAST_RT_CHECK = "last_rt_check"
    private const val RT_CHECK_TTL_MS = 30_000L
    private const val DEVICE_TYPE = "tv"

    /**
     * Called on the main looper after a newer rules timestamp is stored. If it is null, nothing is
     * notified.
     */
    var onRulesChanged: (() -> Unit)? = null
    var onDeviceBlocked: (() -> Unit)? = null

    /**
     * Short timeouts with no connection retry limit how long one check can occupy the io thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun warm(context: Context) {
        realtimeCheck(context)
    }

    fun pull(context: Context, force: Boolean = false) { }

    fun push(
        context: Context,
        tipo: String,
        nome: String,
        logo: String,
        url: String,
        category: String,
        position: Long,
        duration: Long = 0L,
        serieId: String = "",
        episodeId: String = "",
        episodeTitle: String = "",
        season: Int = 0,
        episode: Int = 0
    ) {
        // The launcher's continue row gets the progress (GoogleTvLauncherManager does nothing off TV).
        when (tipo) {
            "movie" -> GoogleTvLauncherManager.publishMovieProgressAsync(context, nome, logo, "", url, position, duration)
            "series" -> GoogleTvLauncherManager.publishSeriesProgressAsync(context, nome, episodeTitle, logo, "", episodeId.ifBlank { url }, position, duration, season, episode)
        }
    }

    fun remove(context: Context, tipo: String, urlOrName: String) { }

    fun realtimeCheck(context: Context) {
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // The check time is saved only after an "ok" reply, so a failed call or a blank MAC does
        // not start the throttle and the next call retries.
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_RT_CHECK, 0L) < RT_CHECK_TTL_MS) {
            return
        }

        val macCurrent = mac(appCtx)
        if (macCurrent.isBlank()) {
            return
        }

        // Checks run one after another on the single io thread, never in parallel.
        io.execute {
            try {
                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.REALTIME_CHECK)
                    .post(
                        FormBody.Builder()
                            .add("mac", macCurrent)
                            .add("device_type", DEVICE_TYPE)
                            .add("last_ts", prefs.getLong(KEY_RULES_TS, 0L).toString())
                            .build()
                    )
                    .build()
                http.newCall(req).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful || body.isBlank()) {
                        return@execute
                    }

                    val json = JSONObject(body)
                    if (!json.optString("status").equals("ok", ignoreCase = true)) {
                        return@execute
                    }

                    prefs.edit().putLong(KEY_LAST_RT_CHECK, System.currentTimeMillis()).apply()
                    val rulesTs = json.optLong("rules_updated_at", 0L)
                    // Only a strictly newer value counts. For example, stored 100 and reply 120
                    // stores 120 and fires the callback, while a reply of 100 or 0 changes
                    // nothing.
                    if (rulesTs > prefs.getLong(KEY_RULES_TS, 0L)) {
                        prefs.edit().putLong(KEY_RULES_TS, rulesTs).apply()
                        ContentAccessManager.invalidateCache()
                        mainHandler.post { onRulesChanged?.invoke() }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun mac(context: Context): String {
        return try { DeviceIdentity.normalizedMac(context) } catch (_: Exception) { "" }
    }

    /**
     * Initialised with the object, before any call to realtimeCheck can reach it, even though it
     * is declared last.
     */
    private val io = Executors.newSingleThreadExecutor()
}
