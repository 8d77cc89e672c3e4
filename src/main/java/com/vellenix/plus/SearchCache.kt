package com.vellenix.plus

import java.util.LinkedHashMap

// Access-ordered map that keeps only the 12 most recently used searches.
class SearchCache : LinkedHashMap<String, List<GoogleTvSearchActivity.SearchResultItem>>(12, 0.75f, true) {
    /**
     * Drops the least recently accessed entry once a put makes size 13.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, List<GoogleTvSearchActivity.SearchResultItem>>?
    ): Boolean = size > 12
}
