/*
 * Fetches movie or series detail JSON from player_api ahead of time and stores it in
 * XtreamDetailCache. The caller's thread filters out blank ids, ids already cached and ids already
 * queued. The rest run one at a time on a single worker thread. That worker reads the credentials,
 * makes the request and stores only a body shaped like an object. Queued work is tracked in
 * inFlight by "type:id", and the key is released in every outcome. The OkHttp client is built
 * lazily once and shared by all requests.
 */
package com.vellenix.plus

import android.content.Context
import com.bumptech.glide.Glide
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Busca antecipada do detalhe do título focado na grade (filmes/séries), para a tela de detalhes
 * abrir do XtreamDetailCache. Uma busca por vez, em segundo plano; com withImages também aquece a
 * capa no Glide.
 */
object XtreamDetailPrefetcher {

    /**
     * A single thread runs requests one after another. Daemon status keeps it from holding the
     * process open, and minimum priority lets UI work go first.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xtream-detail-prefetch").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    private val inFlight = Collections.synchronizedSet(HashSet<String>())

    @Volatile private var client: OkHttpClient? = null

    private fun http(context: Context): OkHttpClient = client ?: synchronized(this) {
        client ?: AppHttpClientFactory.newXtreamBuilder(context.applicationContext)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
            .also { client = it }
    }

    fun movie(context: Context, movieId: String, withImages: Boolean) {
        prefetch(context.applicationContext, "movie", movieId, "get_vod_info", "vod_id", withImages)
    }

    fun series(context: Context, seriesId: String, withImages: Boolean) {
        prefetch(context.applicationContext, "series", seriesId, "get_series_info", "series_id", withImages)
    }

    private fun prefetch(context: Context, type: String, id: String, action: String, param: String, withImages: Boolean) {
        val cleanId = id.trim()
        if (cleanId.isBlank()) return
        // This check runs on the caller's thread, so a disk read of the cache can happen there
        // before anything is queued.
        if (XtreamDetailCache.get(context, type, cleanId) != null) return
        val flightKey = "$type:$cleanId"
        // add returns false when the key is already present, so a title focused twice before its
        // fetch ends is queued only once.
        if (!inFlight.add(flightKey)) return
        try {
            executor.execute {
                try {
                    val sp = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                    val host = sp.getString("host", "").orEmpty().trim().trimEnd('/')
                    val user = sp.getString("user", "").orEmpty().trim()
                    val pass = sp.getString("pass", "").orEmpty().trim()
                    // Credentials are read when the task runs, not when it was queued. A job
                    // waiting in the queue uses whatever server is stored at that moment.
                    if (host.isBlank() || user.isBlank() || pass.isBlank()) return@execute
                    val url = XtreamUrlBuilder.playerApi(host, user, pass, action, mapOf(param to cleanId))
                    val body = http(context).newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                        if (resp.isSuccessful) resp.body?.string().orEmpty() else ""
                    }
                    // An empty body, an error page or an array response is dropped and not cached.
                    if (body.isBlank() || !body.trimStart().startsWith("{")) return@execute
                    XtreamDetailCache.put(context, type, cleanId, body)
                    if (withImages) preloadCover(context, body)
                } catch (_: Exception) {
                } finally {
                    inFlight.remove(flightKey)
                }
            }
        } catch (_: Exception) {
            // If execute throws, the task never runs and its finally never releases the key, so
            // the key is released here.
            inFlight.remove(flightKey)
        }
    }

    private fun preloadCover(context: Context, body: String) {
        try {
            val info = JSONObject(body).optJSONObject("info") ?: return
            // Takes the first of movie_image, cover_big and cover that starts with "http"; if none
            // does, nothing is preloaded.
            val cover = listOf("movie_image", "cover_big", "cover")
                .map { info.optString(it).trim() }
                .firstOrNull { it.startsWith("http", ignoreCase = true) } ?: return
            // downloadOnly fetches the image into Glide's cache without binding it to a view.
            Glide.with(context).downloadOnly().load(cover).preload()
        } catch (_: Exception) {
        }
    }
}
