/*
 * Runnable that asks ResellerPairingManager to cancel one pairing code for a device MAC, using the
 * application context.
 */
package com.vellenix.plus

import com.vellenix.plus.mobile.ResellerPairingManager

internal class CancelPairingTask(
    private val activity: LoginActivity,
    private val mac: String,
    private val codeToCancel: String
) : Runnable {
    override fun run() {
        ResellerPairingManager.cancel(activity.applicationContext, mac, codeToCancel)
    }
}
