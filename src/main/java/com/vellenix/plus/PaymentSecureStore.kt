/*
 * Keeps payment settings: the active gateway, the two gateway tokens, and the renewal API URL and
 * token. The gateway choice and URL are plain preferences. Tokens are encrypted with an AES-GCM
 * key held in AndroidKeyStore, which is created on first use. Readers get an empty string when a
 * secret is absent or cannot be decrypted.
 */
package com.vellenix.plus

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PaymentSecureStore {
    private const val PREF = "payment_secure_v1"
    private const val KEY_GATEWAY = "active_gateway"
    private const val KEY_MP = "token_mp"
    private const val KEY_PUSHIN = "token_pushin"
    private const val KEY_RENEW_URL = "renew_api_url"
    private const val KEY_RENEW_TOKEN = "renew_api_token"
    private const val DEFAULT_RENEW_URL = "https://panel.example/api/renovar_user.php"
    private const val KEY_ALIAS = "thefull_payment_secrets_v1"
    const val GATEWAY_MP = "mercadopago"

    const val GATEWAY_PUSHIN = "pushinpay"

    /**
     * Any stored value other than the Mercado Pago id, including none, resolves to PushinPay.
     */
    fun activeGateway(context: Context): String = when (prefs(context).getString(KEY_GATEWAY, GATEWAY_PUSHIN)) {
        GATEWAY_MP -> GATEWAY_MP
        else -> GATEWAY_PUSHIN
    }

    fun setActiveGateway(context: Context, gateway: String) {
        prefs(context).edit().putString(KEY_GATEWAY, if (gateway == GATEWAY_MP) GATEWAY_MP else GATEWAY_PUSHIN).apply()
    }

    fun mercadoPagoToken(context: Context): String = getSecret(context, KEY_MP)
    fun pushinToken(context: Context): String = getSecret(context, KEY_PUSHIN)
    fun renewalApiToken(context: Context): String = getSecret(context, KEY_RENEW_TOKEN)
    /**
     * The default applies only until something is saved. Saving a blank URL stores "", which then
     * makes renewal report the URL as unset.
     */
    fun renewalApiUrl(context: Context): String = prefs(context).getString(KEY_RENEW_URL, DEFAULT_RENEW_URL).orEmpty().trim()

    fun saveMercadoPagoToken(context: Context, value: String) = putSecret(context, KEY_MP, value)
    fun savePushinToken(context: Context, value: String) = putSecret(context, KEY_PUSHIN, value)
    fun saveRenewalApiToken(context: Context, value: String) = putSecret(context, KEY_RENEW_TOKEN, value)
    fun saveRenewalApiUrl(context: Context, value: String) = prefs(context).edit().putString(KEY_RENEW_URL, value.trim()).apply()

    /**
     * The default argument is re-read on each call, so the currently active gateway is checked.
     */
    fun tokenConfigured(context: Context, gateway: String = activeGateway(context)): Boolean =
        if (gateway == GATEWAY_MP) mercadoPagoToken(context).isNotBlank() else pushinToken(context).isNotBlank()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // Stored as "base64(iv):base64(ciphertext)" under an AndroidKeyStore AES-GCM key.
    private fun putSecret(context: Context, key: String, value: String) {
        val clean = value.trim()
        // A blank value deletes the secret instead of encrypting an empty string.
        if (clean.isBlank()) {
            prefs(context).edit().remove(key).apply()
            return
        }
        runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(clean.toByteArray(Charsets.UTF_8))
            // The cipher generates a fresh IV on each encryption, so it is stored alongside the
            // ciphertext.
            val payload = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(encrypted, Base64.NO_WRAP)
            prefs(context).edit().putString(key, payload).apply()
        }.onFailure {
            // When encryption fails, the key is removed rather than left holding an older secret.
            prefs(context).edit().remove(key).apply()
        }
    }

    private fun getSecret(context: Context, key: String): String {
        val payload = prefs(context).getString(key, "").orEmpty()
        // Anything without the iv:ciphertext separator is treated as unset.
        if (payload.isBlank() || !payload.contains(':')) return ""
        return runCatching {
            // Base64 never contains ':', so a split limited to two parts cleanly separates the IV
            // from the ciphertext.
            val parts = payload.split(':', limit = 2)
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag check fails on altered data or a replaced key, and that failure is
            // returned as "".
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }.getOrDefault("")
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }
}
