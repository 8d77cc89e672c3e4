/*
 * Immutable data class of eight string fields, compared and copied by value.
 */
package com.vellenix.plus

data class FootballGame(
    val campeonato: String,
    val timeCasa: String,
    val timeFora: String,
    val imagemCasa: String,
    val imagemFora: String,
    val horaJogo: String,
    val dataJogo: String,
    val linkJogo: String
)
