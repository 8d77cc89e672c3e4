/*
 * Converts a movie into a search result tagged "movie", carrying its nome, logo, category, movieId
 * and URL; a null rating becomes 0.
 */
package com.vellenix.plus

internal object MovieToSearchResult : (MovieItem) -> GoogleTvSearchActivity.SearchResultItem {
    override fun invoke(item: MovieItem): GoogleTvSearchActivity.SearchResultItem {
        return GoogleTvSearchActivity.SearchResultItem(
            "movie",
            item.nome,
            item.logo,
            item.category,
            item.movieId,
            item.url,
            item.tmdb_rating ?: 0f
        )
    }
}
