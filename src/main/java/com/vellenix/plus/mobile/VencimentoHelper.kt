/*
 * Checks a subscription expiry time in epoch seconds and shows a modal on the calling activity: a
 * blocking one when expired, and a dismissible warning when three or fewer whole days remain.
 * Calls from any thread are reposted to the main looper, holding the activity only weakly. Each
 * activity has at most one tracked dialog in a WeakHashMap, guarded by synchronizing on the map,
 * and dismissFor or the dialog's own dismiss listener removes it. The expired dialog's button
 * forces a logout through MacPanelSync instead of closing.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.jvm.JvmStatic

object VencimentoHelper {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keys are weak and values are weak references, because a dialog holds its activity and a
     * strong value would keep the key from being collected.
     */
    private val dialogs = WeakHashMap<Activity, WeakReference<AlertDialog>>()

    /**
     * @param vencimentoEpoch vencimento em timestamp seconds.
     */
    @JvmStatic
    fun verificar(activity: Activity, vencimentoEpoch: Long) {
        // A zero or negative time is treated as unknown and nothing is shown.
        if (vencimentoEpoch <= 0L) return
        if (!isUsable(activity)) return

        if (Looper.myLooper() != Looper.getMainLooper()) {
            val ref = WeakReference(activity)
            // The activity is reread from the weak reference and checked again, since it may have
            // finished before the post runs.
            mainHandler.post {
                val currentActivity = ref.get() ?: return@post
                if (isUsable(currentActivity)) verificar(currentActivity, vencimentoEpoch)
            }
            return
        }

        val vencimentoSegundos = vencimentoEpoch
        val agora = System.currentTimeMillis() / 1000
        val segundosRestantes = vencimentoSegundos - agora
        // Integer division truncates: 3.9 days left gives 3 and shows the warning, 4 full days
        // gives 4 and shows nothing, and 10 hours gives 0, shown as "0 dia(s)".
        val diasRestantes = segundosRestantes / 86400

        when {
            // This branch must come first, since any non-positive remainder also has days at or
            // below 3.
            segundosRestantes <= 0L -> {
                mostrarModal(
                    activity = activity,
                    titulo = "Assinatura Vencida",
                    mensagem = "Sua assinatura está vencida.\nEntre novamente ou fale com seu revendedor para renovar.",
                    bloqueado = true
                )
            }
            diasRestantes <= 3L -> {
                mostrarModal(
                    activity = activity,
                    titulo = "Assinatura Próxima do Vencimento",
                    mensagem = "Sua assinatura vence em $diasRestantes dia(s).\nFale com seu revendedor para renovar antes do bloqueio.",
                    bloqueado = false
                )
            }
        }
    }

    @JvmStatic
    fun dismissFor(activity: Activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val ref = WeakReference(activity)
            mainHandler.post { ref.get()?.let { dismissFor(it) } }
            return
        }

        // The entry is removed under the lock and the dialog dismissed outside it.
        val dialog = synchronized(dialogs) {
            dialogs.remove(activity)?.get()
        }
        dialog?.let { runCatching { it.dismiss() } }
    }

    private fun mostrarModal(
        activity: Activity,
        titulo: String,
        mensagem: String,
        bloqueado: Boolean
    ) {
        if (!isUsable(activity)) return
        synchronized(dialogs) {
            // A dialog already showing for this activity makes the call return, so repeated checks
            // never stack modals.
            dialogs[activity]?.get()?.takeIf { it.isShowing }?.let { return }
        }
        runCatching {
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(60, 60, 60, 40)
                setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E"))
            }

            val txtTitulo = TextView(activity).apply {
                text = titulo
                textSize = 20f
                setTextColor(AppAccentManager.getAccentColor(context))
                setPadding(0, 0, 0, 20)
            }

            val txtMsg = TextView(activity).apply {
                text = mensagem
                textSize = 16f
                setTextColor(android.graphics.Color.WHITE)
                setPadding(0, 0, 0, 40)
            }

            val btn = Button(activity).apply {
                text = if (bloqueado) "Ir para login" else "Entendi"
                setTextColor(android.graphics.Color.WHITE)
                background = GradientDrawable().apply {
                    cornerRadius = 12f
                    setColor(AppAccentManager.getAccentColor(context))
                }
            }

            layout.addView(txtTitulo)
            layout.addView(txtMsg)
            layout.addView(btn)
            if (!isUsable(activity)) return

            val dialog = AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(!bloqueado)
                .create()

            btn.setOnClickListener {
                if (!isAlive(activity)) {
                    runCatching { dialog.dismiss() }
                    return@setOnClickListener
                }
                // The expired button does not dismiss the dialog itself; it hands off to the
                // forced logout.
                if (bloqueado) {
                    MacPanelSync.forcarLogout(
                        activity,
                        "Conta vencida. Faça login novamente após a renovação.",
                        "expired"
                    )
                } else {
                    runCatching { dialog.dismiss() }
                }
            }

            dialog.setOnDismissListener {
                synchronized(dialogs) {
                    // The entry is removed only if it still points to this dialog, so a newer
                    // dialog for the same activity keeps its entry.
                    if (dialogs[activity]?.get() === dialog) dialogs.remove(activity)
                }
            }
            if (!isUsable(activity)) return

            dialog.show()
            synchronized(dialogs) { dialogs[activity] = WeakReference(dialog) }
            // After show, only isAlive is checked, because the dialog takes window focus from the
            // activity and isUsable would fail.
            if (!isAlive(activity)) {
                runCatching { dialog.dismiss() }
                return
            }
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                // Width is 90 percent of the screen: 1080 px gives 972 px, with height wrapping
                // the content.
                setLayout(
                    (activity.resources.displayMetrics.widthPixels * 0.9).toInt(),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setGravity(Gravity.CENTER)
            }
        }
    }

    private fun isUsable(activity: Activity): Boolean =
        isAlive(activity) && activity.hasWindowFocus()

    private fun isAlive(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed && activity.window?.decorView?.windowToken != null
}
