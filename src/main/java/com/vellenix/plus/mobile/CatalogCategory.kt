/*
 * Category whose queryKey joins the trimmed id and name, or uses the name alone when the id is
 * blank.
 */
package com.vellenix.plus.mobile

data class CatalogCategory(
    val id: String,
    val name: String,
    val total: Int = 0,
    val position: Int = Int.MAX_VALUE
) {
    val queryKey: String
        get() = if (id.isNotBlank()) "id:${id.trim()}|name:${name.trim()}" else "name:${name.trim()}"
}
