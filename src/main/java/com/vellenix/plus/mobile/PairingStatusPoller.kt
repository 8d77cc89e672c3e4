/*
 * Runnable that the handler runs on each poll tick. It ends the loop when pairing is done, no code
 * is held, the dialog is closed or the activity is going away. Otherwise it starts a status check
 * on a non-daemon worker thread.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class PairingStatusPoller(private val completed: Ref.BooleanRef, private val activeCode: Ref.ObjectRef<String>, private val dialog: AlertDialog, private val activity: LoginActivity, private val mac: String, private val stateView: TextView, private val handler: Handler, private val poll: Ref.ObjectRef<Runnable>, private val codeView: TextView) : Runnable {
    override fun run() {
        if (completed.element || activeCode.element.isBlank() || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // The code is captured now, so the check asks about the code shown when this tick began
        // even if a renewal replaces activeCode meanwhile.
        val codeSnapshot = activeCode.element
        thread(name = "pairing-status", start = true, isDaemon = false, contextClassLoader = null, priority = -1, block = PairingStatusAction(activity, mac, codeSnapshot, completed, dialog, stateView, handler, poll, activeCode, codeView))
    }
}
