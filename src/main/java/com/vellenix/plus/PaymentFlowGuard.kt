/*
 * Keeps two deadlines in private preferences to decide when logout for an expired account must
 * wait. begin opens a 30-minute window and drops any earlier approval. markApproved replaces that
 * window with a 45-second grace period. finish clears both deadlines. isProtectingExpiredLogout is
 * true while either deadline is still in the future.
 */
package com.vellenix.plus

import android.content.Context

/**
 * Marca o fluxo de renovação por pagamento; enquanto ativo, ou pouco depois da
 * aprovação, o logout por validade expirada fica suspenso.
 */
object PaymentFlowGuard {
    private const val PREF = "renew_payment_flow_v2"
    private const val KEY_ACTIVE_UNTIL = "active_until"
    private const val KEY_APPROVED_UNTIL = "approved_until"
    private const val FLOW_WINDOW_MS = 30L * 60L * 1000L
    private const val APPROVED_GRACE_MS = 45L * 1000L

    fun begin(context: Context) {
        val now = System.currentTimeMillis()
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_ACTIVE_UNTIL, now + FLOW_WINDOW_MS)
            .remove(KEY_APPROVED_UNTIL)
            .apply()
    }

    fun markApproved(context: Context) {
        val now = System.currentTimeMillis()
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ACTIVE_UNTIL)
            .putLong(KEY_APPROVED_UNTIL, now + APPROVED_GRACE_MS)
            .apply()
    }

    fun finish(context: Context) {
        // Clearing removes both keys, so protection ends at once.
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun isProtectingExpiredLogout(context: Context): Boolean {
        val now = System.currentTimeMillis()
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key reads as 0, which is never in the future. For example, after begin at time
        // t, the method returns true until t plus 30 minutes.
        val active = prefs.getLong(KEY_ACTIVE_UNTIL, 0L) > now
        val approved = prefs.getLong(KEY_APPROVED_UNTIL, 0L) > now
        return active || approved
    }
}
