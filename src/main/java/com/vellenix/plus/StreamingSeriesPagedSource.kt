/*
 * Pages the series listed under one streaming name, passing each page number and size unchanged to
 * the activity's repository.
 */
package com.vellenix.plus

    internal class StreamingSeriesPagedSource(
        private val activity: StreamingBrowseActivity,
        private val name: String
    ) : Function2<Int, Int, List<SeriesItem>> {
        override fun invoke(page: Int, pageSize: Int): List<SeriesItem> {
            return activity.repo.listSeriesByStreamingPaged(name, page, pageSize)
        }
    }
