/*
 * Passes mac and the completed code to ResellerPairingManager.complete when invoked, using the
 * application context.
 */
package com.vellenix.plus

import com.vellenix.plus.mobile.ResellerPairingManager

internal class CompletePairingTask(
    private val activity: LoginActivity,
    private val mac: String,
    private val completedCode: String
) : Function0<Unit> {
    override fun invoke() {
        ResellerPairingManager.complete(activity.applicationContext, mac, completedCode)
    }
}
