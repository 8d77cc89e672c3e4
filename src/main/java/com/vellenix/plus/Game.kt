package com.vellenix.plus

import com.google.gson.annotations.SerializedName

data class Game (
    @SerializedName("strHomeTeam")
    val homeTeam: String, // Nome do time da casa
    @SerializedName("strAwayTeam")
    val awayTeam: String, // Nome do time visitante
    @SerializedName("strHomeTeamBadge")
    val homeTeamBadge: String, // URL do escudo do time da casa
    @SerializedName("strAwayTeamBadge")
    val awayTeamBadge: String, // URL do escudo do time visitante
    @SerializedName("strTime")
    val time: String, // Horário da partida
    @SerializedName("dateEvent")
    val date: String // Data da partida
)
