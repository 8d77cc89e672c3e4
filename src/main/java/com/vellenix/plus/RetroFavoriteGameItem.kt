package com.vellenix.plus

/**
 * Jogo retro favorito, lido da tabela favorites (nome, logo, url = slug, category = plataforma).
 */
data class RetroFavoriteGameItem(
    val title: String,
    val cover: String,
    val slug: String,
    val platform: String
)
