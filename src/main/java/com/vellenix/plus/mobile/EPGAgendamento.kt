/*
 * Data for one scheduled EPG program: channel, title, start, end and status.
 */
package com.vellenix.plus.mobile

data class EPGAgendamento(
    val id: Long,
    val canalNome: String,
    val canalLogo: String,
    val canalUrl: String,
    val titulo: String,
    val inicio: Long,
    val fim: Long,
    val status: String
)
