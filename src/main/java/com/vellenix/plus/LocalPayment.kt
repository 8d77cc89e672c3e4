/*
 * Holds one locally stored payment and its approval state, and decides whether it is paid from
 * free-form status text.
 */
package com.vellenix.plus

import java.util.Locale

data class LocalPayment(
    val localId: Long = 0L,
    val providerId: String,
    val gateway: String,
    val planName: String,
    val days: Int,
    val amount: Double,
    val pixCode: String = "",
    val qrBase64: String = "",
    val status: String = "pending",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val approvedAt: Long = 0L,
    val manualApproval: Boolean = false,
    val renewalApplied: Boolean = false,
    val externalReference: String = ""
) {
    /**
     * Trims and lowercases status under Locale.ROOT, so " Approved " counts as paid, while
     * "pending" or an empty status does not.
     */
    val isPaid: Boolean
        get() = status.trim().lowercase(Locale.ROOT) in setOf("paid", "approved", "completed", "accredited")
}
