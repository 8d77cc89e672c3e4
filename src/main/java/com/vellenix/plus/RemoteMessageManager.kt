/*
 * Asks a server whether a message is waiting for this device and, if so, shows it in a modal on
 * the given activity. checkAndShow throttles by a stored timestamp, posts the device MAC on a
 * single background thread, and filters the JSON reply against stored tokens. It then switches to
 * the main thread to open the dialog through showDialog. Closing the dialog records the token or a
 * repeat time in the same preferences file and queues an acknowledgement on the same thread. The
 * inFlight flag and openToken block overlapping requests and a second dialog for the same activity
 * and token.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RemoteMessageManager {
    private const val PREFS = "remote_message_mac"
    private const val KEY_LAST_TOKEN = "last_message_token"
    private const val KEY_LAST_CHECK_AT = "last_check_at"
    /**
     * This is a prefix: the token is appended, so each repeatable message keeps its own last-shown
     * time, for example last_repeat_at_abc.
     */
    private const val KEY_LAST_REPEAT_AT = "last_repeat_at_"

    /**
     * Checks closer than 3 s apart are dropped, and a repeatable message is shown at most once per
     * 60 s.
     */
    private const val MIN_CHECK_INTERVAL_MS = 3_000L
    private const val MIN_REPEAT_INTERVAL_MS = 60_000L

    /**
     * A single thread runs the fetch and any acknowledgements one after another, in the order they
     * were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * It is set on the caller's thread and cleared in the worker's finally, so a new check is
     * refused until the previous request ends.
     */
    @Volatile
    private var inFlight = false

    // Activity and token of the dialog now open; main thread only.
    private var openToken: Pair<java.lang.ref.WeakReference<Activity>, String>? = null

    fun checkAndShow(activity: Activity) {
        if (inFlight || activity.isFinishing || activity.isDestroyed) return

        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheck = sp.getLong(KEY_LAST_CHECK_AT, 0L)
        // The timestamp is stored before the request runs, so a failed fetch still blocks retries
        // for 3 s. For example, a last check at 10000 and now at 12500 gives 2500 < 3000, so the
        // method returns.
        if (now - lastCheck < MIN_CHECK_INTERVAL_MS) return

        val mac = DeviceIdentity.normalizedMac(activity)
        // A blank MAC ends the check before any state is changed.
        if (mac.isBlank()) return

        inFlight = true
        sp.edit().putLong(KEY_LAST_CHECK_AT, now).apply()

        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", "tv")
                    .build()

                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.GET_MAC_MESSAGE)
                    .post(body)
                    .build()

                http.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // A non-2xx status or an empty body ends quietly, and the finally block still
                    // clears inFlight.
                    if (!resp.isSuccessful || raw.isBlank()) return@execute

                    val json = JSONObject(raw)
                    // Each field is read under an English key, then a Portuguese fallback key,
                    // then a default.
                    val show = json.optBoolean("show_message", json.optBoolean("exibir", false))
                    if (!show) return@execute

                    val messageId = json.optString("message_id", "").trim()
                    if (messageId.isBlank()) return@execute

                    // A missing token falls back to the message id, so deduplication still has a
                    // key.
                    val token = json.optString("message_token", "").trim().ifBlank { messageId }
                    val shownOnce = json.optBoolean("shown_once", true)

                    // shown_once defaults to true, and such a message is skipped once its token
                    // has been stored on close. A repeatable message is throttled by its per-token
                    // repeat time instead.
                    if (shownOnce && sp.getString(KEY_LAST_TOKEN, "") == token) return@execute
                    if (!shownOnce) {
                        val lastRepeat = sp.getLong(KEY_LAST_REPEAT_AT + token, 0L)
                        if (now - lastRepeat < MIN_REPEAT_INTERVAL_MS) return@execute
                    }

                    val title = json.optString("title", json.optString("titulo", "Mensagem do servidor")).trim()
                        .ifBlank { "Mensagem do servidor" }
                    val message = json.optString("message", json.optString("mensagem", "")).trim()
                    val imageUrl = normalizeRemoteImageUrl(json.optString("image_url", "").trim())
                    // A message needs text or an image to be shown; a title alone is not enough.
                    if (message.isBlank() && imageUrl.isBlank()) return@execute
                    // The value is clamped to 0..120 seconds, so 300 becomes 120 and -1 becomes 0.
                    val autoCloseSeconds = json.optInt("auto_close_seconds", json.optInt("tempo", 5)).coerceIn(0, 120)

                    main.post {
                        // The activity may have closed during the request, so it is checked again
                        // on the main thread.
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        // This skips the dialog when one for this same activity and token is
                        // already open.
                        if (openToken?.let { it.first.get() === activity && it.second == token } == true) return@post
                        showDialog(activity, mac, messageId, token, title, message, imageUrl, autoCloseSeconds, shownOnce)
                    }
                }
            } catch (_: Exception) {
                // Erros da consulta são ignorados.
            } finally {
                // It is cleared even after an exception, so later checks are not blocked.
                inFlight = false
            }
        }
    }

    private fun normalizeRemoteImageUrl(rawUrl: String): String {
        val url = rawUrl.trim()
        if (url.isBlank()) return ""
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) return url
        if (url.startsWith("//")) return "https:$url"

        val base = VxEndpointRuntime.PANEL_BASE.trim().trimEnd('/')
        // With no base configured, the relative value is returned unchanged.
        if (base.isBlank()) return url
        return base + if (url.startsWith("/")) url else "/$url"
    }

    private fun showDialog(
        activity: Activity,
        mac: String,
        messageId: String,
        token: String,
        title: String,
        message: String,
        imageUrl: String,
        autoCloseSeconds: Int,
        shownOnce: Boolean
    ) {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This flag is local to this dialog, so the close work below runs at most once.
        var closed = false
        // openToken is recorded only when show returns a non-null value.
        GoogleTvModalHelper.show(
            activity,
            GoogleTvModalHelper.Options(
                title = title,
                message = message,
                imageUrl = imageUrl,
                autoCloseSeconds = autoCloseSeconds,
                badgeLabel = "Fechar",
                showSecondary = false,
                dismissOnBack = true
            ) {
                // Registra o fechamento apenas uma vez.
                if (closed) return@Options
                closed = true
                // The slot is cleared only if it still holds this token, so an entry for a newer
                // dialog is kept.
                if (openToken?.second == token) openToken = null

                // The token is stored only on close, so a message whose dialog never closes can
                // appear again on a later check.
                if (shownOnce) {
                    sp.edit().putString(KEY_LAST_TOKEN, token).apply()
                } else {
                    sp.edit().putLong(KEY_LAST_REPEAT_AT + token, System.currentTimeMillis()).apply()
                }
                ackMessage(mac, messageId, token)
            }
        )?.let { openToken = java.lang.ref.WeakReference(activity) to token }
    }

    /**
     * Sends the acknowledgement without waiting for a result: the response is closed unread and
     * errors are dropped. It queues behind any pending fetch on the shared thread.
     */
    private fun ackMessage(mac: String, messageId: String, token: String) {
        io.execute {
            try {
                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("message_id", messageId)
                    .add("message_token", token)
                    .add("device_type", "tv")
                    .build()

                val req = Request.Builder()
                    .url(VxEndpointRuntime.Api.ACK_MAC_MESSAGE)
                    .post(body)
                    .build()

                http.newCall(req).execute().close()
            } catch (_: Exception) {
                // Falha de confirmação é ignorada.
            }
        }
    }
}
