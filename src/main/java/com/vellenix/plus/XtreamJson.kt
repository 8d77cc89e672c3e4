package com.vellenix.plus

import org.json.JSONArray
import org.json.JSONObject

// Leitura tolerante dos objetos do player_api (M3UCacheService / M3UIndexForegroundService).

/** Valor como texto (número ou string), sem espaços; null, JSON null e "null" viram "". */
internal fun JSONObject.optAnyString(key: String): String {
    val value = opt(key)
    if (value == null || value == JSONObject.NULL) return ""
    val text = value.toString().trim()
    return if (text.equals("null", ignoreCase = true)) "" else text
}

/** category_id, categoryId ou o primeiro de category_ids. */
internal fun JSONObject.firstCategoryId(): String {
    val direct = firstNotBlank(optAnyString("category_id"), optAnyString("categoryId"))
    if (direct.isNotBlank()) return direct
    val ids = opt("category_ids")
    if (ids is JSONArray) {
        for (i in 0 until ids.length()) {
            val id = ids.opt(i)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
            if (id.isNotBlank()) return id
        }
    }
    return ""
}

/** Primeiro valor não vazio, sem espaços; "" se nenhum. */
internal fun firstNotBlank(vararg values: String?): String {
    for (value in values) {
        val cleaned = value?.trim().orEmpty()
        if (cleaned.isNotBlank()) return cleaned
    }
    return ""
}
