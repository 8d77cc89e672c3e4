/*
 * Supplies one page of series search results for a fixed term, by offset and limit.
 */
package com.vellenix.plus

class VxBrowseSearchSeriesSource(
    private val activity: VxBrowseNodeActivity,
    private val term: String
) : (Int, Int) -> List<SeriesItem> {
    override fun invoke(offset: Int, limit: Int): List<SeriesItem> = activity.repo.searchSeriesPaged(term, offset, limit)
}
