/*
 * Builds the endpoints and credentials for the P2P Node backend from the node URL and shared key
 * in AppConfig. Each value is an empty string when the URL is blank or the key is shorter than 24
 * characters, so callers treat an empty string as not configured. Tokens are SHA-256 hex prefixes
 * of a purpose tag joined to the key. buildManifestUrl encrypts the stream source with AES-GCM
 * before placing it in the manifest URL.
 */
package com.vellenix.plus

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object P2PNodeGateway {
    private val random = SecureRandom()

    fun isConfigured(context: Context): Boolean {
        val node = AppConfig.p2pNodeUrl(context)
        val key = AppConfig.p2pNodeKey(context)
        return node.isNotBlank() && key.length >= 24
    }

    fun trackerUrl(context: Context): String {
        val node = AppConfig.p2pNodeUrl(context)
        val key = AppConfig.p2pNodeKey(context)
        if (node.isBlank() || key.length < 24) return ""
        // The token is the first 24 of the 64 hex characters of SHA-256 over "tracker:" plus the
        // key, so the key itself is not placed in the URL.
        val token = sha256Hex("tracker:$key").take(24)
        return "$node/tracker/$token"
    }

    fun healthProof(context: Context): String {
        val key = AppConfig.p2pNodeKey(context)
        if (key.length < 24) return ""
        return sha256Hex("health:$key").take(32)
    }

    fun signalerUrl(context: Context): String {
        val node = AppConfig.p2pNodeUrl(context)
        if (node.isBlank()) return ""
        // Only http and https bases map to ws and wss, with the rest of the URL kept as it is; any
        // other scheme yields an empty string.
        val wsBase = when {
            node.startsWith("https://", ignoreCase = true) ->
                "wss://" + node.substringAfter("://")
            node.startsWith("http://", ignoreCase = true) ->
                "ws://" + node.substringAfter("://")
            else -> return ""
        }
        return "$wsBase/signal"
    }

    fun deviceTag(context: Context): String {
        // A failing or blank MAC falls back to the package name, so a tag is always produced:
        // "tv-" plus 16 hex characters of its SHA-256.
        val base = runCatching { DeviceIdentity.normalizedMac(context) }.getOrDefault("")
            .ifBlank { context.packageName }
        return "tv-" + sha256Hex(base).take(16)
    }

    /**
     * Envolve uma URL HTTP(S) no backend Node. A origem é cifrada com a
     * chave P2P compartilhada e enviada no parâmetro src.
     */
    fun buildManifestUrl(context: Context, originalUrl: String, swarmId: String): String {
        if (!isConfigured(context)) return ""
        val source = originalUrl.trim()
        val scheme = runCatching { Uri.parse(source).scheme.orEmpty().lowercase() }.getOrDefault("")
        if (scheme != "http" && scheme != "https") return ""
        // For example, "Canal HD/1" becomes "canal_hd_1", while "__Sport!!" becomes "__sport_" and
        // then "sport" after the underscores are trimmed; the result is capped at 96 characters.
        val safeSwarmId = swarmId.lowercase().replace(Regex("[^a-z0-9_-]+"), "_").trim('_').take(96)
        if (safeSwarmId.isBlank()) return ""
        // Any failure while encrypting or building the URL gives an empty string, the same as the
        // not-configured result.
        return runCatching {
            val encrypted = encryptSource(source, AppConfig.p2pNodeKey(context))
            val node = AppConfig.p2pNodeUrl(context)
            "$node/live/$safeSwarmId/index.m3u8?src=${Uri.encode(encrypted)}"
        }.getOrDefault("")
    }

    private fun encryptSource(clearText: String, sharedKey: String): String {
        // The AES-256 key is the SHA-256 digest of the shared key. A new random 12-byte nonce on
        // each call makes the same source encrypt differently every time.
        val keyBytes = MessageDigest.getInstance("SHA-256")
            .digest(sharedKey.toByteArray(StandardCharsets.UTF_8))
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            GCMParameterSpec(128, nonce)
        )
        val encrypted = cipher.doFinal(clearText.toByteArray(StandardCharsets.UTF_8))
        // The output is the nonce followed by the ciphertext with its 16-byte GCM tag at the end,
        // encoded as URL-safe Base64 with no padding or line breaks.
        val packed = ByteArray(nonce.size + encrypted.size)
        System.arraycopy(nonce, 0, packed, 0, nonce.size)
        System.arraycopy(encrypted, 0, packed, nonce.size, encrypted.size)
        return Base64.encodeToString(packed, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64 characters
     * for a SHA-256 digest.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
