/*
 * Blocks the app when its owner attribution has been altered, using a bundled JSON asset and,
 * optionally, a signed server response. verifyLocal checks the asset's owner string for an exact
 * match, a SHA-256 digest and an ECDSA signature. Its result is cached in cachedLocalValid. A
 * failed remote check sets remoteViolation, which nothing here ever clears. install hooks activity
 * creation, enforce and isValid check on demand, and verifyPanelIdentityAsync runs the network
 * check on a background thread. Every failure path ends in launchIntegrityError, and
 * RetroIntegrityLockActivity is exempt so it never redirects to itself.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import okhttp3.Request
import org.json.JSONObject

object OwnerCredentialGuard {
    /**
     * launchIntegrityError stores the lock screen's title and body under these keys.
     */
    const val EXTRA_TITLE = "integrity_title"
    const val EXTRA_BODY = "integrity_body"

    private const val ASSET = "app.json"
    private const val OWNER_FIELD = "owner"
    /**
     * The remote check needs both data.version in the body and the version header to equal this.
     */
    private const val REMOTE_VERSION = 2
    private const val EXPECTED_OWNER_NAME = "Desenvolvido por EXEMPLO"
    private const val EXPECTED_SUPPORT_LABEL = "Suporte EXEMPLO"
    private const val EXPECTED_SUPPORT_URL = "https://support.example/exemplo"

    /**
     * A Base64 X.509 public key split into pieces. verifySignature joins them with no separator
     * before decoding.
     */
    private val REMOTE_PUBLIC_KEY_PARTS = arrayOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQc",
        "DQgAEBcv2pEIINdMZ1vX5WTiGYc00DM",
        "MGcqgE1mJHvkrRfKehh8JRZZzJNRgTL",
        "/oG7o8cezQHcgnkGEWiU+o00qyJsg=="
    )

    private val LOCAL_PUBLIC_KEY_PARTS = arrayOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQg",
        "AEKmMoBRC2TXchTCnl/2pWZ9JQyDGUu0Gr",
        "SWZrwoUNgGADq1PZDNhS8E4Fa5mjcZoX2K",
        "ARE1oWzkzy1y857tAWng=="
    )
    /**
     * A Base64 signature over the asset's trimmed owner string, checked against
     * LOCAL_PUBLIC_KEY_PARTS.
     */
    private val LOCAL_SIGNATURE_PARTS = arrayOf(
        "MEUCIQCpv+4/Jh3IrW7X8fd5FP5PEvV1eT",
        "DtSg5ji0NG1l6+DQIgJNWxDUjqzN5vHdae",
        "WO91l4y3iuh1gRT6K6Or3WPjiRM="
    )

    /**
     * Keeps repeated install calls from registering the lifecycle callbacks more than once.
     */
    private val lifecycleInstalled = AtomicBoolean(false)
    /**
     * Stops remote checks from overlapping. The finally block in the worker thread resets it.
     */
    private val remoteCheckRunning = AtomicBoolean(false)

    /**
     * Null means not yet computed. Nothing resets it once set, so later calls reuse the first
     * result.
     */
    @Volatile private var cachedLocalValid: Boolean? = null
    @Volatile private var remoteViolation = false

    /**
     * Builds the string by XOR-ing each int with 0x5A and converting it to a char.
     */
    private fun expectedOwnerJson(): String {
        val encoded = intArrayOf(
            24, 35, 122, 119, 122, 14, 18, 31, 28,
            15, 22, 22, 122, 119, 122, 50, 46, 46, 42,
            41, 96, 117, 117, 46, 116, 55, 63, 117,
            46, 50, 63, 60, 47, 54, 54, 55, 53, 62
        )
        return buildString(encoded.size) {
            encoded.forEach { append((it xor 0x5A).toChar()) }
        }
    }

    /**
     * Decoded the same way. verifyLocal rejects the result unless it is 64 characters, the length
     * of a hex SHA-256 digest.
     */
    private fun fallbackOwnerDigest(): String {
        val encoded = intArrayOf(
            109, 63, 99, 99, 105, 107, 105, 105, 105, 63, 62, 109, 60, 110, 104, 108,
            104, 62, 98, 98, 107, 62, 63, 104, 110, 59, 60, 63, 107, 104, 111, 62,
            110, 110, 105, 57, 104, 108, 107, 105, 104, 56, 60, 109, 56, 107, 109, 106,
            63, 56, 111, 109, 98, 109, 108, 111, 111, 107, 111, 104, 104, 111, 111, 111
        )
        return buildString(encoded.size) {
            encoded.forEach { append((it xor 0x5A).toChar()) }
        }
    }

    @JvmStatic
    fun install(app: Application): Boolean {
        // The check runs before the registration guard, so repeated calls still return the current
        // validity.
        val valid = isLocalValid(app)
        if (lifecycleInstalled.compareAndSet(false, true)) {
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {
                    // Without this skip, the lock screen would redirect to itself.
                    if (activity is RetroIntegrityLockActivity) return
                    if (remoteViolation || !isLocalValid(activity)) {
                        // Posting defers the redirect until the view's queue runs, after this
                        // creation callback has returned.
                        activity.window?.decorView?.post { launchIntegrityError(activity) }
                    }
                }
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            })
        }
        return valid
    }

    @JvmStatic
    fun enforce(activity: Activity): Boolean {
        if (activity is RetroIntegrityLockActivity) return true
        // The redirect happens immediately. The false return lets the caller stop its own setup.
        if (remoteViolation || !isLocalValid(activity)) {
            launchIntegrityError(activity)
            return false
        }
        return true
    }

    @JvmStatic
    fun showStartupNotice(activity: Activity) {
    }

    @JvmStatic
    fun isValid(context: Context): Boolean = !remoteViolation && isLocalValid(context)

    private fun isLocalValid(context: Context): Boolean {
        cachedLocalValid?.let { return it }
        // Any exception, such as a missing asset or bad JSON, counts as invalid and is cached as
        // false.
        val result = runCatching { verifyLocal(context.applicationContext) }.getOrDefault(false)
        cachedLocalValid = result
        return result
    }

    private fun verifyLocal(context: Context): Boolean {
        val assetData = context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(assetData)
        // Any panel-specific field in the asset means it was replaced.
        if (root.has("device_type") || root.has("panel_api") || root.has("owner_signature")) return false
        val owner = root.optString(OWNER_FIELD, "").trim()
        if (!constantTimeEquals(owner, expectedOwnerJson())) return false
        val fallbackDigest = fallbackOwnerDigest()
        // Example: a blank config digest skips the next check and falls back to this value. A
        // non-blank one must equal it, so expectedDigest is the same string either way.
        if (fallbackDigest.length != 64) return false
        val configDigest = AppConfig.ownerCredentialDigest()
        if (configDigest.isNotBlank() && !constantTimeEquals(configDigest, fallbackDigest)) return false
        val expectedDigest = if (configDigest.length == 64) configDigest else fallbackDigest
        // Formats each of the 32 bytes as two lowercase hex chars, giving 64 characters to
        // compare.
        val actualDigest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
        if (!constantTimeEquals(actualDigest, expectedDigest)) return false
        return verifySignature(owner, LOCAL_SIGNATURE_PARTS.joinToString(""), LOCAL_PUBLIC_KEY_PARTS)
    }

    private fun verifySignature(payload: String, signatureText: String, publicKeyParts: Array<String>): Boolean {
        // Blank input fails before any crypto runs. Decode, key or verify exceptions also return
        // false.
        if (payload.isBlank() || signatureText.isBlank()) return false
        return runCatching {
            val keyText = publicKeyParts.joinToString(separator = "")
            val keyBytes = Base64.decode(keyText, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
            val signatureBytes = Base64.decode(signatureText, Base64.DEFAULT)
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            verifier.update(payload.toByteArray(Charsets.UTF_8))
            verifier.verify(signatureBytes)
        }.getOrDefault(false)
    }

    @JvmStatic
    fun verifyPanelIdentityAsync(activity: Activity) {
        // Does nothing once a violation is known or while another check is in flight.
        if (remoteViolation || !remoteCheckRunning.compareAndSet(false, true)) return
        val appContext = activity.applicationContext
        Thread {
            try {
                // An init failure is ignored. A failing appRoute yields an empty URL, and then the
                // check is skipped.
                runCatching { VxEndpointRuntime.init(appContext) }
                val ownerUrl = runCatching { VxEndpointRuntime.appRoute("owner_identity") }.getOrDefault("")
                if (ownerUrl.isBlank()) return@Thread
                val client = AppHttp.newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .writeTimeout(6, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url(ownerUrl)
                    .get()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A 409 status marks a violation without looking at the body or signature.
                    if (response.code == 409) {
                        markRemoteViolation(activity)
                        return@Thread
                    }
                    // Other errors and empty bodies return without flagging, so server failures
                    // never lock the app.
                    if (!response.isSuccessful || body.isBlank()) return@Thread
                    val root = JSONObject(body)
                    val data = root.optJSONObject("data") ?: JSONObject()
                    val owner = data.optString("owner", "").trim()
                    val label = data.optString("support_label", "").trim()
                    val url = data.optString("support_url", "").trim()
                    val version = data.optInt("version", -1)
                    val signature = response.header("X-THEFULL-Owner-Proof").orEmpty().trim()
                    val headerVersion = response.header("X-THEFULL-Owner-Version")?.toIntOrNull() ?: -1
                    // The proof is checked over exactly this string, so changing the field order
                    // or separator breaks verification.
                    val payload = "THEFULL_OWNER_V2|$owner|$label|$url"
                    // Every condition must hold. Any single mismatch, including a missing header,
                    // marks a violation.
                    val ok = root.optString("status", "").equals("success", ignoreCase = true) &&
                        owner == EXPECTED_OWNER_NAME &&
                        label == EXPECTED_SUPPORT_LABEL &&
                        url == EXPECTED_SUPPORT_URL &&
                        version == REMOTE_VERSION &&
                        headerVersion == REMOTE_VERSION &&
                        verifySignature(payload, signature, REMOTE_PUBLIC_KEY_PARTS)
                    if (!ok) markRemoteViolation(activity)
                }
            } catch (_: Throwable) {
                // Sem internet não bloqueia.
            } finally {
                // Runs on every exit path, including the early returns, so a later call can start
                // a new check.
                remoteCheckRunning.set(false)
            }
        }.apply {
            name = "owner-check"
            // As a daemon, the thread does not keep the process alive.
            isDaemon = true
        }.start()
    }

    private fun markRemoteViolation(activity: Activity) {
        // The flag is set before the hop to the UI thread, so enforce and the lifecycle hook see
        // it at once.
        remoteViolation = true
        activity.runOnUiThread {
            // The activity may have closed while the request was running.
            if (!activity.isFinishing && !activity.isDestroyed) launchIntegrityError(activity)
        }
    }

    private fun launchIntegrityError(activity: Activity) {
        if (activity is RetroIntegrityLockActivity) return
        val intent = Intent(activity, RetroIntegrityLockActivity::class.java).apply {
            putExtra(EXTRA_TITLE, "ERRO DE INTEGRIDADE")
            putExtra(EXTRA_BODY, "A identificação oficial EXEMPLO foi alterada ou removida. Não remova o nome do desenvolvedor.")
            // If the lock activity is already in the task, the activities above it are cleared and
            // that instance is reused.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Each call is wrapped separately, so a failed start still lets the current activity
        // finish.
        runCatching { activity.startActivity(intent) }
        runCatching { activity.finish() }
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // When the lengths match, the loop visits every character, even after a difference.
        // Example: "ab" vs "ac" gives diff = 'b' xor 'c' = 98 xor 99 = 1, so the result is false.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
