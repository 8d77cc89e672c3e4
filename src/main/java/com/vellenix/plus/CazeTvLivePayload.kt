package com.vellenix.plus

/**
 * Resultado de uma consulta do painel de vídeos: a transmissão ao vivo, se houver, e os próximos
 * vídeos na ordem em que chegaram.
 */
data class CazeTvLivePayload(
    val live: CazeTvEvent?,
    val upcoming: List<CazeTvEvent>
)
