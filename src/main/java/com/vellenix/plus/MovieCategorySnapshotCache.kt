package com.vellenix.plus

import java.util.LinkedHashMap

    // Access-ordered map that keeps only the two most recently used snapshots.
    internal class MovieCategorySnapshotCache :
        LinkedHashMap<String, StreamingBrowseActivity.MovieCategorySnapshot>(4, 0.75f, true) {
        /**
         * Capacity 4 times load 0.75 gives threshold 3, so three entries never resize.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, StreamingBrowseActivity.MovieCategorySnapshot>?
        ): Boolean =
            size > 2
    }
