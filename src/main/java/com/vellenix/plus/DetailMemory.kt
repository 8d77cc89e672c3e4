/*
 * Access-ordered LRU cache of game details that evicts past 32 entries.
 */
package com.vellenix.plus

internal class DetailMemory : LinkedHashMap<String, TFB28.RemoteGameDetail>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TFB28.RemoteGameDetail>?): Boolean = size > 32
}
