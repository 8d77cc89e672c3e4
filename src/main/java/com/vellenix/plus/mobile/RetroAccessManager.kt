/*
 * Decides whether the Retro Games area is open, using a flag and a block message stored in
 * SharedPreferences and refreshed from the panel's emuladores_config route. Each key carries the
 * reseller id read from the panel_branding prefs, and owner 0 also uses keys without a suffix.
 * isEnabled and message read only local state. refresh fetches in the background, skips the fetch
 * within a two-minute window, allows one fetch at a time and reports the flag on the main thread.
 * A failed fetch leaves the stored values as they were.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import org.json.JSONObject

/**
 * Controle online da área Jogos Retro no app móvel.
 */
object RetroAccessManager {
    private const val PREFS = "retro_panel_access"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MESSAGE = "message"
    private const val KEY_LAST_SYNC = "last_sync"
    private const val DEFAULT_MESSAGE = "Área Jogos Retro bloqueada pelo painel."
    /**
     * 120000 ms between panel checks for one owner.
     */
    private const val TTL_MS = 2 * 60 * 1000L

    /**
     * A single worker thread runs the fetches in order, and loading stops a second refresh from
     * queueing another fetch while one is in flight.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val loading = AtomicBoolean(false)
    private val http by lazy {
        AppHttp.newBuilder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * A negative id or a failed read gives 0.
     */
    private fun currentOwner(context: Context): Int = runCatching {
        context.applicationContext
            .getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
            .getInt("revendedor_id", 0)
            .coerceAtLeast(0)
    }.getOrDefault(0)

    /**
     * key("enabled", 42) gives "enabled_owner_42"; a negative id maps to the owner_0 keys.
     */
    private fun key(base: String, ownerId: Int): String = "${base}_owner_${ownerId.coerceAtLeast(0)}"

    fun isEnabled(context: Context): Boolean {
        val app = context.applicationContext
        val owner = currentOwner(app)
        val prefs = app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when {
            // The owner-suffixed key wins, and owner 0 falls back to the bare key. Any other owner
            // with nothing stored counts as enabled until the panel says otherwise.
            prefs.contains(key(KEY_ENABLED, owner)) -> prefs.getBoolean(key(KEY_ENABLED, owner), true)
            owner == 0 -> prefs.getBoolean(KEY_ENABLED, true)
            else -> true
        }
    }

    fun message(context: Context): String {
        val app = context.applicationContext
        val owner = currentOwner(app)
        val prefs = app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return (when {
            // The lookup order matches isEnabled; a null or blank stored text becomes
            // DEFAULT_MESSAGE.
            prefs.contains(key(KEY_MESSAGE, owner)) -> prefs.getString(key(KEY_MESSAGE, owner), DEFAULT_MESSAGE)
            owner == 0 -> prefs.getString(KEY_MESSAGE, DEFAULT_MESSAGE)
            else -> DEFAULT_MESSAGE
        }).orEmpty().ifBlank { DEFAULT_MESSAGE }
    }

    /**
     * Consulta a configuração do emulador no painel.
     * Se não houver internet, preserva o último valor salvo.
     */
    fun refresh(context: Context, force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val prefs = app.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val owner = currentOwner(app)
        val last = prefs.getLong(key(KEY_LAST_SYNC, owner), 0L)
        val elapsed = System.currentTimeMillis() - last
        // A sync 30 s ago gives elapsed 30000, which is inside the window, so the fetch is
        // skipped. A sync 3 min ago gives 180000, so it fetches. A negative elapsed, from a clock
        // set back, also forces a fetch.
        if (!force && elapsed in 0 until TTL_MS) {
            callback?.let { main.post { it(isEnabled(app)) } }
            return
        }
        // If another fetch is running, this call answers at once with the stored flag instead of
        // waiting for that fetch.
        if (!loading.compareAndSet(false, true)) {
            callback?.let { main.post { it(isEnabled(app)) } }
            return
        }

        io.execute {
            // Starting from the stored value means a failed fetch reports what was already saved.
            var enabled = isEnabled(app)
            try {
                BaseUrl.init(app)
                val request = Request.Builder()
                    .url(
                        BaseUrl.appRoute(
                            "emuladores_config",
                            mapOf(
                                "device_type" to DeviceFormFactor.type(app),
                                "mac" to DeviceIdentity.normalizedMac(app),
                            ),
                        )
                    )
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A non-2xx status or an empty body changes nothing; a body that is not JSON
                    // throws in JSONObject and lands in the catch.
                    if (response.isSuccessful && body.isNotBlank()) {
                        val root = JSONObject(body)
                        // The settings may sit under "data" or at the top level.
                        val data = root.optJSONObject("data") ?: root

                        // blocked=true ou enabled diferente de 1 desativa a área.
                        enabled = !(
                            data.optBoolean("blocked", false) ||
                                data.optInt("enabled", 1) != 1
                            )
                        // Values go under the owner the panel names, or under the current owner if
                        // it names none. A different owner leaves the current owner's keys
                        // untouched.
                        val targetOwner = data.optInt("owner_id", data.optInt("revendedor_id", owner)).coerceAtLeast(0)
                        val nextMessage = data.optString("message", "").trim().ifBlank { DEFAULT_MESSAGE }
                        prefs.edit()
                            .putBoolean(key(KEY_ENABLED, targetOwner), enabled)
                            .putString(key(KEY_MESSAGE, targetOwner), nextMessage)
                            .putLong(key(KEY_LAST_SYNC, targetOwner), System.currentTimeMillis())
                            .apply {
                                // Owner 0 also writes the bare keys that isEnabled and message
                                // read as a fallback.
                                if (targetOwner == 0) {
                                    putBoolean(KEY_ENABLED, enabled)
                                    putString(KEY_MESSAGE, nextMessage)
                                    putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                                }
                            }
                            .apply()
                    }
                }
            } catch (e: Throwable) {
                // Mantém o último valor salvo.
            }
            // loading is cleared after both success and failure, before the callback is posted.
            loading.set(false)
            // The callback gets the flag from this response even when it was stored under another
            // owner.
            callback?.let { result -> main.post { result(enabled) } }
        }
    }
}
