/*
 * Matches items whose lowercased "genre" contains genre. The genre value must be lowercase, and an
 * empty one matches every item.
 */
package com.vellenix.plus

import org.json.JSONObject

private class BackblazeRetroCatalogGamesJson3(
    private val genre: String,
) : Function1<JSONObject, Boolean> {
    override fun invoke(item: JSONObject): Boolean =
        item.optString("genre").lowercase()
            .contains(genre)
}
