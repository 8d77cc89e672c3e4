/*
 * Caches category snapshots by string key.
 */
package com.vellenix.plus

// Access-ordered cache that keeps only the two most recently used snapshots
internal class VxBrowseCategorySnapshotCache : LinkedHashMap<String, VxBrowseNodeActivity.CategorySnapshot>(4, 0.75f, true) {
            /**
             * Runs after each put, so a third key evicts the entry least recently read or written.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VxBrowseNodeActivity.CategorySnapshot>?): Boolean =
                size > 2
        }
