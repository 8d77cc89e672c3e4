/*
 * Keeps items whose platform, normalized from "platform_slug" and "platform", equals
 * requestedPlatform exactly. The caller must therefore pass a value that is already normalized.
 */
package com.vellenix.plus

import org.json.JSONObject

private class BackblazeRetroCatalogGamesJson1(
    private val requestedPlatform: String,
) : Function1<JSONObject, Boolean> {
    override fun invoke(item: JSONObject): Boolean {
        val statsPlatform =
            BackblazeRetroCatalog.normalizePlatform(
                item.optString("platform_slug"),
                item.optString("platform"),
            )
        return statsPlatform == requestedPlatform
    }
}
