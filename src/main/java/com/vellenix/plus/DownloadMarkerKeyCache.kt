/*
 * Access-ordered LRU string map that evicts past 2048 entries.
 */
package com.vellenix.plus

private class DownloadMarkerKeyCache : LinkedHashMap<String, String>(256, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 2048
}
