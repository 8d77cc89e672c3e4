/*
 * Immutable catalog item record; omitted fields default to empty strings and a zero rating.
 */
package com.vellenix.plus.mobile

data class MobileCatalogEntry(
    val type: String,
    val title: String,
    val poster: String,
    val category: String = "",
    val url: String = "",
    val seriesId: String = "",
    val rating: Float = 0f
)
