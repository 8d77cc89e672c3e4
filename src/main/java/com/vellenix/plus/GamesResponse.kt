/*
 * Gson model for a JSON object whose "events" array becomes a list of Game.
 */
package com.vellenix.plus

import com.google.gson.annotations.SerializedName

data class GamesResponse(

    @SerializedName("events")
    val events: List<Game>
)
