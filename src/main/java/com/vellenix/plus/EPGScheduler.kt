package com.vellenix.plus

import android.content.Context

/**
 * Apoio dos agendamentos da EPG: antes do programa agendado abrir, para o que estiver tocando
 * (player compartilhado e player pré-aquecido), para não haver dois áudios.
 */
object EPGScheduler {

    fun killAnyPlayers(context: Context) {
        try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        try { PlayerWarmupManager.release() } catch (_: Exception) {}
    }
}
