package com.vellenix.plus

/**
 * Jogo retro mostrado no card de games da home (cache retro_games_home_cache).
 */
data class RetroHomeGameItem(
    val title: String,
    val cover: String,
    val platform: String,
    val slug: String,
    val genre: String = "",
    val year: String = "",
    val rating: Float = 0f
)
