/*
 * Rejects movies that the activity's isAdultContent check flags by nome and category.
 */
package com.vellenix.plus

internal class MoviesNotAdultFilter(
    private val activity: GoogleTvSearchActivity
) : (MovieItem) -> Boolean {
    override fun invoke(item: MovieItem): Boolean {
        return !activity.isAdultContent(item.nome, item.category)
    }
}
