/*
 * Immutable record of one event: identifiers, URLs, live status, scheduled time, viewer count and
 * whether it can be embedded.
 */
package com.vellenix.plus

data class CazeTvEvent(
    val id: String,
    val title: String,
    val thumbnail: String,
    val webpageUrl: String,
    val embedUrl: String,
    val liveStatus: String,
    val scheduledAt: Long,
    val isLive: Boolean,
    val viewers: Long,
    val embeddable: Boolean
)
