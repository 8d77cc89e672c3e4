/*
 * Pages series search results for a query within one streaming name, passing each page request to
 * the activity's repository.
 */
package com.vellenix.plus

    internal class ScopedStreamingSearchSeriesSource(
        private val activity: StreamingBrowseActivity,
        private val name: String,
        private val queryNorm: String
    ) : Function2<Int, Int, List<SeriesItem>> {
        override fun invoke(page: Int, pageSize: Int): List<SeriesItem> {
            return activity.repo.searchSeriesByStreamingPaged(name, queryNorm, page, pageSize)
        }
    }
