/*
 * Immutable record for one live channel entry; categoria and streamId default to empty and zero.
 */
package com.vellenix.plus.mobile

data class LiveItem(
    val nome: String,
    val logo: String,
    val url: String,
    val epg: String,
    val categoria: String = "",
    val streamId: Int = 0
)
