/*
 * Checks a remote service for the device's subscription expiration state and, when the reply calls
 * for it, shows a modal dialog over the current activity. checkAndShow schedules checkNow on the
 * activity's view, which throttles, resolves a MAC, and posts a form request on a background
 * thread; the parsed reply returns to the main thread, where it updates the stored expiration and
 * branding and decides whether showDialog runs. Shared state (inFlight, currentDialog,
 * currentOwner) keeps at most one request and one dialog alive, while preferences hold the last
 * check time and the day and signature of the last closed notice.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ExpirationNoticeManager {

    private const val PREFS = "expiration_notice"
    private const val KEY_LAST_CHECK = "last_check"
    private const val KEY_CLOSED_DAY = "closed_day"
    private const val KEY_CLOSED_SIGNATURE = "closed_signature"
    /**
     * Minimum gap between unforced checks: a last check at 10,000 ms and now at 40,000 ms gives
     * 30,000 < 45,000, so the check is skipped.
     */
    private const val MIN_CHECK_MS = 45_000L

    /**
     * A single low-priority thread runs requests one at a time, off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "expiration-notice").apply { priority = Thread.MIN_PRIORITY }
    }

    private val main = Handler(Looper.getMainLooper())

    private val http = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(7, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    @Volatile
    private var inFlight = false

    @Volatile
    private var currentDialog: Dialog? = null

    /**
     * Weak so the object never keeps a finished activity alive; dismissFor compares against it.
     */
    private var currentOwner: WeakReference<Activity> = WeakReference(null)

    @JvmStatic
    fun checkAndShow(activity: Activity, force: Boolean = false) {
        if (!activityCanShow(activity)) return

        // Waits 120 ms when the window already has focus and 480 ms otherwise, then re-validates
        // in checkNow, because the activity may have closed in between.
        val delay = if (activity.hasWindowFocus()) 120L else 480L
        activity.window?.decorView?.postDelayed({
            checkNow(activity, force)
        }, delay)
    }

    private fun checkNow(activity: Activity, force: Boolean) {
        if (!activityCanShow(activity)) return
        if (currentDialog?.isShowing == true) return

        val prefs = activity.getSharedPreferences(PREFS, 0)
        val now = System.currentTimeMillis()
        if (!force) {
            val last = prefs.getLong(KEY_LAST_CHECK, 0L)
            if (now - last < MIN_CHECK_MS) return
        }

        // Prefers the MAC stored in UserDB, falls back to DeviceIdentity when it is blank or
        // UserDB throws, and ends as empty if both fail, which stops the check.
        val mac = try {
            UserDB.getInstance(activity.applicationContext).get()?.get("mac")?.trim().orEmpty()
                .ifBlank { DeviceIdentity.normalizedMac(activity) }
        } catch (_: Exception) {
            try {
                DeviceIdentity.normalizedMac(activity)
            } catch (_: Exception) {
                ""
            }
        }
        if (mac.isBlank()) return

        // The inFlight test and set happen under one lock so two concurrent calls cannot both
        // start a request. The check time is saved before the request, so a failed call still
        // counts toward the throttle.
        synchronized(this) {
            if (inFlight || currentDialog?.isShowing == true) return
            inFlight = true
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        }

        io.execute {
            val response = try {
                runCatching { VxEndpointRuntime.init(activity.applicationContext) }

                val body = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", "tv")
                    .build()

                val request = Request.Builder()
                    .url(VxEndpointRuntime.Api.VENCIMENTO_CONFIG)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .post(body)
                    .build()

                http.newCall(request).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // Only a successful, non-blank body becomes JSON; a malformed body throws
                    // inside the try and is turned into null like any network error.
                    if (resp.isSuccessful && raw.isNotBlank()) JSONObject(raw) else null
                }
            } catch (_: Exception) {
                null
            } finally {
                // Cleared in finally so that every exit path, including a thrown exception, allows
                // the next check to run.
                inFlight = false
            }

            val payload = response ?: return@execute
            main.post {
                // The activity may have finished while the request was running, so it is checked
                // again on the main thread.
                if (!activityCanShow(activity)) return@post
                val status = payload.optString("status").trim()
                // Any status other than "ok" or "expired" (case-insensitive) drops the reply
                // without syncing data or showing anything.
                if (!status.equals("ok", true) && !status.equals("expired", true)) return@post
                val serverVencimento = payload.optString("vencimento", "")
                syncPanelExpiration(activity, serverVencimento.ifBlank { payload.optString("vencimento_text", "") })
                runCatching {
                    PanelBrandingManager.updateRemoteBranding(
                        activity,
                        payload.optInt("revendedor_id", 0),
                        payload.optString("logo_url", ""),
                        payload.optLong("logo_version", 0L)
                    )
                }
                // The account counts as expired if any one of these holds: the expired flag,
                // status or block_reason equal to "expired", or the date text judged past by
                // MacPanelSync.
                val isExpired = payload.optBoolean("expired", false) || payload.optString("status").equals("expired", true) || payload.optString("block_reason").equals("expired", true) || MacPanelSync.isExpirationExpired(
                    serverVencimento.ifBlank { payload.optString("vencimento_text", "") }
                )
                // A reply that is not expired shows the dialog only when both ativo and show_modal
                // are true; an expired reply always reaches showDialog.
                if (!isExpired) {
                    val ativo = payload.optBoolean("ativo", false)
                    val showModal = payload.optBoolean("show_modal", false)
                    if (ativo && showModal) showDialog(activity, payload)
                    return@post
                }
                showDialog(activity, payload)
            }
        }
    }

    private fun showDialog(activity: Activity, payload: JSONObject) {
        if (!activityCanShow(activity)) return
        if (currentDialog?.isShowing == true) return

        val signature = buildSignature(payload)
        val day = currentDayKey()
        val prefs = activity.getSharedPreferences(PREFS, 0)
        // Suppresses the dialog when the user already closed a notice with the same signature
        // today; a new day or any change in the signed fields shows it again.
        if (prefs.getInt(KEY_CLOSED_DAY, -1) == day && prefs.getString(KEY_CLOSED_SIGNATURE, "") == signature) {
            return
        }

        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.modal_vencimento)
        AppAccentManager.applyToView(dialog.window?.decorView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // Repeats the same four-way expired test as checkNow, so the title and message match the
        // decision that led here.
        val isExpired = payload.optBoolean("expired", false) || payload.optString("status").equals("expired", true) || payload.optString("block_reason").equals("expired", true) || MacPanelSync.isExpirationExpired(
            payload.optString("vencimento", "").ifBlank { payload.optString("vencimento_text", "") }
        )
        val title = if (isExpired) {
            localized(activity, "Plano vencido", "Plan expired", "Plan vencido")
        } else {
            payload.optString("titulo", "").trim().ifBlank { "Seu acesso vence em breve" }
        }

        dialog.findViewById<TextView?>(R.id.txtModalTitle)?.text = title
        dialog.findViewById<TextView?>(R.id.txtModalMsg)?.text = buildMessage(payload, isExpired)

        val img = dialog.findViewById<ImageView?>(R.id.imgModalQr)
        val showQr = payload.optBoolean("mostrar_qrcode", false)
        val qrUrl = payload.optString("qrcode_image_url", "").trim().ifBlank { payload.optString("qrcode_url", "").trim() }
        // The QR image is shown only when the flag is set, a URL is present (qrcode_image_url
        // first, then qrcode_url) and the view exists; otherwise it is hidden.
        if (showQr && qrUrl.isNotBlank() && img != null) {
            img.visibility = View.VISIBLE
            try {
                Glide.with(activity)
                    .load(qrUrl)
                    .into(img)
            } catch (_: Exception) {
            }
        } else {
            img?.visibility = View.GONE
        }

        val btn = dialog.findViewById<Button?>(R.id.btnModalClose)
        btn?.text = localized(activity, "Fechar", "Close", "Cerrar")
        // Closing through the button records the day and signature before dismissing, so the same
        // notice stays hidden for the rest of the day.
        btn?.setOnClickListener {
            markClosed(activity, day, signature)
            try {
                dialog.dismiss()
            } catch (_: Exception) {
            }
        }
        // Back press or an outside touch counts as closing as well.
        dialog.setOnCancelListener {
            markClosed(activity, day, signature)
        }
        dialog.setOnDismissListener {
            // Clears shared state only if this dialog is still the current one, so dismissing an
            // older dialog cannot erase a newer one.
            if (currentDialog === dialog) {
                currentDialog = null
                currentOwner.clear()
            }
        }

        // Set before show() so checkNow and showDialog see a dialog in progress and skip a
        // duplicate.
        currentDialog = dialog
        currentOwner = WeakReference(activity)

        try {
            dialog.show()
            // Window styling is applied again after show(), together with zero dim and a
            // wrap-content size, and the close button takes focus for remote-control navigation.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.window?.setDimAmount(0f)
            dialog.window?.setLayout(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            btn?.requestFocus()
        } catch (_: Exception) {
            // If show() throws, the shared state is reset so later checks are not blocked by a
            // dialog that never appeared.
            if (currentDialog === dialog) currentDialog = null
            currentOwner.clear()
        }
    }

    @JvmStatic
    fun dismissFor(activity: Activity) {
        // Acts only when the given activity owns the current dialog, so one screen cannot close
        // another screen's notice.
        if (currentOwner.get() !== activity) return
        try {
            currentDialog?.dismiss()
        } catch (_: Exception) {
        }
        currentDialog = null
        currentOwner.clear()
    }

    private fun buildMessage(payload: JSONObject, isExpired: Boolean): String {
        val base = payload.optString("mensagem", "").trim().ifBlank {
            if (isExpired) "Renove seu acesso para continuar assistindo." else "Renove para continuar assistindo."
        }
        val vencText = payload.optString("vencimento_text", "").trim()
        val days = payload.optInt("dias_restantes", -1)

        // The first matching branch wins. For example, days 3 with text X and not expired gives
        // "Vence em 3 dias (X).", while an unknown day count of -1 with text X gives "Vencimento:
        // X".
        val suffix = when {
            isExpired && vencText.isNotBlank() -> "Vencimento: $vencText"
            isExpired -> "A conta está vencida."
            days == 0 && vencText.isNotBlank() -> "Vence hoje ($vencText)."
            days == 0 -> "Vence hoje."
            days == 1 && vencText.isNotBlank() -> "Vence amanhã ($vencText)."
            days == 1 -> "Vence amanhã."
            days > 1 && vencText.isNotBlank() -> "Vence em $days dias ($vencText)."
            days > 1 -> "Vence em $days dias."
            vencText.isNotBlank() -> "Vencimento: $vencText"
            else -> ""
        }

        // The suffix goes after a blank line; with no suffix, only the base message is returned.
        return if (suffix.isBlank()) base else "$base\n\n$suffix"
    }

    /**
     * Joins the fields that define a notice with "|"; any change in them yields a new signature
     * and lifts the per-day suppression.
     */
    private fun buildSignature(payload: JSONObject): String {
        return listOf(
            payload.optLong("config_updated_at", 0L).toString(),
            payload.optLong("vencimento", 0L).toString(),
            payload.optString("vencimento_text", ""),
            payload.optString("titulo", ""),
            payload.optString("mensagem", ""),
            payload.optInt("dias_antes", -1).toString()
        ).joinToString("|")
    }

    private fun markClosed(activity: Activity, day: Int, signature: String) {
        activity.getSharedPreferences(PREFS, 0)
            .edit()
            .putInt(KEY_CLOSED_DAY, day)
            .putString(KEY_CLOSED_SIGNATURE, signature)
            .apply()
    }

    /**
     * Pushes the server's expiration to the auth session and rewrites the stored user record with
     * it, keeping every other field. With no stored record nothing is saved, and failures in
     * either step are ignored.
     */
    private fun syncPanelExpiration(activity: Activity, vencimento: String) {
        val cleanVencimento = vencimento.trim()
        if (cleanVencimento.isBlank()) return
        try {
            AuthSessionManager.updateExpiration(activity, cleanVencimento)
        } catch (_: Exception) {
        }
        try {
            val tempDb = com.vellenix.plus.UserDB.getInstance(activity.applicationContext)
            val current = tempDb.get() ?: return
            val mac = current["mac"].orEmpty()
            val dns = current["dns"].orEmpty()
            val username = current["username"].orEmpty()
            val password = current["password"].orEmpty()
            val nome = current["nome_cliente"].orEmpty()
            val whatsapp = current["whatsapp"].orEmpty()
            tempDb.salvar(mac, dns, username, password, cleanVencimento, nome, whatsapp)
        } catch (_: Exception) {
        }
    }

    private fun currentDayKey(): Int {
        val cal = Calendar.getInstance()
        // Since DAY_OF_YEAR stays below 1000, year*1000 plus the day gives a distinct key per day;
        // for example, day 45 becomes year*1000+45.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
    }

    private fun activityCanShow(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        return try {
            // Only a decor view that is currently shown counts; a missing window gives false.
            activity.window?.decorView?.isShown == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * English and Spanish codes pick their string, and any other code falls back to Portuguese.
     */
    private fun localized(activity: Activity, pt: String, en: String, es: String): String =
        when (AppLanguageManager.currentCode(activity)) {
            "en" -> en
            "es" -> es
            else -> pt
        }

    private fun dp(activity: Activity, value: Int): Int {
        val density = activity.resources.displayMetrics.density
        return (value * density).toInt().coerceAtLeast(value)
    }
}
