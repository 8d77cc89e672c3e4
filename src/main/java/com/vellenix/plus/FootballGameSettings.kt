package com.vellenix.plus

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Ajustes do futebol na TV: o time favorito (prefs próprias) e a ordem das competições, a mesma
 * dos cards de jogos da home.
 */
object FootballGameSettings {
    private const val PREFS = "football_game_settings"
    private const val KEY_TIME_FAVORITO = "time_favorito"

    /**
     * Minúsculas, sem acentos, '-' e '_' como espaço e espaços colapsados. Exemplo:
     * "Brasileirão_Série-A" vira "brasileirao serie a".
     */
    fun normalize(value: String?): String {
        return Normalizer.normalize(value.orEmpty().lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .replace('-', ' ')
            .replace('_', ' ')
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Menor vem antes: Brasileirão 0, La Liga 1, Premier League 2, Ligue 1 3, Série A italiana 4,
     * Champions 5, Europa League 6; as demais 100.
     */
    fun competitionPriority(nome: String?): Int {
        val valor = normalize(nome)
        val ehBrasil = valor.contains("brasil") || valor.contains("brasileir") || valor.contains("brazil")
        val ehItalia = valor.contains("ital")
        return when {
            (valor.contains("brasileirao") && !valor.contains("serie b") && !valor.contains("brasileirao b")) ||
                (ehBrasil && valor.contains("serie a")) -> 0
            valor.contains("la liga") || valor.contains("laliga") -> 1
            valor.contains("premier league") || valor.contains("english premier") -> 2
            valor.contains("ligue 1") || valor.contains("campeonato frances") -> 3
            ehItalia && (valor.contains("serie a") || valor.contains("liga italiana") || valor.contains("campeonato italiano")) -> 4
            valor.contains("champions league") || valor.contains("liga dos campeoes") -> 5
            valor.contains("europa league") || valor.contains("uefa europa") -> 6
            else -> 100
        }
    }

    fun timeFavorito(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TIME_FAVORITO, "")
            .orEmpty()
            .trim()
    }

    // Vazio limpa o favorito.
    fun salvarTimeFavorito(context: Context, time: String) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TIME_FAVORITO, time.trim())
            .apply()
    }

    fun isFavorito(context: Context, time: String?): Boolean {
        val favorito = normalize(timeFavorito(context))
        return favorito.isNotBlank() && normalize(time) == favorito
    }
}
