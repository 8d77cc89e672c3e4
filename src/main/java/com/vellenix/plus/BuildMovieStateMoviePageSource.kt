/*
 * Pages movies for one streaming alias through the activity's repository, as a function of page
 * number and page size.
 */
package com.vellenix.plus

    internal class BuildMovieStateMoviePageSource(
        private val queryNorm: String,
        private val activity: StreamingBrowseActivity,
        private val alias: String
    ) : Function2<Int, Int, List<MovieItem>> {
        override fun invoke(page: Int, pageSize: Int): List<MovieItem> {
            // A query that is empty or only whitespace counts as blank, so it lists the alias's
            // movies instead of searching.
            return if (queryNorm.isBlank()) {
                activity.repo.listMoviesByStreamingPaged(alias, page, pageSize)
            } else {
                activity.repo.searchMoviesByStreamingPaged(alias, queryNorm, page, pageSize)
            }
        }
    }
