/*
 * Bundles the pairing dialog's state so that PairingStatusTask.applyPairingStatus can be posted to
 * a Handler as a Runnable. Every value is forwarded unchanged. The Ref holders stay shared with
 * the dialog's other callbacks, so their current contents are read when it runs.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.os.Handler
import android.widget.TextView
import com.vellenix.plus.mobile.ResellerPairingManager
import kotlin.jvm.internal.Ref

class PairingUpdateRunnable(
    private val completed: Ref.BooleanRef,
    private val linking: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val pairing: ResellerPairingManager.Pairing?,
    private val codeView: TextView,
    private val finished: Ref.BooleanRef,
    private val activeCode: Ref.ObjectRef<String>,
    private val handler: Handler,
    private val poll: Ref.ObjectRef<Runnable>,
    private val pending: Ref.ObjectRef<String>,
    private val mac: String,
    private val stateView: TextView
) : Runnable {
    override fun run() {
        PairingStatusTask.applyPairingStatus(completed, linking, dialog, activity, pairing, codeView, finished, activeCode, handler, poll, pending, mac, stateView)
    }
}
