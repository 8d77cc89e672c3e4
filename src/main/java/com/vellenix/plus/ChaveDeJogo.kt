/*
 * Builds a game key by trimming a string and lowercasing it with the default locale.
 */
package com.vellenix.plus

import java.util.Locale

internal object ChaveDeJogo : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = s.trim().lowercase(Locale.getDefault())
}
