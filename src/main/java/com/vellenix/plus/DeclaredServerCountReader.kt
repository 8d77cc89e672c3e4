/*
 * Reads a declared server count from JSON by trying alternative keys in order.
 */
package com.vellenix.plus

import org.json.JSONObject

internal class DeclaredServerCountReader : Function1<JSONObject, Int?> {
    override fun invoke(json: JSONObject): Int? {
        val keys = listOf("server_count", "servers_count", "total_servers", "servidores_total")
        for (key in keys) {
            if (!json.has(key)) continue
            // A present key whose value is negative or not numeric reads as -1 and falls through
            // to the next key; if no key gives a non-negative value, the result is null.
            json.optInt(key, -1).takeIf { it >= 0 }?.let { return it }
        }
        return null
    }
}
