/*
 * Holds one schedule entry: channel name, logo and URL, title, start, end and status.
 */
package com.vellenix.plus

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
