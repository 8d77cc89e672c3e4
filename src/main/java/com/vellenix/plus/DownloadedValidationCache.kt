/*
 * Access-ordered LRU map of Boolean flags that evicts past 192 entries.
 */
package com.vellenix.plus

private class DownloadedValidationCache : LinkedHashMap<String, Boolean>(96, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 192
}
