/*
 * Pages series search results for a term with no streaming scope, fetching one page of the
 * caller's size per call.
 */
package com.vellenix.plus

    internal class SearchSeriesPagedSource(
        private val activity: StreamingBrowseActivity,
        private val term: String
    ) : Function2<Int, Int, List<SeriesItem>> {
        override fun invoke(page: Int, pageSize: Int): List<SeriesItem> {
            return activity.repo.searchSeriesPaged(term, page, pageSize)
        }
    }
