/*
 * Turns a regex match into its first capture group, trimmed and upper-cased; a match without that
 * group gives an empty string.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.text.MatchResult

object LiveActivityExtrairQualidadeCanalMatches1 : Lambda<String>(1), Function1<MatchResult, String> {
    override fun invoke(result: MatchResult): String {
        val orNull: String? = result.groupValues.getOrNull(index = 1)
        return (orNull ?: "").trim().uppercase()
    }
}
