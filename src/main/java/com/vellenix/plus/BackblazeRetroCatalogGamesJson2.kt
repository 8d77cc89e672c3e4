/*
 * Matches items whose title, slug or short description contains search. Those fields are
 * lowercased but search is not, so it must be lowercase, and an empty search matches all.
 */
package com.vellenix.plus

import org.json.JSONObject

private class BackblazeRetroCatalogGamesJson2(
    private val search: String,
) : Function1<JSONObject, Boolean> {
    override fun invoke(item: JSONObject): Boolean {
        val title = item.optString("title").lowercase()
        val slug = item.optString("slug").lowercase()
        val short = item.optString("short_description").lowercase()
        return title.contains(search) || slug.contains(search) || short.contains(search)
    }
}
