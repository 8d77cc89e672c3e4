/*
 * Filters movies to one per key, recording keys in the set shared by the caller.
 */
package com.vellenix.plus

import java.util.HashSet

internal class MoviesDedupe(
    private val seenMovies: HashSet<String>,
    private val activity: GoogleTvSearchActivity
) : (MovieItem) -> Boolean {
    override fun invoke(item: MovieItem): Boolean {
        val dedupeKey = item.movieId.ifBlank { activity.normalizeSearchKey(item.nome) }
        // HashSet.add returns false for a repeated key, rejecting that movie.
        return seenMovies.add(dedupeKey)
    }
}
