package com.vellenix.plus

import android.content.Context
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vídeos do "Gols da Rodada" pela API de esportes (mesma base e token das rotas de futebol):
 * GET {base}/cazetv -> { live: {...} | null, upcoming: [...] }.
 */
object CazeTvLiveApi {
    private const val PATH = "/cazetv"

    // Lança exceção em falha de rede ou HTTP; o painel mostra então o último resultado.
    fun fetch(context: Context): CazeTvLivePayload {
        val url = FutApiRoutes.assetUrl(context, PATH)
        if (url.isBlank()) throw IllegalStateException("API de esportes sem endereço")
        val client = AppHttpClientFactory.newBuilder(context)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val body = client.newCall(FutApiRoutes.request(context, url)).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
        val root = JSONObject(body)
        // Aceita o conteúdo dentro de "data" ou no topo.
        val obj = root.optJSONObject("data") ?: root
        val live = (obj.optJSONObject("live") ?: obj.optJSONObject("ao_vivo"))?.let(::parseEvent)
        val upcoming = (obj.optJSONArray("upcoming") ?: obj.optJSONArray("proximos") ?: JSONArray())
            .let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parseEvent) } }
            .filter { it.id.isNotBlank() }
        return CazeTvLivePayload(live?.takeIf { it.id.isNotBlank() }, upcoming)
    }

    private fun parseEvent(o: JSONObject): CazeTvEvent {
        val id = o.optString("id").ifBlank { o.optString("video_id") }.trim()
        val liveStatus = o.optString("live_status").trim()
        // Horário em segundos ou em milissegundos.
        val scheduled = o.optLong("scheduled_at", o.optLong("release_timestamp", 0L))
        return CazeTvEvent(
            id = id,
            title = o.optString("title").ifBlank { o.optString("titulo") }.trim(),
            thumbnail = o.optString("thumbnail").trim(),
            webpageUrl = o.optString("webpage_url").ifBlank { o.optString("url") }.trim(),
            embedUrl = o.optString("embed_url").trim(),
            liveStatus = liveStatus,
            scheduledAt = if (scheduled in 1 until 100_000_000_000L) scheduled * 1000L else scheduled,
            isLive = o.optBoolean("is_live", liveStatus == "is_live"),
            viewers = o.optLong("viewers", o.optLong("concurrent_view_count", 0L)),
            embeddable = o.optBoolean("embeddable", o.optBoolean("playable_in_embed", true))
        )
    }
}
