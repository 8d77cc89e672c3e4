/*
 * Orders JSON objects ascending by "views_count". A missing or unreadable count is treated as 0,
 * so those objects sort first.
 */
package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

private class BackblazeRetroCatalogComparatorForCompareBy3 :
    Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int =
        compareValues(
            a.optLong("views_count", 0L),
            b.optLong("views_count", 0L),
        )
}
