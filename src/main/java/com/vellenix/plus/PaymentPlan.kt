/*
 * A payment plan made of an id, a display name, a duration in days and a price.
 */
package com.vellenix.plus

data class PaymentPlan(
    val id: Int,
    val name: String,
    val days: Int,
    val amount: Double
)
