/*
 * Records and later checks a short-lived local license state in private shared preferences.
 * markValidated stores the normalized host, a SHA-256 of the trimmed purchase key, the package
 * name, a SHA-256 of the first signing certificate, a timestamp, and a hash over all of them plus
 * a fixed suffix. isRuntimeStateValid and buildRuntimeProof both reread that state and recompute
 * the hash. They succeed only if markValidated ran within the last twelve hours, in the same
 * package, signed with the same certificate. clear wipes the state, and markValidated calls it
 * when the host or key is blank.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.JvmStatic

object LicenseGate {
    private const val PREF = "license_runtime_gate"
    private const val KEY_HOST = "host"
    private const val KEY_LICENSE_HASH = "license_hash"
    private const val KEY_PACKAGE = "pkg"
    private const val KEY_SIGNING = "signing"
    private const val KEY_SIG = "sig"
    private const val KEY_TS = "ts"

    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private const val TTL_MS = 12L * 60L * 60L * 1000L

    @JvmStatic
    fun markValidated(context: Context, host: String?, purchaseKey: String) {
        val normalizedHost = normalizeHost(host)
        val cleanKey = purchaseKey.trim()
        // A blank host or key wipes any earlier state instead of storing a partial record, so
        // later checks fail.
        if (normalizedHost.isBlank() || cleanKey.isBlank()) {
            clear(context)
            return
        }

        val packageName = context.packageName
        val signing = currentSigningSha256(context)
        // Only a hex SHA-256 of the trimmed key is persisted, not the key itself.
        val licenseHash = sha256(cleanKey)
        val ts = System.currentTimeMillis()
        // isValidFor later calls sign again with the same field order and stored timestamp, and
        // any difference makes the stored sig stop matching.
        val sig = sign(normalizedHost, licenseHash, packageName, signing, ts)

        context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOST, normalizedHost)
            .putString(KEY_LICENSE_HASH, licenseHash)
            .putString(KEY_PACKAGE, packageName)
            .putString(KEY_SIGNING, signing)
            .putString(KEY_SIG, sig)
            .putLong(KEY_TS, ts)
            .apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }

    @JvmStatic
    fun isRuntimeStateValid(context: Context, host: String? = null): Boolean {
        val state = readState(context) ?: return false
        return state.isValidFor(context, normalizeHost(host))
    }

    @JvmStatic
    fun buildRuntimeProof(context: Context): String {
        // A prova usa sempre o host gravado em markValidated.
        val state = readState(context) ?: return ""
        // The proof is just the recomputed signature, returned only while the stored state still
        // passes every check; otherwise it is empty.
        if (!state.isValidFor(context, state.host)) return ""
        val sig = sign(state.host, state.licenseHash, state.pkg, state.signing, state.ts)
        return sig
    }

    private fun readState(context: Context): State? {
        val prefs = context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE)
        val state = State(
            host = prefs.getString(KEY_HOST, "").orEmpty(),
            licenseHash = prefs.getString(KEY_LICENSE_HASH, "").orEmpty(),
            pkg = prefs.getString(KEY_PACKAGE, "").orEmpty(),
            signing = prefs.getString(KEY_SIGNING, "").orEmpty(),
            sig = prefs.getString(KEY_SIG, "").orEmpty(),
            ts = prefs.getLong(KEY_TS, 0L)
        )
        // A missing host counts as no state; other blank fields are rejected later by isValidFor.
        return state.takeIf { it.host.isNotBlank() }
    }

    private data class State(
        val host: String,
        val licenseHash: String,
        val pkg: String,
        val signing: String,
        val sig: String,
        val ts: Long
    ) {
        fun isValidFor(context: Context, requestedHost: String?): Boolean {
            if (host.isBlank() || licenseHash.isBlank() || pkg.isBlank() || signing.isBlank() || sig.isBlank() || ts <= 0L) return false
            // State stays valid while now − ts is at most 43,200,000, so a state written at ts =
            // 1,000 fails from now = 43,201,001.
            if (System.currentTimeMillis() - ts > TTL_MS) return false
            if (pkg != context.packageName) return false
            val currentSigning = currentSigningSha256(context)
            // The comparison ignores case; an empty fingerprint from a failed lookup always fails
            // here.
            if (currentSigning.isBlank() || !currentSigning.equals(signing, ignoreCase = true)) return false
            val normalizedRequestedHost = normalizeHost(requestedHost)
            // A blank requested host skips this check, so isRuntimeStateValid(context) with no
            // host accepts whatever host was stored.
            if (normalizedRequestedHost.isNotBlank() && normalizedRequestedHost != host) return false
            return sign(host, licenseHash, pkg, signing, ts) == sig
        }
    }

    private fun normalizeHost(value: String?): String {
        var host = value?.trim().orEmpty().trimEnd('/').lowercase(Locale.US)
        if (host.isBlank()) return ""
        host = try {
            val withScheme = if (host.contains("://")) host else "https://$host"
            URI(withScheme).host?.trim()?.lowercase(Locale.US).orEmpty().removePrefix("www.")
        } catch (_: Exception) {
            host.removePrefix("www.").substringBefore('/').substringBefore(':')
        }
        return host
    }

    private fun sign(host: String, licenseHash: String, pkg: String, signing: String, ts: Long): String {
        // The fields are joined with | and the fixed suffix from secret() is appended before
        // hashing.
        val raw = listOf(host, licenseHash, pkg, signing, ts.toString()).joinToString("|") + secret()
        return sha256(raw)
    }

    private fun secret(): String {
        val p1 = "VGhFRnVsbA=="
        val p2 = "X0xpY2Vuc2VHYXRl"
        val p3 = "XzIwMjY="
        return String(Base64.decode(p1 + p2 + p3, Base64.DEFAULT), Charsets.UTF_8)
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun currentSigningSha256(context: Context): String {
        return try {
            val packageManager = context.packageManager
            // From API 28 signingInfo is read, and earlier versions use the deprecated signatures
            // field; in both cases only the first signer is hashed.
            val signatureBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val signature = info.signatures?.firstOrNull()
                signature?.toByteArray()
            }
            // A missing signer or any lookup exception yields an empty string, which isValidFor
            // treats as a mismatch.
            if (signatureBytes == null) "" else sha256Bytes(signatureBytes)
        } catch (_: Exception) {
            ""
        }
    }

    private fun sha256Bytes(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
