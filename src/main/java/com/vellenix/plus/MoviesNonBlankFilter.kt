/*
 * Keeps only movies whose nome and URL are both non-blank.
 */
package com.vellenix.plus

internal object MoviesNonBlankFilter : (MovieItem) -> Boolean {
    override fun invoke(item: MovieItem): Boolean = item.nome.isNotBlank() && item.url.isNotBlank()
}
