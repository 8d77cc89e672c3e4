/*
 * Sends a throttled background status check for this device and turns its answer into callbacks on
 * the main thread. realtimeCheck posts the device identifier and form factor to the realtime
 * endpoint on one shared worker thread. A "blocked" answer fires onDeviceBlocked. A newer rules
 * timestamp is saved, clears the ContentAccessManager cache and fires onRulesChanged. push
 * forwards playback progress to the TV database when in TV mode, and to the launcher's continue
 * row for movies and series.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vellenix.plus.DeviceExperienceManager
import com.vellenix.plus.GoogleTvLauncherManager
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ContinueWatchingSyncManager {

    private const val PREFS = "continue_sync_state"
    private const val KEY_RULES_TS = "rules_updated_at"
    private const val KEY_LAST_RT_CHECK = "last_rt_check"
    /**
     * The minimum time between two server checks, counted from the last check that succeeded.
     */
    private const val RT_CHECK_TTL_MS = 30_000L

    private val http = AppHttp.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * A single thread runs the checks one after another, off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Both callbacks are invoked on the main looper, and only if set when the post runs.
     */
    var onRulesChanged: (() -> Unit)? = null
    var onDeviceBlocked: (() -> Unit)? = null

    fun warm(context: Context) {
        realtimeCheck(context)
    }

    fun pull(context: Context, force: Boolean = false) {
        // No-op.
    }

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
        // Aberto pela TV: o progresso vai também para o banco da TV, que as listas da TV leem.
        if (DeviceExperienceManager.isTvMode(context)) {
            com.vellenix.plus.IPTVRepo(context).saveContinueWatching(tipo, nome, logo, url, category, position, duration, false)
        }
        // The launcher's continue row gets the progress (GoogleTvLauncherManager does nothing off TV).
        when (tipo) {
            "movie" -> GoogleTvLauncherManager.publishMovieProgressAsync(context, nome, logo, "", url, position, duration)
            "series" -> GoogleTvLauncherManager.publishSeriesProgressAsync(context, nome, episodeTitle, logo, "", episodeId.ifBlank { url }, position, duration, season, episode)
        }
    }

    fun remove(context: Context, tipo: String, urlOrName: String) {
        // No-op.
    }

    fun realtimeCheck(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_RT_CHECK, 0L)
        // The timestamp is written only after an "ok" reply, so a failed or rejected check does
        // not start the 30-second wait; the next call tries again.
        if (now - last < RT_CHECK_TTL_MS) return

        val mac = mac(appContext)
        // Without any identifier nothing is sent.
        if (mac.isBlank()) return

        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(appContext))
                    .build()

                val request = Request.Builder()
                    .url(BaseUrl.Api.REALTIME_CHECK)
                    .post(body)
                    .build()

                http.newCall(request).execute().use { response ->
                    val json = response.body?.string().orEmpty()

                    if (!response.isSuccessful || json.isBlank()) return@use

                    val root = JSONObject(json)

                    if (!root.optString("status").equals("ok", ignoreCase = true)) {
                        return@use
                    }

                    // Stamped before the reply is acted on, so the 30-second window starts at this
                    // reply.
                    prefs.edit()
                        .putLong(KEY_LAST_RT_CHECK, System.currentTimeMillis())
                        .apply()

                    val blocked = root.optBoolean("blocked", false)
                    val rulesTs = root.optLong("rules_updated_at", 0L)
                    val savedRulesTs = prefs.getLong(KEY_RULES_TS, 0L)

                    // A block takes precedence: in that reply, any rules timestamp is neither
                    // saved nor acted on.
                    if (blocked) {
                        main.post {
                            onDeviceBlocked?.invoke()
                        }
                    } else if (rulesTs > savedRulesTs) {
                        prefs.edit()
                            .putLong(KEY_RULES_TS, rulesTs)
                            .apply()

                        ContentAccessManager.invalidateCache()

                        main.post {
                            onRulesChanged?.invoke()
                        }
                    }
                }
            } catch (_: Exception) {
                // Não bloqueia o usuário se a internet oscilar.
            }
        }
    }

    /**
     * Turns any failure to read the identifier into an empty string, which makes realtimeCheck
     * skip the request.
     */
    private fun mac(context: Context): String =
        try {
            DeviceIdentity.normalizedMac(context)
        } catch (_: Exception) {
            ""
        }
}
