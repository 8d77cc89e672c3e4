/*
 * Handler-scheduled Runnable that starts one background status check for the pairing code being
 * shown. It shares Ref holders with PairingStatusTask and the dialog: completed ends polling,
 * requestRunning marks a check in flight, and activeCode holds the code to poll. Each check runs
 * on a new "pairing-status" thread, and PairingStatusTask clears the flag and schedules the next
 * tick.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PairingStatusPoller(
    private val completed: Ref.BooleanRef,
    private val requestRunning: Ref.BooleanRef,
    private val activeCode: Ref.ObjectRef<String>,
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val mac: String,
    private val stateView: TextView,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val codeView: TextView
) : Runnable {
    override fun run() {
        if (completed.element || requestRunning.element || activeCode.element.isBlank() || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Set before the thread starts, so a tick that arrives while a check is still running
        // returns early.
        requestRunning.element = true
        // The code is copied so that a renewal during the request does not change which code this
        // check reports on.
        val codeSnapshot = activeCode.element
                Thread(
            PairingStatusTask(
                activity,
                mac,
                codeSnapshot,
                requestRunning,
                completed,
                dialog,
                stateView,
                handler,
                poll,
                activeCode,
                codeView
            ),
            "pairing-status"
        ).start()
    }
}
