/*
 * Regex replacement callback that keeps the first capture group and sets the page parameter to
 * request.page + 1. For example, the group "list?" with page 3 gives "list?page=4".
 */
package com.vellenix.plus

import kotlin.text.MatchResult

internal class NextPageUrlReplacer(
    private val request: TFB28.CatalogRequest
) : (MatchResult) -> CharSequence {
    override fun invoke(result: MatchResult): CharSequence =
        "${result.groupValues[1]}page=${request.page + 1}"
}
