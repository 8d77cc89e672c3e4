package com.vellenix.plus

import java.util.LinkedHashMap

    // Access-ordered map that keeps only the two most recently used snapshots.
    internal class CategorySnapshotCache :
        LinkedHashMap<String, StreamingBrowseActivity.CategorySnapshot>(4, 0.75f, true) {
        /**
         * Because of access order, a third entry evicts the least recently read or written
         * snapshot.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, StreamingBrowseActivity.CategorySnapshot>?
        ): Boolean =
            size > 2
    }
