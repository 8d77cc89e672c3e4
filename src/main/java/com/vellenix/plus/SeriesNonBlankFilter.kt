/*
 * Keeps only series whose nome and seriesId are both non-blank.
 */
package com.vellenix.plus

internal object SeriesNonBlankFilter : (SeriesItem) -> Boolean {
    override fun invoke(item: SeriesItem): Boolean = item.nome.isNotBlank() && item.seriesId.isNotBlank()
}
