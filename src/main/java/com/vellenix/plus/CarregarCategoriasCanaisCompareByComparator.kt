package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues

class CarregarCategoriasCanaisCompareByComparator : Comparator<String> {
    override fun compare(aRaw: String?, bRaw: String?): Int {
        // Adult categories rank last, then 24h channels, then radio, everything else first
        fun rank(nameRaw: String): Int {
            val firstValue = nameRaw
            val name = CategoryOrderManager.normalizeName(firstValue)
            // "18" counts only when not part of a longer number: "+18" matches, "Filmes 2018" does not.
            val isAdult = name.contains("adult") || Regex("(^|\\D)18(\\D|$)").containsMatchIn(name)
            // A bare 24 counts only as a separate word: "canais 24" matches, "canal 240" does not.
            val is24h = name.contains("24h") || Regex("(^|\\s)24($|\\s)").containsMatchIn(
                name
            )
            val isRadio = name.contains("radio")
            return when {
                isAdult -> 3
                is24h -> 2
                isRadio -> 1
                else -> {
                    0
                }
            }
        }

        return compareValues(rank(aRaw!!), rank(bRaw!!))
    }
}
