/*
 * Orders files newest first by modification time. A file that does not exist reports 0, so it
 * sorts last.
 */
package com.vellenix.plus

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

private class BackblazeRetroCatalogLoadRowsFromLegacyCacheSortedByDescending1 :
    Comparator<File> {
    override fun compare(
        a: File,
        b: File,
    ): Int = compareValues(b.lastModified(), a.lastModified())
}
