/*
 * Decides from a locally stored flag whether renewal is available and applies that to the UI and
 * to navigation. The flag is stored per owner id, which is read from the branding preferences, and
 * owner 0 also writes a plain, unsuffixed key. isEnabled checks these keys in order and treats
 * absence or any error as enabled. applyTvViews hides the renew buttons, openTv and openMobile
 * start a payment screen only when enabled, and finishIfDisabled closes a screen that is already
 * open.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.vellenix.plus.mobile.MobilePaymentActivity

/**
 * Controle local para esconder/bloquear o botão "Renovar".
 *
 * Quando o painel desativar a renovação, o app remove o botão da interface
 * e bloqueia a abertura da tela de pagamento.
 */
object RenewFeatureGate {
    private const val PREFS = "panel_feature_flags"
    private const val KEY_ENABLED = "renew_button_enabled"
    private const val BRANDING_PREFS = "panel_branding"
    private const val BRANDING_OWNER = "revendedor_id"

    /**
     * A negative or unreadable owner id becomes 0.
     */
    private fun currentOwner(context: Context): Int {
        return runCatching { context.applicationContext.getSharedPreferences(BRANDING_PREFS, Context.MODE_PRIVATE).getInt(BRANDING_OWNER, 0).coerceAtLeast(0) }.getOrDefault(0)
    }

    /**
     * For example, owner 7 gives renew_button_enabled_owner_7.
     */
    private fun ownerKey(ownerId: Int): String = KEY_ENABLED + "_owner_" + ownerId.coerceAtLeast(0)

    @JvmStatic
    @JvmOverloads
    fun setEnabled(context: Context, enabled: Boolean, ownerId: Int = currentOwner(context)) {
        val owner = ownerId.coerceAtLeast(0)
        val editor = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ownerKey(owner), enabled)
        // Owner 0 also writes the plain key, which isEnabled reads when owner 0 has no
        // owner-specific value.
        if (owner == 0) editor.putBoolean(KEY_ENABLED, enabled)
        editor.apply()
    }

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        return runCatching {
            val owner = currentOwner(context)
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An owner-specific value wins, owner 0 falls back to the plain key, and any other
            // owner with no stored value counts as enabled.
            when {
                sp.contains(ownerKey(owner)) -> sp.getBoolean(ownerKey(owner), true)
                owner == 0 -> sp.getBoolean(KEY_ENABLED, true)
                else -> true
            }
        }.getOrDefault(true)
    }

    @JvmStatic
    fun applyTvViews(activity: Activity) {
        val enabled = isEnabled(activity)
        // A hidden button is also made non-focusable and non-clickable, so it takes no space and
        // cannot take focus or clicks.
        val visibility = if (enabled) View.VISIBLE else View.GONE
        val ids = intArrayOf(
            R.id.btnRenovar,
            R.id.premium4BtnRenew,
            R.id.btnPremium4RenewTop
        )

        for (id in ids) {
            // Each id is handled on its own, so a missing view or a failure on one does not stop
            // the rest.
            runCatching {
                activity.findViewById<View?>(id)?.also {
                    it.visibility = visibility
                    it.isFocusable = enabled
                    it.isClickable = enabled
                }
            }
        }
    }

    @JvmStatic
    fun openTv(activity: Activity): Boolean {
        if (!isEnabled(activity)) {
            Toast.makeText(activity, "Renovação desativada pelo painel", Toast.LENGTH_SHORT).show()
            return false
        }
        PaymentFlowGuard.begin(activity)
        activity.startActivity(Intent(activity, RenewPaymentActivity::class.java))
        return true
    }

    @JvmStatic
    fun openMobile(activity: Activity): Boolean {
        if (!isEnabled(activity)) {
            Toast.makeText(activity, "Renovação desativada pelo painel", Toast.LENGTH_SHORT).show()
            return false
        }
        PaymentFlowGuard.begin(activity)
        activity.startActivity(Intent(activity, MobilePaymentActivity::class.java))
        return true
    }

    @JvmStatic
    fun finishIfDisabled(activity: Activity): Boolean {
        // Returns true after finishing the activity, so the caller can skip the rest of its setup.
        if (isEnabled(activity)) return false
        Toast.makeText(activity, "Renovação desativada pelo painel", Toast.LENGTH_SHORT).show()
        activity.finish()
        return true
    }
}
