/*
 * Capitalizes the first character of an all-letter string longer than two characters, using
 * Brazilian Portuguese casing; anything else is returned unchanged.
 */
package com.vellenix.plus

import java.util.Locale

internal object ClassificacaoFormatFeaturedGameDate : (String) -> CharSequence {
    override fun invoke(data: String): CharSequence {
        // Only words made entirely of letters get a capitalized first letter
        if (data.length <= 2 || !data.all { it.isLetter() }) {
            return data
        }

        // E.g. "ab" and "x1" come back as they are, while "abc" becomes "Abc".
        return data.replaceFirstChar { ch ->
            ch.titlecase(Locale("pt", "BR"))
        }
    }
}
