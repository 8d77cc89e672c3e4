/*
 * Checks the status of up to 12 pending local payments on a background daemon thread and stores
 * each result in the local store. Whenever a check reports "paid", it passes the stored record on
 * to the renewal applier. A volatile flag makes later calls return early while the worker is
 * running, and the finally block resets it.
 */
package com.vellenix.plus

import android.content.Context
import kotlin.concurrent.thread

object PaymentAutoVerifier {
    private const val PREF = "payment_auto_check_v1"
    @Volatile private var running = false

    fun checkAsync(context: Context) {
        if (running) return
        val appContext = context.applicationContext
        val payments = runCatching {
            PaymentLocalStore.get(appContext).pending(limit = 12)
        }.getOrDefault(emptyList())
        if (payments.isEmpty()) return
        // The flag is set only after confirming there is work, so an empty or failing lookup never
        // leaves it stuck on.
        running = true
        thread(isDaemon = true, name = "payment-auto-verify") {
            try {
                val prefs = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                payments.forEach { payment ->
                    val now = System.currentTimeMillis()
                    val key = "last_${payment.gateway}_${payment.providerId}"
                    val minInterval = if (payment.gateway == "pushinpay") 60_000L else 20_000L
                    // The throttling is per gateway and provider id. If the last check was 30 s
                    // ago, a pushinpay payment is skipped because its interval is 60 s, while any
                    // other gateway runs because its interval is 20 s.
                    if (now - prefs.getLong(key, 0L) < minInterval) return@forEach
                    if (!PaymentSecureStore.tokenConfigured(appContext, payment.gateway)) return@forEach
                    // The timestamp is saved before the network call, so a failed or non-ok call
                    // still counts toward the interval.
                    prefs.edit().putLong(key, now).apply()
                    val result = PaymentApiClient.status(appContext, payment)
                    if (!result.ok) return@forEach
                    val paid = result.status == "paid"
                    PaymentLocalStore.get(appContext).updateStatus(
                        providerId = payment.providerId,
                        status = result.status,
                        approvedAt = if (paid) System.currentTimeMillis() else 0L
                    )
                    if (paid) {
                        // The record is read again so the applier sees the status that was just
                        // updated. If the record is not found, a copy of the payment marked "paid"
                        // is used instead.
                        val current = PaymentLocalStore.get(appContext).get(payment.providerId)
                            ?: payment.copy(status = "paid")
                        PaymentRenewalApplier.applyVerified(appContext, current)
                    }
                    // An interrupt ends the whole loop, and the finally block still clears the
                    // flag.
                    try { Thread.sleep(350L) } catch (_: InterruptedException) { return@thread }
                }
            } finally {
                running = false
            }
        }
    }
}
