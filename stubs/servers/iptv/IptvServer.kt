/*
 * Stand-in for the outside IPTV content server (Xtream Codes style), used by tries and tests: it
 * answers player_api.php (login, categories, streams, VOD, series, EPG), get.php (M3U) and the
 * media paths from a catalogue data file (catalog.json, read again on every request), on 127.0.0.1
 * only. Start it in-process with start(port, file), or: main(arrayOf("8080", "catalog.json")).
 */
package com.vellenix.plus.stubs.iptv

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors

// The data file's shape; its keys are these names in snake_case.
class User(val username: String, val password: String, val status: String?, val expDate: Long?, val maxConnections: Int?, val isTrial: Int?)
class Category(val categoryId: String, val categoryName: String, val parentId: Int?)
class Live(val streamId: Int, val name: String, val categoryId: String, val epgChannelId: String?, val streamIcon: String?)
class Vod(val streamId: Int, val name: String, val categoryId: String, val containerExtension: String, val streamIcon: String?,
          val plot: String?, val genre: String?, val year: String?, val rating: Double?, val durationMin: Int?)
class Episode(val id: Int, val episodeNum: Int, val title: String, val containerExtension: String, val plot: String?, val durationMin: Int?)
class Season(val seasonNumber: Int, val episodes: List<Episode>)
class Series(val seriesId: Int, val name: String, val categoryId: String, val cover: String?, val plot: String?, val genre: String?,
             val releaseDate: String?, val rating: Double?, val seasons: List<Season>)
class Programme(val title: String, val description: String?, val startMin: Int, val durationMin: Int)
class Catalog(val users: List<User>, val liveCategories: List<Category>, val vodCategories: List<Category>,
              val seriesCategories: List<Category>, val live: List<Live>, val vod: List<Vod>, val series: List<Series>,
              val epg: Map<String, List<Programme>>?)

private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create()
private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
private val authFailed = mapOf("user_info" to mapOf("auth" to 0))

fun loadCatalog(file: File): Catalog = file.reader(Charsets.UTF_8).use { gson.fromJson(it, Catalog::class.java) }

