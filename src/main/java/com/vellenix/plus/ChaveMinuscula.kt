/*
 * Turns a string into a key by trimming it and lowercasing it with the default locale.
 */
package com.vellenix.plus

import java.util.Locale

internal object ChaveMinuscula : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = s.trim().lowercase(Locale.getDefault())
}
