/*
 * Decides whether catalog text such as titles, categories or URLs contains a term from a fixed
 * block list, and uses that test to filter movie and series lists. Each check joins the given
 * strings and then normalizes both the text and each token with the same routine, so they are
 * compared in one form. A token then matches either as a whole word or as a substring, depending
 * on its shape.
 */
package com.vellenix.plus.mobile

import java.text.Normalizer
import java.util.Locale

object AdultContentFilter {
    /**
     * Proteção conservadora para remover conteúdo adulto dos catálogos do app mobile.
     * A comparação remove acentos e procura somente termos explícitos.
     */
    private val blockedTokens = listOf(
        "adulto", "adultos", "adult", "adults", "xxx", "x x x",
        "+18", "18+", "18 anos", "porn", "porno", "pornô", "pornografia",
        "sex", "sexo", "sexual", "sexy", "erotic", "erotico", "erótico", "erotica", "erótica",
        "hentai", "henta", "onlyfans", "redtube", "xvideos", "xnxx", "brazzers", "playboy",
        "private", "hot", "hotflix", "adult swim", "novinha", "novinhas", "nude", "nudes", "nua", "nuas", "pelada", "peladas"
    )

    fun isBlockedText(vararg values: String?): Boolean {
        val raw = values.filterNotNull().joinToString(" ")
        if (raw.isBlank()) return false
        val normalized = normalize(raw)
        if (normalized.isBlank()) return false
        // Padding with spaces lets the whole-word test match at the edges too: "hot dog" becomes "
        // hot dog ", which contains " hot ".
        val words = " $normalized "

        return blockedTokens.any { token ->
            val normalizedToken = normalize(token)
            if (normalizedToken.isBlank()) return@any false
            // "porn" has four letters, so without this line it would only match as a whole word;
            // here it also matches inside longer words such as "pornstar".
            if (normalizedToken == "porn") return@any normalized.contains("porn")
            if (normalizedToken == "henta") return@any normalized.contains("henta")
            // Tokens with a space or plus, or of four characters or fewer, must stand alone, so
            // "sex" does not hit "sussex"; longer tokens such as "sexual" match anywhere in the
            // text.
            if (normalizedToken.contains(" ") || normalizedToken.contains("+") || normalizedToken.length <= 4) {
                words.contains(" $normalizedToken ")
            } else {
                normalized.contains(normalizedToken)
            }
        }
    }

    fun isBlockedCategory(category: String?): Boolean {
        return isBlockedText(category)
    }

    fun isBlockedMovie(item: MovieItem?): Boolean {
        // A null item counts as blocked.
        if (item == null) return true
        return isBlockedText(item.nome, item.category, item.url)
    }

    fun isBlockedSeries(item: SeriesItem?): Boolean {
        if (item == null) return true
        return isBlockedText(item.nome, item.category)
    }

    fun filterMovies(items: List<MovieItem>): List<MovieItem> {
        return items.filterNot { isBlockedMovie(it) }
    }

    fun filterSeries(items: List<SeriesItem>): List<SeriesItem> {
        return items.filterNot { isBlockedSeries(it) }
    }

    /**
     * Lowercases the text, removes accents through NFD decomposition, turns anything outside a-z,
     * digits, plus and space into a space, then collapses and trims spaces; "Pornô!" becomes
     * "porno".
     */
    private fun normalize(value: String): String {
        val lower = value.lowercase(Locale.ROOT)
        val withoutAccents = Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return withoutAccents
            .replace("[^a-z0-9+ ]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }
}
