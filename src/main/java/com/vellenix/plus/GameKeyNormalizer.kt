/*
 * Function object that normalizes a key by trimming surrounding whitespace and lowercasing it with
 * the device default locale.
 */
package com.vellenix.plus

import java.util.Locale

internal object GameKeyNormalizer : kotlin.jvm.functions.Function1<String, CharSequence> {
            override fun invoke(s: String): CharSequence {
                return s.trim().lowercase(Locale.getDefault())
            }
        }
