/*
 * Rejects series that the activity's isAdultContent check flags by nome and category.
 */
package com.vellenix.plus

internal class SeriesNotAdultFilter(
    private val activity: GoogleTvSearchActivity
) : (SeriesItem) -> Boolean {
    override fun invoke(item: SeriesItem): Boolean {
        return !activity.isAdultContent(item.nome, item.category)
    }
}
