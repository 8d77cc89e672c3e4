/*
 * Updates the session expiration right after a confirmed payment and then reconciles it with the
 * panel. applyImmediate takes the payment's explicit date when there is one; otherwise it adds the
 * paid days to the later of now and the current expiry. It writes the result to the session and
 * returns a Token. refreshAuthoritativeAsync uses that Token to accept a panel value only when
 * that value moves past the earlier expiry, and it reports the final text on the main thread.
 * parse and format both use the São Paulo time zone.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * Atualiza a validade imediatamente após a confirmação e também executa uma
 * reconciliação leve com o painel.
 */
object PaymentExpirationSync {
    /**
     * previousMillis is the expiry before payment, or 0 when unknown, and serves as the baseline
     * for accepting panel values. optimisticText is the text already shown to the user.
     */
    data class Token(
        val previousMillis: Long,
        val optimisticText: String,
        val appliedMillis: Long
    )

    private const val DAY_MS = 24L * 60L * 60L * 1000L

    fun applyImmediate(context: Context, payment: PanelPaymentClient.PixPayment): Token {
        val app = context.applicationContext
        // The saved credentials come first. UserDB's "vencimento" is used when they fail or are
        // blank.
        val currentText = runCatching { AuthSessionManager.getSavedCredentials(app).vencimento }
            .getOrDefault("")
            .ifBlank {
                runCatching { UserDB.getInstance(app).get()?.get("vencimento") }
                    .getOrNull().orEmpty()
            }
        val previous = parse(currentText)
        val explicitText = payment.renewedUntil.trim().ifBlank {
            // renewedUntilTs is in seconds, hence the multiplication by 1000.
            if (payment.renewedUntilTs > 0L) format(payment.renewedUntilTs * 1000L) else ""
        }
        val explicitMillis = parse(explicitText)
        val now = System.currentTimeMillis()
        val appliedMillis = if (explicitMillis > 0L) {
            explicitMillis
        } else if (payment.days > 0) {
            // If the previous expiry is 5 days ahead and days is 30, the new expiry is 35 days
            // ahead. If the previous expiry has already passed, the 30 days count from now.
            maxOf(now, previous) + payment.days.coerceAtLeast(1) * DAY_MS
        } else {
            previous
        }
        // Explicit text that fails to parse is replaced by the formatted applied time. Otherwise
        // the panel's own text is kept as given.
        val optimisticText = if (explicitText.isBlank() || explicitMillis <= 0L) {
            if (appliedMillis > 0L) format(appliedMillis) else ""
        } else {
            explicitText
        }
        if (optimisticText.isNotBlank()) {
            runCatching { AuthSessionManager.updateExpiration(app, optimisticText) }
        }
        return Token(previous, optimisticText, appliedMillis)
    }

    fun refreshAuthoritativeAsync(context: Context, token: Token, onComplete: ((String) -> Unit)? = null) {
        val app = context.applicationContext
        thread(isDaemon = true, name = "payment-expiry-sync") {
            var finalText = token.optimisticText
            val mac = runCatching { PanelPaymentClient.resolveMac(app) }.getOrDefault("")
            if (mac.isNotBlank()) {
                // Até sete consultas ao painel, com 800 ms entre elas.
                for (attempt in 0 until 7) {
                    val incomingText = runCatching {
                        val sync = MacPanelSync.lookupSync(app, mac)
                            ?.takeIf { it.status == "ok" }
                        sync?.vencimento.orEmpty().trim()
                    }.getOrDefault("")
                    val incoming = parse(incomingText)
                    // When there is no previous expiry, any date later than one day ago is
                    // accepted.
                    val accepted = incoming > 0L && if (token.previousMillis > 0L) {
                        // Exige ao menos um minuto além da validade anterior.
                        incoming > token.previousMillis + 60_000L
                    } else {
                        incoming > System.currentTimeMillis() - DAY_MS
                    }
                    if (accepted) {
                        finalText = incomingText
                        runCatching { AuthSessionManager.updateExpiration(app, incomingText) }
                        break
                    }
                    // There is no sleep after the last attempt, so the waiting adds up to at most
                    // 6 × 800 ms. An interrupt exits without calling onComplete.
                    if (attempt < 6) {
                        try {
                            Thread.sleep(800L)
                        } catch (_: InterruptedException) {
                            return@thread
                        }
                    }
                }
            }
            val mainHandler = Handler(Looper.getMainLooper())
            // This also runs when the MAC is blank or no panel value was accepted, and in those
            // cases it passes the optimistic text.
            mainHandler.post { onComplete?.invoke(finalText) }
        }
    }

    fun parse(rawValue: String): Long {
        val text = rawValue.trim()
        if (text.isBlank()) return 0L
        text.toLongOrNull()?.let {
            // Numbers below the threshold are treated as seconds, so 86400 becomes 86 400 000 ms.
            // Larger numbers are taken as milliseconds.
            return if (it < 100_000_000_000L) it * 1000L else it
        }
        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy"
        )
        // SimpleDateFormat.parse accepts a leading match, so a date-only pattern would also accept
        // text that includes a time. Listing the time-bearing patterns first keeps the time, and
        // the first positive result wins.
        patterns.forEach { pattern ->
            try {
                val format = SimpleDateFormat(pattern, Locale.US)
                format.isLenient = false
                format.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                val value = format.parse(text)?.time ?: 0L
                if (value > 0L) return value
            } catch (_: Exception) {}
        }
        return 0L
    }

    /**
     * The output matches the first parse pattern and uses the same zone, so formatted values parse
     * back to the same milliseconds.
     */
    private fun format(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date(ms))
}
