package com.vellenix.plus

/** Card de episódio da tela de detalhes da série: o episódio e o seu estado de progresso. */
data class SeriesEpisodeCardModel(
    val item: EpisodeItem,
    val watched: Boolean,
    val percent: Int,
    val isContinue: Boolean
)
