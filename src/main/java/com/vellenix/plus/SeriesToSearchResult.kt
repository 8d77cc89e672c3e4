/*
 * Converts a series into a search result tagged "series" with nome, logo, category and seriesId;
 * URL is empty and a null rating becomes 0.
 */
package com.vellenix.plus

internal object SeriesToSearchResult : (SeriesItem) -> GoogleTvSearchActivity.SearchResultItem {
    override fun invoke(item: SeriesItem): GoogleTvSearchActivity.SearchResultItem {
        return GoogleTvSearchActivity.SearchResultItem(
            "series",
            item.nome,
            item.logo,
            item.category,
            item.seriesId,
            "",
            item.tmdb_rating ?: 0f
        )
    }
}
