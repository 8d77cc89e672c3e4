package com.vellenix.plus

import android.content.Context
import java.util.Locale

/**
 * Reconhece conteúdo adulto pelo nome da categoria (mesmos padrões do filtro SQL do IPTVRepo) e,
 * no título, só por marcadores explícitos. A chave "Conteúdo adulto" e o código ficam nas
 * preferências "player" (adult_block_enabled, adult_pin), gravadas pelas telas de configuração.
 */
object AdultContentManager {
    private const val PREFS = "player"
    private const val KEY_ENABLED = "adult_block_enabled"
    private const val KEY_PIN = "adult_pin"

    // Equivalentes aos LIKE '%...%' de IPTVRepo.adultCategorySqlWhere.
    private val CATEGORY_MARKERS = listOf(
        "adult", "adulto", "adultos", "18+", "+18", "18 anos", "xxx", "porn", "porno", "pornô",
        "pornografia", "sex", "sexo", "sexy", "erotic", "erotico", "erotica", "erótico", "erótica",
        "erótic", "hentai", "playboy", "onlyfans", "brazzers", "redlight", "penthouse", "hustler",
        "dorcel", "sextreme", "vivid", "venus"
    )

    private val TITLE_MARKERS = listOf("xxx", "porn", "hentai", "18+", "+18")

    fun isAdultCategory(value: String?): Boolean {
        val text = value.orEmpty().trim().lowercase(Locale.ROOT)
        if (text.isBlank()) return false
        // "hot" só como palavra inteira, como no SQL.
        if (text == "hot" || text.startsWith("hot ") || text.endsWith(" hot") || text.contains(" hot ")) return true
        return CATEGORY_MARKERS.any { text.contains(it) }
    }

    fun isAdultContent(name: String?, category: String?): Boolean {
        if (isAdultCategory(category)) return true
        val title = name.orEmpty().lowercase(Locale.ROOT)
        return TITLE_MARKERS.any { title.contains(it) }
    }

    /** Títulos que não entram no histórico/continuar assistindo. */
    fun isAdultHistoryContent(name: String?, category: String?): Boolean = isAdultContent(name, category)

    /** Conteúdo adulto ativado nas configurações (categorias adultas aparecem, com código). */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /** Código de 4 a 12 dígitos já definido. */
    fun isPinConfigured(context: Context): Boolean {
        val pin = prefs(context).getString(KEY_PIN, "").orEmpty().trim()
        return pin.length in 4..12 && pin.all { it.isDigit() }
    }

    fun matchesPin(context: Context, typed: String?): Boolean {
        if (!isPinConfigured(context)) return false
        return typed.orEmpty().trim() == prefs(context).getString(KEY_PIN, "").orEmpty().trim()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
