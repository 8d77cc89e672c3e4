/*
 * Polls a server for a one-off message meant for this device and shows it as a custom dialog over
 * the given activity. checkAndShow throttles calls and guards against overlap, then posts the
 * device's mac and form factor from a single background thread. It filters the JSON reply and
 * passes a valid message to the main thread, where showPremiumDialog builds the view tree and can
 * run a countdown. Closing the dialog, by button or by timer, saves the message token so the same
 * message is skipped later, and queues an acknowledgment POST on the same executor.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RemoteMessageManager {

    private const val PREFS = "remote_message_mac"
    private const val KEY_LAST_TOKEN = "last_message_token"
    private const val KEY_LAST_CHECK_AT = "last_check_at"
    /**
     * Minimum gap between server checks, measured against the time stored under KEY_LAST_CHECK_AT;
     * a call within 12 seconds of the last recorded check returns at once.
     */
    private const val MIN_CHECK_INTERVAL_MS = 12_000L

    /**
     * A single worker thread runs both the fetch and the acknowledgment, so these requests run one
     * at a time, in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set before a fetch is queued and cleared in its finally block; while it is true, further
     * checkAndShow calls do nothing. It is volatile because the worker thread writes it and the
     * caller's thread reads it.
     */
    @Volatile private var inFlight = false

    /**
     * The activity and token of the dialog now open; read and written on the main thread only.
     */
    private var openMessage: Pair<WeakReference<Activity>, String>? = null

    /**
     * Short six-second timeouts and no retries keep a failing server from holding the only worker
     * thread for long.
     */
    private val http: OkHttpClient = AppHttp.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Returns at once and does the network work and dialog display later. It exits early when a
     * fetch is already running, when the last check was within the interval, or when no mac is
     * available.
     */
    fun checkAndShow(activity: Activity) {
        if (inFlight) return
        val sp = activity.mobileSharedPreferences(PREFS, 0)
        val now = System.currentTimeMillis()
        // With no stored time the default of 0 makes the gap huge, so the first call goes ahead.
        // For example, a last check at 100000 and now at 110000 gives 10000, which is below 12000,
        // so the call returns.
        if (now - sp.getLong(KEY_LAST_CHECK_AT, 0L) < MIN_CHECK_INTERVAL_MS) return

        val mac = DeviceIdentity.normalizedMac(activity)
        if (mac.isBlank()) return

        inFlight = true
        // The check time is saved before the request, so a failed or empty response still counts
        // toward the throttle.
        sp.edit().putLong(KEY_LAST_CHECK_AT, now).apply()

        io.execute {
            try {
                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(activity))
                    .build()

                val req = Request.Builder()
                    .url(BaseUrl.Api.GET_MAC_MESSAGE)
                    .post(form)
                    .build()

                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A non-success status or an empty body ends the call with nothing shown; a
                    // body that isn't valid JSON throws in the next line and lands in the catch
                    // below.
                    if (!resp.isSuccessful || body.isBlank()) return@use
                    val json = JSONObject(body)
                    if (!json.optBoolean("show_message", false)) return@use

                    val messageId = json.optString("message_id", "").trim()
                    if (messageId.isBlank()) return@use
                    // The token, or message_id when there is no token, decides repeats: a message
                    // is shown again only if its token differs from the one saved when the last
                    // dialog closed.
                    val messageToken = json.optString("message_token", "").trim().ifBlank { messageId }
                    if (sp.getString(KEY_LAST_TOKEN, "") == messageToken) return@use

                    val title = json.optString("title", "Mensagem do servidor").trim().ifBlank { "Mensagem do servidor" }
                    // Reads "message" and falls back to the "mensagem" key when it is absent.
                    val message = json.optString("message", json.optString("mensagem", "")).trim()
                    val imageUrl = json.optString("image_url", "").trim()
                    // With neither text nor an image there is nothing to display, so no dialog is
                    // created.
                    if (message.isBlank() && imageUrl.isBlank()) return@use
                    // Takes auto_close_seconds, else "tempo", else 5, clamped to 0..3600; 0 means
                    // the dialog has no countdown and stays open until the button is pressed.
                    val autoClose = json.optInt("auto_close_seconds", json.optInt("tempo", 5)).coerceIn(0, 3600)

                    // The views must be created on the main looper; the activity check keeps a
                    // window from being shown over a finishing or destroyed activity.
                    main.post {
                        val open = openMessage
                        if (!activity.isFinishing && !activity.isDestroyed &&
                            !(open != null && open.first.get() === activity && open.second == messageToken)) {
                            showPremiumDialog(activity, mac, messageId, messageToken, title, message, imageUrl, autoClose)
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Cleared on every path so the next check can run once this one ends, which may be
                // before the posted dialog appears.
                inFlight = false
            }
        }
    }

    private fun showPremiumDialog(
        activity: Activity,
        mac: String,
        messageId: String,
        messageToken: String,
        titleText: String,
        messageText: String,
        imageUrl: String,
        autoCloseSeconds: Int
    ) {
        val sp = activity.mobileSharedPreferences(PREFS, 0)
        val accent = AppAccentManager.getAccentColor(activity)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so the back key or an outside touch can't close the dialog without going
        // through the path that records the token.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 30), dp(activity, 24), dp(activity, 30), dp(activity, 22))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(activity, 26).toFloat()
                setColor(Color.parseColor("#F0141820"))
                setStroke(dp(activity, 2), accent)
            }
        }

        val title = TextView(activity).apply {
            text = titleText
            setTextColor(Color.WHITE)
            textSize = 23f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

        val imageView = ImageView(activity).apply {
            visibility = if (imageUrl.isBlank()) View.GONE else View.VISIBLE
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.CENTER_CROP
            minimumHeight = dp(activity, 130)
        }
        if (imageUrl.isNotBlank()) {
            ImageLoader.load(imageView, imageUrl)
        }

        val messageView = TextView(activity).apply {
            text = messageText
            visibility = if (messageText.isBlank()) View.GONE else View.VISIBLE
            setTextColor(Color.parseColor("#F2FFFFFF"))
            textSize = 18f
            setLineSpacing(0f, 1.16f)
        }

        val footer = TextView(activity).apply {
            setTextColor(Color.parseColor("#B8FFFFFF"))
            textSize = 14f
        }

        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Progress is measured in milliseconds; coerceAtLeast(1) keeps max positive when
            // autoClose is 0, in which case the bar is hidden. For example, 5 seconds gives a max
            // of 5000, starting full and draining to 0.
            max = autoCloseSeconds.coerceAtLeast(1) * 1000
            progress = max
            visibility = if (autoCloseSeconds > 0) View.VISIBLE else View.GONE
            // Each tint call is wrapped so that a failure only leaves the default styling.
            try { progressTintList = ColorStateList.valueOf(accent) } catch (_: Throwable) {}
            try { progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#33FFFFFF")) } catch (_: Throwable) {}
            minimumHeight = dp(activity, 6)
        }

        val countdown = TextView(activity).apply {
            setTextColor(accent)
            textSize = 16f
            gravity = Gravity.END
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            visibility = if (autoCloseSeconds > 0) View.VISIBLE else View.GONE
        }

        val closeBtn = Button(activity).apply {
            text = if (autoCloseSeconds > 0) "Fechar agora" else "Fechar mensagem"
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(activity, 18).toFloat()
                setColor(accent)
            }
        }

        root.addView(title)
        if (imageUrl.isNotBlank()) {
            root.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 190)).apply {
                topMargin = dp(activity, 14)
            })
        }
        root.addView(messageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, 14)
        })
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 6)).apply {
            topMargin = dp(activity, 18)
        })
        root.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, 12)
        })
        root.addView(countdown, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, 6)
        })
        root.addView(closeBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)).apply {
            topMargin = dp(activity, 14)
        })

        dialog.setContentView(root)
        // The window attributes are applied again after show(); if show throws, the method returns
        // before the close button or the timer is wired.
        try {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } catch (_: Throwable) {
            return
        }

        openMessage = WeakReference(activity) to messageToken
        val handler = Handler(Looper.getMainLooper())
        // The shared close path for the button and the timer. It saves the token so checkAndShow
        // skips this message, sends the ack in the background, then dismisses; runCatching ignores
        // a dismiss failure.
        fun markViewedAndClose() {
            sp.edit().putString(KEY_LAST_TOKEN, messageToken).apply()
            if (openMessage?.second == messageToken) openMessage = null
            ackMessage(activity, mac, messageId, messageToken)
            runCatching { dialog.dismiss() }
        }
        closeBtn.setOnClickListener { markViewedAndClose() }

        // Without a countdown, only the button closes the dialog and no timer is started.
        if (autoCloseSeconds <= 0) {
            footer.text = "Mensagem enviada pelo painel"
            countdown.visibility = View.GONE
            return
        }

        val start = System.currentTimeMillis()
        val total = autoCloseSeconds * 1000L
        val tick = object : Runnable {
            override fun run() {
                val elapsed = (System.currentTimeMillis() - start).coerceAtLeast(0L)
                val remainingMs = (total - elapsed).coerceAtLeast(0L)
                // Rounds up, so 4200 ms left shows 5s and 1 ms left shows 1s; the label reaches 0s
                // only when the time is fully used up.
                val remainingSec = ceil(remainingMs / 1000.0).toInt().coerceAtLeast(0)
                footer.text = "Esta mensagem fecha sozinha em ${remainingSec}s"
                countdown.text = "${remainingSec}s"
                // Uses the same millisecond scale as the max set when the bar was built, so the
                // bar empties exactly as remainingMs reaches 0.
                progress.progress = remainingMs.toInt().coerceAtLeast(0)
                if (remainingMs <= 0L) {
                    markViewedAndClose()
                } else {
                    // Runs again every 100 ms; elapsed is recomputed from the clock each time, so
                    // late posts do not add up to drift.
                    handler.postDelayed(this, 100L)
                }
            }
        }
        // Clearing this handler's queue stops the tick loop whichever way the dialog is dismissed;
        // the handler belongs to this dialog alone, so nothing else is cancelled.
        dialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
        handler.post(tick)
    }

    /**
     * Fire-and-forget: the response is closed unread and any failure is ignored. The call is
     * queued behind any fetch already on the same worker thread.
     */
    private fun ackMessage(activity: Activity, mac: String, messageId: String, messageToken: String) {
        io.execute {
            try {
                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("message_id", messageId)
                    .add("message_token", messageToken)
                    .add("device_type", DeviceFormFactor.type(activity))
                    .build()
                val req = Request.Builder()
                    .url(BaseUrl.Api.ACK_MAC_MESSAGE)
                    .post(form)
                    .build()
                http.newCall(req).execute().close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Converts dp to pixels with truncation, so 30 at density 2.75 gives 82.5, stored as 82.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
