/*
 * Immutable record of one catalog game entry: only the platform slug, title, slug, description,
 * cover and platform are required, while every other field defaults to an empty string, or to 1
 * for page.
 */
package com.vellenix.plus

data class RetroCatalogGameItem(
    val platformSlug: String,
    val title: String,
    val slug: String,
    val description: String,
    val cover: String,
    val platform: String,
    val genre: String = "",
    val year: String = "",
    val size: String = "",
    val rating: String = "",
    val downloads: String = "",
    val developer: String = "",
    val views: String = "",
    val version: String = "",
    val videoUrl: String = "",
    val createdAt: String = "",
    val page: Int = 1,
    val query: String = ""
)
