/*
 * Orders JSON objects ascending by numeric "rating". An object with no readable rating counts as
 * 0.0, so it sorts with zero-rated items.
 */
package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

private class BackblazeRetroCatalogComparatorForCompareBy1 :
    Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int =
        compareValues(
            a.optDouble("rating", 0.0),
            b.optDouble("rating", 0.0),
        )
}
