/*
 * Immutable description of one streaming provider tile; the query and aliases default to the
 * provider name.
 */
package com.vellenix.plus.mobile

data class StreamingEntry(
    val provider: String,
    val iconRes: Int,
    val providerQuery: String = provider,
    val aliases: ArrayList<String> = arrayListOf(provider),
    val isDoramaMode: Boolean = false,
    val isAnimeMode: Boolean = false
)
