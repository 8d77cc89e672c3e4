/*
 * Keeps a guest (free) flag in the "iptv" preferences and uses it to decide which screens and
 * items a guest may reach. startGuest wipes user and license data, rewrites the preferences with
 * the download and cache flags set to finished, and raises the flag; disable and
 * markPremiumSession lower it. The category and intent checks decide whether content counts as
 * public. canOpenDestination and openOrBlock gate navigation and fall back to showPremiumLocked.
 * Every preference access swallows exceptions.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.Toast
import java.util.Locale

object GuestMode {
    private const val PREF = "iptv"
    private const val KEY_GUEST = "guest_public_mode"

    @JvmStatic
    fun isGuest(context: Context): Boolean {
        // Any exception while reading counts as not guest, so canOpenDestination then allows every
        // screen.
        return try {
            context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_GUEST, false)
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun startGuest(context: Context) {
        // Each reset step has its own try, so one failure does not stop the later steps.
        try { UserDB(context).limpar() } catch (_: Exception) {}
        try { LicenseGate.clear(context) } catch (_: Exception) {}
        try {
            // An editor applies clear() before its puts whatever the call order, so every other
            // key in "iptv" is dropped and only these values remain. Cache and download are marked
            // finished, with phase "public_free" at 100 percent.
            context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .clear()
                .putBoolean(KEY_GUEST, true)
                .putBoolean("cache_pronto", true)
                .putBoolean("arquivos_prontos", true)
                .putBoolean("download_running", false)
                .putString("download_phase", "public_free")
                .putInt("download_percent", 100)
                .putString("download_error", "")
                .putBoolean("force_reload_home", true)
                .apply()
        } catch (_: Exception) {}
        // Continue-watching and sync state from the previous session are erased.
        try { context.mobileSharedPreferences("continue_live", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { context.mobileSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try {
            // Only the timestamp is written here, so the other entries in this cache stay.
            context.mobileSharedPreferences("public_m3u_cache", Context.MODE_PRIVATE).edit()
                .putLong("last_guest_open", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    @JvmStatic
    fun disable(context: Context) {
        try {
            // Only the flag changes; the cache and download values written by startGuest stay as
            // they are.
            context.mobileSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_GUEST, false)
                .apply()
        } catch (_: Exception) {}
    }

    @JvmStatic
    fun markPremiumSession(context: Context) {
        // A premium session does nothing more than clear the guest flag.
        disable(context)
    }

    @JvmStatic
    fun isPublicCategory(category: String?): Boolean {
        // Null becomes "". For example, " Grátis Filmes" becomes "grátis filmes", which contains
        // "grátis" and so is public. "Filmes Free" is not public, because "free" and "publico"
        // match only as prefixes.
        val c = (category ?: "").trim().lowercase(Locale.ROOT)
        return c.contains("grátis") || c.contains("gratis") || c.startsWith("publico") || c.startsWith("público") || c.startsWith("free")
    }

    /**
     * A null item is never public.
     */
    @JvmStatic
    fun isPublicMovie(item: MovieItem?): Boolean = item?.let { isPublicCategory(it.category) } ?: false

    @JvmStatic
    fun isPublicIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        // An explicit guest_free extra wins before the category is checked.
        if (intent.getBooleanExtra("guest_free", false)) return true
        return isPublicCategory(intent.getStringExtra("category"))
    }

    @JvmStatic
    fun canOpenDestination(context: Context, intent: Intent?): Boolean {
        if (!isGuest(context)) return true
        val cls = intent?.component?.className ?: ""
        // An intent with no explicit component, or a null intent, passes through.
        if (cls.isBlank()) return true
        // In guest mode only these screens may be opened
        return cls.endsWith(".HomeActivity") || cls.endsWith(".LoginActivity") || cls.endsWith(".LiveActivity") || cls.endsWith(".PlayerActivityTv")
    }

    @JvmStatic
    fun openOrBlock(activity: Activity, intent: Intent) {
        if (canOpenDestination(activity, intent)) {
            activity.startActivity(intent)
            // The fade is set only after the start succeeds, and a failure here is ignored.
            try { activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) } catch (_: Exception) {}
        } else {
            showPremiumLocked(activity)
        }
    }

    @JvmStatic
    fun showPremiumLocked(activity: Activity, finishAfter: Boolean = false) {
        // A dialog cannot be shown on a finishing or destroyed activity, so nothing happens in
        // that case.
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Conteúdo Premium")
                .setMessage("Você está usando o modo grátis. Canais Brasil e conteúdos públicos ficam liberados. Séries, downloads, favoritos, jogos e catálogo completo são exclusivos para assinantes.")
                .setPositiveButton("Entrar como Premium") { _, _ ->
                    disable(activity)
                    // The guest flag is cleared first. NEW_TASK with CLEAR_TASK then removes the
                    // current stack before LoginActivity opens.
                    activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    activity.finish()
                }
                .setNegativeButton("Continuar grátis") { _, _ -> if (finishAfter) activity.finish() }
                .create()
            // With finishAfter set, a tap outside does not dismiss the dialog. Back still cancels
            // it, and the cancel listener then finishes the activity.
            dialog.setCanceledOnTouchOutside(!finishAfter)
            dialog.setOnCancelListener { if (finishAfter) activity.finish() }
            dialog.setOnShowListener {
                try { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.WHITE) } catch (_: Exception) {}
                try { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.LTGRAY) } catch (_: Exception) {}
            }
            dialog.show()
        } catch (_: Exception) {
            // If building or showing the dialog throws, a toast is shown instead, and finishAfter
            // is still honoured.
            Toast.makeText(activity, "Conteúdo disponível somente no Premium", Toast.LENGTH_LONG).show()
            if (finishAfter) activity.finish()
        }
    }
}
