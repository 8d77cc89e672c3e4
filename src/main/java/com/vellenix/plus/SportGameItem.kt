/*
 * Holds one match's listing data: competition, schedule, both teams, image URLs and channels.
 */
package com.vellenix.plus

/**
 * placarTime1, placarTime2 and rotaOrigem default to empty strings.
 */
data class SportGameItem(
    val competicao: String,
    val horario: String,
    val dataJogo: String,
    val status: String,
    val time1: String,
    val time2: String,
    val imgTime1Url: String,
    val imgTime2Url: String,
    val imgCompeticaoUrl: String,
    val canais: List<SportChannel>,
    val placarTime1: String = "",
    val placarTime2: String = "",
    val rotaOrigem: String = ""
)
