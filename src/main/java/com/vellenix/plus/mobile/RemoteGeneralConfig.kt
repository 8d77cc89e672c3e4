package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.AppGeneralConfig

/**
 * Configuração geral do painel no celular. Usa a mesma cópia da TV
 * (panel_general_config_v1), para os dois lados verem a mesma chave TMDB.
 */
object RemoteGeneralConfig {

    /** Busca no painel quando a cópia salva venceu (ou sempre, com force), em segundo plano. */
    fun ensureFresh(context: Context, force: Boolean) {
        AppGeneralConfig.syncAsync(context.applicationContext, force)
    }

    fun tmdbApiKey(context: Context): String = AppGeneralConfig.tmdbApiKey(context)
}
