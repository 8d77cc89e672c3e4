/*
 * Pages series for one streaming name through the activity's repo, by offset and limit.
 */
package com.vellenix.plus

class VxBrowseStreamingSeriesSource(
    private val activity: VxBrowseNodeActivity,
    private val name: String
) : (Int, Int) -> List<SeriesItem> {
    override fun invoke(offset: Int, limit: Int): List<SeriesItem> = activity.repo.listSeriesByStreamingPaged(name, offset, limit)
}