/** Starts the server on 127.0.0.1:[port] (0 = a free port); server.address.port tells which. */
fun start(port: Int, dataFile: File): HttpServer {
    loadCatalog(dataFile) // fails early on a missing or broken file
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "iptv-stub").apply { isDaemon = true } }
    server.createContext("/") { ex ->
        try {
            // Every added, created_at and last_modified value in the answers is this one figure,
            // the data file's modification time in seconds. Items never carry their own timestamps
            // here, as they would on a real panel.
            Call(ex, loadCatalog(dataFile), dataFile.lastModified() / 1000).answer()
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", (e.toString() + "\n").toByteArray()) }
        } finally {
            ex.close()
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val file = File(args.getOrNull(1) ?: "stubs/servers/iptv/catalog.json")
    val server = start(port, file)
    println("IPTV stand-in listening on http://127.0.0.1:${server.address.port}/ with ${file.path}")
}

private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.set("Content-Type", type)
    if (ex.requestMethod.equals("HEAD", true) || body.isEmpty()) {
        ex.sendResponseHeaders(code, -1)
    } else {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
private fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
private fun b64(s: String?) = Base64.getEncoder().encodeToString(s.orEmpty().toByteArray(Charsets.UTF_8))

/** One request: its parameters (query plus POST form, urlencoded or multipart) against the catalogue. */
private class Call(val ex: HttpExchange, val cat: Catalog, val added: Long) {
    val now = System.currentTimeMillis() / 1000
    val host: String = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
    val base = "http://$host"
    val p: Map<String, String> = run {
        val params = parseForm(ex.requestURI.rawQuery).toMutableMap()
        if (ex.requestMethod.equals("POST", true)) {
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (type.startsWith("multipart/", true)) {
                val boundary = type.substringAfter("boundary=", "").trim('"')
                body.split("--$boundary").forEach { part ->
                    val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
                    if (name != null) params[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                }
            } else {
                params += parseForm(body)
            }
        }
        // "action=get_live_streams&category_id=0" sent as one value still counts as its parts
        params["action"]?.takeIf { '&' in it }?.let { params += parseForm(it) }
        params
    }

    fun user(name: String?, pass: String?) = cat.users.find { it.username == name && it.password == pass }
    fun status(u: User): String {
        val s = u.status ?: "Active"
        return if (s.equals("Active", true) && (u.expDate ?: 0) in 1..now) "Expired" else s
    }
    fun active(u: User?) = u != null && status(u).equals("Active", true)

    fun json(value: Any, code: Int = 200) = send(ex, code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    fun answer() {
        val path = ex.requestURI.rawPath
        when (path) {
            "/player_api.php" -> playerApi()
            "/get.php" -> playlist()
            else -> media(path.trim('/').split('/').map(::dec))
        }
    }

    fun playerApi() {
        val u = user(p["username"], p["password"]) ?: return json(authFailed)
        val action = p["action"].orEmpty().substringBefore('&')
        if (action.isEmpty()) return json(login(u))
        if (!active(u)) return json(authFailed)
        val category = (p["category_id"] ?: p["cat_id"])?.takeIf { it.isNotBlank() && it != "0" }
        fun <T> List<T>.inCategory(id: (T) -> String) = filter { category == null || id(it) == category }
        when (action) {
            "get_live_categories" -> json(cat.liveCategories.map(::category))
            "get_vod_categories" -> json(cat.vodCategories.map(::category))
            "get_series_categories" -> json(cat.seriesCategories.map(::category))
            "get_live_streams" -> json(cat.live.inCategory { it.categoryId }.map(::live))
            "get_vod_streams" -> json(cat.vod.inCategory { it.categoryId }.map(::vod))
            "get_series" -> json(cat.series.inCategory { it.categoryId }.map(::series))
            "get_series_info" -> json(seriesInfo(p["series_id"]?.toIntOrNull()))
            "get_vod_info" -> json(vodInfo((p["vod_id"] ?: p["stream_id"] ?: p["id"] ?: p[""])?.toIntOrNull()))
            "get_short_epg" -> json(mapOf("epg_listings" to epg(p["stream_id"]?.toIntOrNull(), true, p["limit"]?.toIntOrNull() ?: 4)))
            "get_simple_data_table" -> json(mapOf("epg_listings" to epg(p["stream_id"]?.toIntOrNull(), false, p["limit"]?.toIntOrNull())))
            else -> json(mapOf("error" to "unknown action $action"), 400)
        }
    }

    // active_cons is always "0", and max_connections is only reported, never checked. Any number
    // of parallel streams on one login are served, where a real Xtream-style panel counts open
    // connections against that limit.
    fun login(u: User) = mapOf(
        "user_info" to mapOf(
            "username" to u.username, "password" to u.password, "message" to "", "auth" to 1, "status" to status(u),
            "exp_date" to u.expDate?.takeIf { it > 0 }?.toString(), "is_trial" to (u.isTrial ?: 0).toString(),
            "active_cons" to "0", "created_at" to added.toString(), "max_connections" to (u.maxConnections ?: 1).toString(),
            "allowed_output_formats" to listOf("m3u8", "ts")
        ),
        "server_info" to mapOf(
            "url" to host.substringBeforeLast(':'), "port" to host.substringAfterLast(':', "80"), "https_port" to "",
            "server_protocol" to "http", "rtmp_port" to "", "timezone" to ZoneId.systemDefault().id,
            "timestamp_now" to now, "time_now" to dateTime.format(Instant.ofEpochSecond(now))
        )
    )

    fun category(c: Category) = mapOf("category_id" to c.categoryId, "category_name" to c.categoryName, "parent_id" to (c.parentId ?: 0))

    fun live(l: Live) = mapOf(
        "num" to cat.live.indexOf(l) + 1, "name" to l.name, "stream_type" to "live", "stream_id" to l.streamId,
        "stream_icon" to l.streamIcon.orEmpty(), "epg_channel_id" to l.epgChannelId, "added" to added.toString(),
        "category_id" to l.categoryId, "custom_sid" to "", "tv_archive" to 0, "direct_source" to "", "tv_archive_duration" to 0
    )

    fun vod(v: Vod) = mapOf(
        "num" to cat.vod.indexOf(v) + 1, "name" to v.name, "stream_type" to "movie", "stream_id" to v.streamId,
        "stream_icon" to v.streamIcon.orEmpty(), "rating" to (v.rating ?: 0.0).toString(), "rating_5based" to (v.rating ?: 0.0) / 2,
        "added" to added.toString(), "category_id" to v.categoryId, "container_extension" to v.containerExtension,
        "year" to v.year.orEmpty(), "tmdb" to "", "custom_sid" to "", "direct_source" to ""
    )

    fun series(s: Series) = mapOf(
        "num" to cat.series.indexOf(s) + 1, "name" to s.name, "series_id" to s.seriesId, "cover" to s.cover.orEmpty(),
        "plot" to s.plot.orEmpty(), "cast" to "", "director" to "", "genre" to s.genre.orEmpty(),
        "releaseDate" to s.releaseDate.orEmpty(), "release_date" to s.releaseDate.orEmpty(), "last_modified" to added.toString(),
        "rating" to (s.rating ?: 0.0).toString(), "rating_5based" to (s.rating ?: 0.0) / 2, "backdrop_path" to emptyList<String>(),
        "youtube_trailer" to "", "episode_run_time" to (s.seasons.firstOrNull()?.episodes?.firstOrNull()?.durationMin ?: 0).toString(),
        "category_id" to s.categoryId, "year" to s.releaseDate.orEmpty().take(4), "tmdb" to ""
    )

    fun duration(min: Int?) = "%02d:%02d:00".format((min ?: 0) / 60, (min ?: 0) % 60)

    fun seriesInfo(id: Int?): Map<String, Any> {
        val s = cat.series.find { it.seriesId == id } ?: return mapOf("seasons" to emptyList<Any>(), "info" to emptyMap<String, Any>(), "episodes" to emptyMap<String, Any>())
        return mapOf(
            "seasons" to s.seasons.map {
                mapOf("season_number" to it.seasonNumber, "name" to "Temporada ${it.seasonNumber}", "episode_count" to it.episodes.size,
                    "id" to it.seasonNumber, "cover" to s.cover.orEmpty(), "cover_big" to s.cover.orEmpty(), "air_date" to s.releaseDate.orEmpty())
            },
            "info" to series(s) - "num" - "series_id",
            "episodes" to s.seasons.associate { season ->
                season.seasonNumber.toString() to season.episodes.map { e ->
                    mapOf(
                        "id" to e.id.toString(), "episode_num" to e.episodeNum, "title" to e.title, "container_extension" to e.containerExtension,
                        "season" to season.seasonNumber, "added" to added.toString(), "custom_sid" to "", "direct_source" to "",
                        "info" to mapOf("movie_image" to s.cover.orEmpty(), "plot" to e.plot.orEmpty(), "duration_secs" to (e.durationMin ?: 0) * 60,
                            "duration" to duration(e.durationMin), "rating" to (s.rating ?: 0.0).toString())
                    )
                }
            }
        )
    }

    fun vodInfo(id: Int?): Map<String, Any> {
        val v = cat.vod.find { it.streamId == id } ?: return mapOf("info" to emptyMap<String, Any>(), "movie_data" to emptyMap<String, Any>())
        val icon = v.streamIcon.orEmpty()
        return mapOf(
            "info" to mapOf(
                "name" to v.name, "movie_image" to icon, "cover_big" to icon, "backdrop_path" to listOf(icon).filter { it.isNotBlank() },
                "plot" to v.plot.orEmpty(), "genre" to v.genre.orEmpty(), "rating" to (v.rating ?: 0.0).toString(), "releasedate" to v.year.orEmpty(),
                "year" to v.year.orEmpty(), "duration_secs" to (v.durationMin ?: 0) * 60, "duration" to duration(v.durationMin), "tmdb_id" to ""
            ),
            "movie_data" to mapOf(
                "stream_id" to v.streamId, "name" to v.name, "added" to added.toString(), "category_id" to v.categoryId,
                "container_extension" to v.containerExtension, "custom_sid" to "", "direct_source" to ""
            )
        )
    }

    /** Programmes of the stream's channel; start_min counts from now rounded down to the half hour. */
    fun epg(streamId: Int?, onlyUpcoming: Boolean, limit: Int?): List<Map<String, Any>> {
        val channel = cat.live.find { it.streamId == streamId }?.epgChannelId ?: return emptyList()
        // Programme times are not stored; each request rebuilds them from the current half hour. A
        // listing with start_min 0 at 14:47 starts at 14:30, while a real server keeps fixed
        // broadcast times.
        val anchor = now - now % 1800
        return cat.epg?.get(channel).orEmpty().sortedBy { it.startMin }.map { pr ->
            val start = anchor + pr.startMin * 60L
            val stop = start + pr.durationMin * 60L
            mapOf(
                "id" to "$start$streamId", "epg_id" to channel, "title" to b64(pr.title), "lang" to "",
                "start" to dateTime.format(Instant.ofEpochSecond(start)), "end" to dateTime.format(Instant.ofEpochSecond(stop)),
                "description" to b64(pr.description), "channel_id" to channel, "start_timestamp" to start.toString(),
                "stop_timestamp" to stop.toString(), "now_playing" to if (now in start until stop) 1 else 0, "has_archive" to 0
            )
        }.filter { !onlyUpcoming || (it["stop_timestamp"] as String).toLong() > now }
            .let { list -> if (limit != null && limit > 0) list.take(limit) else list }
    }

    fun playlist() {
        val u = user(p["username"], p["password"])
        if (!active(u)) return send(ex, 401, "text/plain", "Unauthorized\n".toByteArray())
        val plus = p["type"] != "m3u"
        val liveExt = if (p["output"] in setOf("m3u8", "hls")) "m3u8" else "ts"
        val creds = "${u!!.username}/${u.password}"
        val out = StringBuilder("#EXTM3U\n")
        fun entry(id: String, name: String, logo: String?, group: String, url: String) {
            out.append("#EXTINF:-1")
            if (plus) out.append(" tvg-id=\"$id\" tvg-name=\"$name\" tvg-logo=\"${logo.orEmpty()}\" group-title=\"$group\"")
            out.append(",$name\n$url\n")
        }
        fun group(list: List<Category>, id: String) = list.find { it.categoryId == id }?.categoryName.orEmpty()
        cat.live.forEach { entry(it.epgChannelId.orEmpty(), it.name, it.streamIcon, group(cat.liveCategories, it.categoryId), "$base/live/$creds/${it.streamId}.$liveExt") }
        cat.vod.forEach { entry("", it.name, it.streamIcon, group(cat.vodCategories, it.categoryId), "$base/movie/$creds/${it.streamId}.${it.containerExtension}") }
        cat.series.forEach { s ->
            s.seasons.forEach { season ->
                season.episodes.forEach { e ->
                    val name = "%s S%02dE%02d".format(s.name, season.seasonNumber, e.episodeNum)
                    entry("", name, s.cover, group(cat.seriesCategories, s.categoryId), "$base/series/$creds/${e.id}.${e.containerExtension}")
                }
            }
        }
        send(ex, 200, "audio/x-mpegurl; charset=utf-8", out.toString().toByteArray())
    }

    /** /live|movie|series/{u}/{p}/{id}.{ext}, or the legacy live form /{u}/{p}/{id}.{ext}. */
    fun media(seg: List<String>) {
        val parts = if (seg.size == 3) listOf("live") + seg else seg
        if (parts.size != 4 || parts[0] !in setOf("live", "movie", "series")) return send(ex, 404, "text/plain", "Not found\n".toByteArray())
        val (kind, name, pass, file) = parts
        if (!active(user(name, pass))) return send(ex, 401, "text/plain", "Unauthorized\n".toByteArray())
        val id = file.substringBefore('.').toIntOrNull()
        val ext = file.substringAfter('.', "ts").lowercase()
        val known = when (kind) {
            "live" -> cat.live.any { it.streamId == id }
            "movie" -> cat.vod.any { it.streamId == id }
            else -> cat.series.any { s -> s.seasons.any { season -> season.episodes.any { it.id == id } } }
        }
        if (!known) return send(ex, 404, "text/plain", "Not found\n".toByteArray())
        val label = "$kind $id".toByteArray()
        when (ext) {
            // a one-segment HLS playlist whose segment is the .ts form of the same path
            "m3u8" -> send(ex, 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n$id.ts\n#EXT-X-ENDLIST\n".toByteArray())
            // MPEG-TS null packets (PID 0x1FFF), the label in the first payload
            "ts" -> send(ex, 200, "video/mp2t", ByteArray(188 * 8) { i ->
                when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> if (i - 4 < label.size) label[i - 4].toInt() else 0xFF }.toByte()
            })
            // an ftyp box and a free box holding the label
            "mp4", "m4v", "mov" -> send(ex, 200, "video/mp4", box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp42".toByteArray()) + box("free", label))
            // the EBML header's magic number, then the label
            "mkv" -> send(ex, 200, "video/x-matroska", byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + label)
            else -> send(ex, 200, "application/octet-stream", label)
        }
    }

    fun box(type: String, payload: ByteArray): ByteArray {
        val size = 8 + payload.size
        return byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()) + type.toByteArray() + payload
    }
}
