/*
 * Removes a continue-watching entry from the repository and from the shown list.
 */
package com.vellenix.plus.mobile

internal class HomeContinuarRemove(
    private val activity: HomeActivity,
    private val lista: ArrayList<MovieItem>
) : (MovieItem, Int) -> Unit {
    override fun invoke(
        item: MovieItem,
        index: Int
    ) {
        try {
            // Movies are keyed by url and series by nome, matching the split used by
            // HomeContinuarClick.
            if (item.url.isNotEmpty()) {
                activity.iptvRepo
                    .removeContinueWatching("movie", item.url)
            } else {
                activity.iptvRepo
                    .removeContinueWatching("series", item.nome)
            }
        } catch (ignored: Exception) {
        }
        // A repository failure is ignored and the list is still trimmed. An index out of range
        // leaves the list unchanged.
        if (index in 0 until lista.size) {
            lista.removeAt(index)
        }
    }
}
