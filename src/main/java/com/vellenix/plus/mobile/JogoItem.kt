/*
 * Holds one match's display data as strings; the trailing fields default to empty, and a startAtMs
 * of 0 means no start time.
 */
package com.vellenix.plus.mobile

data class JogoItem(
    val liga: String,
    val data: String,
    val hora: String,
    val timeCasa: String,
    val logoCasa: String,
    val timeFora: String,
    val logoFora: String,
    val canal: String,
    val logoCanal: String,
    val logoLiga: String = "",
    val startAtMs: Long = 0L,
    val status: String = "",
    val minuto: String = "",
    val placar: String = ""
)
