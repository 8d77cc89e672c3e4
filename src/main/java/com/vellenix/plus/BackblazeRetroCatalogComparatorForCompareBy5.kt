/*
 * Orders JSON objects by "created_at" as plain text. Missing values become empty and sort first,
 * and the order is chronological only if every value shares one fixed-width format.
 */
package com.vellenix.plus

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

private class BackblazeRetroCatalogComparatorForCompareBy5 :
    Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int =
        compareValues(
            a.optString("created_at", ""),
            b.optString("created_at", ""),
        )
}
