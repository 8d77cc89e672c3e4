/*
 * Orders JSON objects ascending by "release_year". A missing or unreadable year is treated as 0,
 * so those objects sort first.
 */
package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

private class BackblazeRetroCatalogComparatorForCompareBy4 :
    Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int =
        compareValues(
            a.optInt("release_year", 0),
            b.optInt("release_year", 0),
        )
}
