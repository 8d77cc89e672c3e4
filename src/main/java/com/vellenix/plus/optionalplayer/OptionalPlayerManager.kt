/*
 * Manages an optional external VLC player: it stores the player choice for each mode, fetches and
 * caches a server manifest that describes the VLC APK for the device ABI, downloads and verifies
 * that APK, and hands playback to VlcBridgeActivity when VLC is chosen. Manifest loads and
 * downloads run one at a time on a single background thread, and their results come back on the
 * main thread. parseManifest validates every manifest, both when it is fetched and when it is
 * reread from cache. A download resumes from a .part file and must pass size, SHA-256, package,
 * version and signer checks before it is renamed to the final APK name that cachedApk also builds.
 */
package com.vellenix.plus.optionalplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.widget.Toast
import com.vellenix.plus.AppHttpClientFactory
import com.vellenix.plus.SharedPlayerManager
import com.vellenix.plus.TheFullTvApp
import com.vellenix.plus.VxEndpointRuntime
import com.vellenix.plus.XtreamPlaybackUrlResolver
import com.vellenix.plus.mobile.IPTVRepo
import com.vellenix.plus.mobile.LivePlayerHandoff
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds no instance state apart from the shared executor and the lazily built HTTP client, so all
 * persistent state lives in SharedPreferences and in the cache directory.
 */
object OptionalPlayerManager {
    /**
     * Intent extra keys written here when launching VlcBridgeActivity, both for playback handoff
     * and for install-only or forced-update launches.
     */
    const val EXTRA_MODE = "optional_player_mode"
    const val EXTRA_TYPE = "optional_player_type"
    const val EXTRA_URL = "optional_player_url"
    const val EXTRA_TITLE = "optional_player_title"
    const val EXTRA_LOGO = "optional_player_logo"
    const val EXTRA_CATEGORY = "optional_player_category"
    const val EXTRA_POSITION = "optional_player_position"
    const val EXTRA_DURATION = "optional_player_duration"
    const val EXTRA_HEADERS = "optional_player_headers"
    const val EXTRA_SERIES_NAME = "optional_player_series_name"
    const val EXTRA_SEASON = "optional_player_season"
    const val EXTRA_EPISODE = "optional_player_episode"
    const val EXTRA_INSTALL_ONLY = "optional_player_install_only"
    const val EXTRA_FORCE_UPDATE = "optional_player_force_update"

    const val MODE_TV = ""
    const val MODE_MOBILE = "mobile"
    const val TYPE_LIVE = "live"
    const val TYPE_MOVIE = "movie"
    const val TYPE_SERIES = "series"
    const val PLAYER_DEFAULT = "default"
    const val PLAYER_VLC = ""
    const val VLC_PACKAGE = "org.videolan.vlc"

    /**
     * Preference file that holds the last raw manifest JSON. It is written only after a fetched
     * manifest has parsed successfully.
     */
    private const val PREF_CACHE = "optional_player_manifest"
    private const val KEY_MANIFEST = "manifest"
    /**
     * Separate preference files keep the player choice independent for the TV and mobile
     * experiences.
     */
    private const val PREF_PLAYER = "player"
    private const val PREF_PLAYER_MOBILE = "mobile_experience_player"
    private const val KEY_SELECTED = "preferred_player"
    private const val VLC_CERT_SHA256 = ""
    /**
     * 32 MiB of headroom that must remain free beyond the bytes still to be downloaded.
     */
    private const val MIN_FREE_MARGIN = 32L * 1024L * 1024L
    private const val CACHE_DIR = "optional_player"

    /**
     * A single thread means a manifest fetch and an APK download never run concurrently, and two
     * downloads never write the same .part file at once.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()
    /**
     * The client is built on first use from the application instance, with longer read timeouts
     * for large APK transfers.
     */
    private val http: OkHttpClient by lazy {
        AppHttpClientFactory.newBuilder(TheFullTvApp.getInstance().applicationContext)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * versionCode is copied from the selected file's entry, not taken straight from the manifest
     * root. See parseManifest.
     */
    data class VlcManifest(
        val version: String,
        val versionCode: Long,
        val minAppVersionCode: Long,
        val packageName: String,
        val selectedFile: VlcFile
    )

    data class VlcFile(
        val abi: String,
        val file: String,
        val size: Long,
        val sha256: String,
        val versionCode: Long
    )

    /**
     * One download reports Status and Progress updates, then ends with exactly one Ready or Error.
     * Every state is delivered on the main thread.
     */
    sealed class DownloadState {
        data class Status(val label: String): DownloadState()
        data class Progress(val downloaded: Long, val total: Long): DownloadState()
        data class Ready(val file: File, val manifest: VlcManifest): DownloadState()
        data class Error(val message: String): DownloadState()
    }

    /**
     * Any mode other than MODE_MOBILE, including MODE_TV, uses the TV preference file.
     */
    fun preferences(context: Context, mode: String): SharedPreferences =
        context.getSharedPreferences(
            if (mode == MODE_MOBILE) PREF_PLAYER_MOBILE else PREF_PLAYER,
            Context.MODE_PRIVATE
        )

    /**
     * Returns PLAYER_DEFAULT when nothing has been stored yet.
     */
    fun selected(context: Context, mode: String): String =
        preferences(context, mode).getString(KEY_SELECTED, PLAYER_DEFAULT) ?: PLAYER_DEFAULT

    /**
     * Any value other than PLAYER_VLC is stored as PLAYER_DEFAULT, so only the two known choices
     * can ever be persisted.
     */
    fun select(context: Context, mode: String, player: String) {
        preferences(context, mode).edit()
            .putString(
                KEY_SELECTED,
                if (player != PLAYER_VLC) PLAYER_DEFAULT else PLAYER_VLC
            )
            .apply()
    }

    fun isVlcSelected(context: Context, mode: String): Boolean =
        selected(context, mode) == PLAYER_VLC

    /**
     * Returns the installed VLC package only when its signer passes hasOfficialVlcSignature. A
     * missing package makes getPackageInfo throw NameNotFoundException, which is caught here and
     * becomes null, just like a signature mismatch.
     */
    @Suppress("DEPRECATION")
    fun installedInfo(context: Context): PackageInfo? = try {
        // Android P and later report signers through signingInfo when asked with
        // GET_SIGNING_CERTIFICATES. Older versions only fill the deprecated signatures array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else PackageManager.GET_SIGNATURES
        // Android 13 added the PackageInfoFlags overload. The int overload remains for older
        // devices.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                VLC_PACKAGE,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            context.packageManager.getPackageInfo(VLC_PACKAGE, flags)
        }
        if (hasOfficialVlcSignature(info)) info else null
    } catch (e: Throwable) {
        null
    }

    fun installedVersion(context: Context): String = installedInfo(context)?.versionName.orEmpty()

    /**
     * Returns 0 when VLC is absent or unverified, so any cached manifest versionCode above 0 then
     * counts as newer.
     */
    fun installedVersionCode(context: Context): Long {
        val info = installedInfo(context) ?: return 0L
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
    }

    /**
     * Re-parses the stored JSON instead of keeping a parsed copy, so the ABI, package and
     * minimum-app-version checks are applied again on every read. A blank or invalid cache gives
     * null.
     */
    fun cachedManifest(context: Context): VlcManifest? = runCatching {
        val raw = context.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE)
            .getString(KEY_MANIFEST, "")
            .orEmpty()
        parseManifest(raw)
    }.getOrNull()

    /**
     * Build.SUPPORTED_ABIS is ordered by device preference, so the first ABI that the VLC build
     * list accepts is chosen. The result is null when none match.
     */
    fun detectAbi(): String? {
        val supportedAbis = listOf(
            "",
            "armeabi-v7a",
            ""
        )
        return Build.SUPPORTED_ABIS.firstOrNull { it in supportedAbis }
    }

    /**
     * Delivers a fresh manifest when possible and otherwise falls back to the cached one. The
     * callback always runs on the main thread, once.
     */
    fun loadManifest(context: Context, callback: (Result<VlcManifest>) -> Unit) {
        val appContext = context.applicationContext
        backgroundExecutor.execute {
            val result = runCatching {
                VxEndpointRuntime.init(appContext)
                val url = VxEndpointRuntime.appRoute("optional_player", mapOf("action" to "manifest"))
                val request = Request.Builder().url(url).get().build()
                // A non-2xx status throws inside runCatching and so also leads to the cache
                // fallback below.
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException(httpMessage(response.code))
                    val raw = response.body?.string().orEmpty()
                    val manifest = parseManifest(raw)
                    // The raw body is cached only after parseManifest has accepted it, so an
                    // invalid server reply never overwrites a good cached manifest.
                    appContext.getSharedPreferences(PREF_CACHE, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_MANIFEST, raw)
                        .apply()
                    manifest
                }
            }.recoverCatching { error ->
                cachedManifest(appContext)?.let { return@recoverCatching it }
                throw IllegalStateException(
                    "Não foi possível consultar o VLC no painel. Verifique a internet e tente novamente."
                )
            }
            // The caller's context is kept only to choose the delivery path: runOnUiThread for an
            // Activity, otherwise a main-looper Handler.
            val activity = context as? Activity
            activity?.runOnUiThread { callback(result) } ?: Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure throws with a user-facing message. The
     * order is: non-blank body, status flag, device ABI, a files object with an entry for that
     * ABI, file fields, package name, minimum app version.
     */
    private fun parseManifest(raw: String): VlcManifest {
        if (raw.isBlank()) throw IllegalStateException("Manifesto do VLC indisponível.")
        val json = JSONObject(raw)
        if (!json.optBoolean("", true)) {
            throw IllegalStateException(json.optString("message", "Manifesto do VLC indisponível."))
        }
        val abi = detectAbi() ?: throw IllegalStateException(
            "Arquitetura do aparelho incompatível com o VLC disponível."
        )
        val files = json.optJSONObject("files")
            ?: throw IllegalStateException("Manifesto do VLC inválido.")
        // The file entry is looked up by the ABI string returned by detectAbi, so the keys under
        // "files" must match those ABI names exactly.
        val fileJson = files.optJSONObject(abi)
            ?: throw IllegalStateException("Não existe pacote VLC para ${abi}.")
        val file = VlcFile(
            abi = abi,
            file = fileJson.optString("file").trim(),
            size = fileJson.optLong("size", 0L),
            sha256 = fileJson.optString("sha256").trim().lowercase(Locale.ROOT),
            versionCode = fileJson.optLong("versionCode", json.optLong("versionCode", 0L))
        )
        // The hash must be exactly 64 lowercase hex characters after the lowercase step above.
        // Uppercase hex is accepted because it has already been lowercased.
        if (file.file.isBlank() || file.size <= 0L || !file.sha256.matches(Regex("[0-9a-f]{64}"))) {
            throw IllegalStateException("Dados do pacote VLC estão inválidos.")
        }
        val manifest = VlcManifest(
            version = json.optString("version", "").ifBlank { "desconhecida" },
            versionCode = file.versionCode,
            minAppVersionCode = json.optLong("minAppVersionCode", 1L),
            packageName = json.optString("package", VLC_PACKAGE),
            selectedFile = file
        )
        // A manifest without "package" defaults to VLC_PACKAGE and passes. Any other package name
        // is rejected.
        if (manifest.packageName != VLC_PACKAGE) {
            throw IllegalStateException("Pacote VLC não autorizado pelo aplicativo.")
        }
        // 112 is this app's own version code
        if (manifest.minAppVersionCode > 112L) {
            throw IllegalStateException(
                "Atualize o THEFULLTV antes de instalar esta versão do VLC."
            )
        }
        return manifest
    }

    /**
     * Downloads and verifies the manifest's APK in the background and reports through
     * DownloadState. The final file is reused without any network traffic when its size and hash
     * already match.
     */
    fun download(context: Context, manifest: VlcManifest, callback: (DownloadState) -> Unit) {
        val appContext = context.applicationContext
        backgroundExecutor.execute {
            try {
                postStatus(callback, "Verificando arquivos")
                val cacheDir = File(appContext.cacheDir, CACHE_DIR).apply { mkdirs() }
                // The same abi-versionCode naming is used by cachedApk. The two must stay in sync
                // or the installer will not find the file.
                val finalFile = File(cacheDir, "${manifest.selectedFile.abi}-${manifest.versionCode}.apk")
                val partialFile = File(cacheDir, "${finalFile.name}.part")

                // Removes everything except the current target and its partial file, which clears
                // APKs from older versions or other ABIs.
                cacheDir.listFiles()?.forEach { item ->
                    if (item != finalFile && item != partialFile) item.delete()
                }
                if (finalFile.isFile &&
                    finalFile.length() == manifest.selectedFile.size &&
                    sha256(finalFile).equals(manifest.selectedFile.sha256, true)
                ) {
                    postReady(callback, finalFile, manifest)
                    return@execute
                }
                // A final file that failed the size or hash check is discarded so it cannot be
                // mistaken for a good download later.
                if (finalFile.exists()) finalFile.delete()

                // Resumes from the partial file, capped at the expected size. Example: size 40 MiB
                // with 15 MiB already on disk gives startedAt 15728640 and a Range request from
                // that byte.
                var startedAt = if (partialFile.isFile) {
                    minOf(partialFile.length(), manifest.selectedFile.size)
                } else 0L

                val remainingBytes = manifest.selectedFile.size - startedAt
                val freeBytes = availableBytes(cacheDir)
                // Only the remaining bytes plus the margin must fit. With 25 MiB left, 57 MiB must
                // be free. The message still quotes the full size plus the margin.
                if (freeBytes < remainingBytes + MIN_FREE_MARGIN) {
                    throw IllegalStateException(
                        "Espaço insuficiente. Libere pelo menos ${formatBytes(
                            manifest.selectedFile.size + MIN_FREE_MARGIN
                        )}."
                    )
                }

                postStatus(callback, "Preparando download")
                VxEndpointRuntime.init(appContext)
                val url = VxEndpointRuntime.appRoute(
                    "optional_player",
                    mapOf("action" to "download", "" to manifest.selectedFile.abi)
                )
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .apply {
                        if (startedAt > 0L) header("Range", "bytes=$startedAt-")
                    }
                    .build()

                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException(httpMessage(response.code))
                    // Appending happens only when a resume was requested and the server answered
                    // 206 Partial Content. A plain 200 means the body is the whole file, so the
                    // partial file is truncated and counting restarts at 0.
                    val append = startedAt > 0L && response.code == 206
                    if (!append && partialFile.exists()) partialFile.delete()
                    if (!append) startedAt = 0L
                    val body = response.body ?: throw IllegalStateException(
                        "Resposta vazia durante o download."
                    )
                    FileOutputStream(partialFile, append).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(128 * 1024)
                            // The count starts at the resumed offset so that progress reflects the
                            // whole file, not just this response.
                            var downloaded = startedAt
                            var lastUpdate = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                val now = System.currentTimeMillis()
                                // Progress is throttled to about one post every 180 ms. Because
                                // lastUpdate starts at 0, the first chunk always reports, and
                                // reaching the full size always reports too.
                                if (now - lastUpdate >= 180L || downloaded >= manifest.selectedFile.size) {
                                    postProgress(
                                        callback,
                                        downloaded,
                                        manifest.selectedFile.size
                                    )
                                    lastUpdate = now
                                }
                            }
                            // Forces the bytes to disk before the length and hash checks read the
                            // file back.
                            output.fd.sync()
                        }
                    }
                }

                postStatus(callback, "Verificando arquivo")
                // A short file is kept so the next attempt can resume from it. Only content
                // failures below delete the partial file.
                if (partialFile.length() != manifest.selectedFile.size) {
                    throw IllegalStateException(
                        "O download foi interrompido. Toque em Tentar novamente para continuar."
                    )
                }
                if (!sha256(partialFile).equals(manifest.selectedFile.sha256, true)) {
                    partialFile.delete()
                    throw IllegalStateException("O arquivo recebido falhou na verificação de segurança.")
                }
                // Even after a hash match, the APK must parse as the expected package with at
                // least the manifest versionCode and an accepted signer.
                if (!validApk(appContext, partialFile, manifest)) {
                    partialFile.delete()
                    throw IllegalStateException("O pacote VLC recebido é inválido ou incompatível.")
                }
                // renameTo can fail, for example if the target cannot be replaced, so a copy
                // followed by delete is the fallback.
                if (!partialFile.renameTo(finalFile)) {
                    partialFile.copyTo(finalFile, overwrite = true)
                    partialFile.delete()
                }
                postReady(callback, finalFile, manifest)
            } catch (error: Throwable) {
                // Every failure in this task, including HTTP and space errors, becomes a single
                // Error state with the exception's message, or a generic one if that is blank.
                postError(callback, friendlyError(error))
            }
        }
    }

    /**
     * Each post goes to the same main looper, so callbacks arrive in the order they were posted.
     */
    private fun postStatus(callback: (DownloadState) -> Unit, label: String) {
        Handler(Looper.getMainLooper()).post { callback(DownloadState.Status(label)) }
    }

    private fun postProgress(
        callback: (DownloadState) -> Unit,
        downloaded: Long,
        total: Long
    ) {
        Handler(Looper.getMainLooper()).post {
            callback(DownloadState.Progress(downloaded, total))
        }
    }

    private fun postReady(callback: (DownloadState) -> Unit, file: File, manifest: VlcManifest) {
        Handler(Looper.getMainLooper()).post { callback(DownloadState.Ready(file, manifest)) }
    }

    private fun postError(callback: (DownloadState) -> Unit, message: String) {
        Handler(Looper.getMainLooper()).post { callback(DownloadState.Error(message)) }
    }

    /**
     * Builds the path only. It does not check whether the file exists or matches the manifest.
     */
    fun cachedApk(context: Context, manifest: VlcManifest): File =
        File(File(context.cacheDir, CACHE_DIR), "${manifest.selectedFile.abi}-${manifest.versionCode}.apk")

    /**
     * Deletes finished APKs and partial files alike, so the next download starts from zero.
     */
    fun clearCachedApks(context: Context) {
        File(context.cacheDir, CACHE_DIR).listFiles()?.forEach { it.delete() }
    }

    /**
     * Returns false when VLC is not selected or no playable URL can be derived, leaving the caller
     * to continue with its own player. On true, the calling activity has already been finished.
     */
    fun routeIfSelected(
        activity: Activity,
        source: Intent,
        type: String,
        mode: String
    ): Boolean {
        if (!isVlcSelected(activity, mode)) return false
        val playback = playbackData(activity, source, type, mode) ?: return false

        if (type == TYPE_LIVE) {
            if (mode == MODE_MOBILE) {
                // In mobile mode the live preview player is taken out of the handoff by URL,
                // paused, and returned, so it does not keep playing behind VLC. Any failure is
                // ignored.
                runCatching {
                    LivePlayerHandoff.takeForFullscreen(source.getStringExtra("url").orEmpty())
                        ?.let { session ->
                            session.player.playWhenReady = false
                            session.player.pause()
                            LivePlayerHandoff.returnToPreview(session)
                        }
                }
            } else {
                runCatching { SharedPlayerManager.pauseAndDetach() }
            }
        }

        activity.startActivity(
            Intent(activity, VlcBridgeActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_URL, playback.url)
                putExtra(EXTRA_TITLE, playback.title)
                putExtra(EXTRA_LOGO, playback.logo)
                putExtra(EXTRA_CATEGORY, playback.category)
                putExtra(EXTRA_POSITION, playback.position)
                putExtra(EXTRA_DURATION, playback.duration)
                // Headers travel as a JSON object string, which vlcPlaybackUri later reads back.
                putExtra(EXTRA_HEADERS, org.json.JSONObject(playback.headers).toString())
                putExtra(EXTRA_SERIES_NAME, playback.seriesName)
                putExtra(EXTRA_SEASON, playback.season)
                putExtra(EXTRA_EPISODE, playback.episode)
            }
        )
        // The caller is finished so that returning from VLC does not land on a second copy of the
        // in-app player.
        activity.finish()
        return true
    }

    private data class PlaybackData(
        val url: String,
        val title: String,
        val logo: String,
        val category: String,
        val position: Long,
        val duration: Long,
        val headers: Map<String, String>,
        val seriesName: String,
        val season: Int,
        val episode: Int
    )

    /**
     * Collects URL, title, headers and resume position from the caller's intent extras. Returns
     * null only when the resolved URL is blank.
     */
    private fun playbackData(
        context: Context,
        intent: Intent,
        type: String,
        mode: String
    ): PlaybackData? {
        /**
         * A negative index is clamped to 0. An index beyond the playlist gives an empty URL and
         * therefore null.
         */
        val index = intent.getIntExtra("index", 0).coerceAtLeast(0)
        val playlist = intent.getStringArrayListExtra("playlist")
        val titles = intent.getStringArrayListExtra("titles")
        val rawUrl = if (type == TYPE_SERIES) {
            playlist?.getOrNull(index).orEmpty()
        } else {
            intent.getStringExtra("url").orEmpty()
        }
        /**
         * If resolution throws, the raw URL is used unchanged.
         */
        val resolvedUrl = runCatching { XtreamPlaybackUrlResolver.resolve(context, rawUrl) }
            .getOrDefault(rawUrl)
        if (resolvedUrl.isBlank()) return null

        val itemTitle = intent.getStringExtra("episode_title").orEmpty().ifBlank {
            titles?.getOrNull(index).orEmpty()
        }
        /**
         * Each type has its own title source. Any blank result falls back to "VLC Player".
         */
        val title = when (type) {
            TYPE_LIVE -> (intent.getStringExtra("nome") ?: intent.getStringExtra("canal_nome")).orEmpty()
            TYPE_SERIES -> itemTitle.ifBlank { intent.getStringExtra("serie_name").orEmpty() }
            else -> intent.getStringExtra("title").orEmpty()
        }.ifBlank { "VLC Player" }

        val headers = linkedMapOf<String, String>()
        val headersBundle = intent.getBundleExtra("headers")
            ?: intent.getBundleExtra("http_headers")
        headersBundle?.keySet()?.forEach { key ->
            val value = headersBundle.getString(key).orEmpty()
            if (value.isNotBlank()) headers[key] = value
        }
        /**
         * headers_json entries are applied after the bundle, so they replace bundle values with
         * the same exact key. Malformed JSON is silently skipped.
         */
        intent.getStringExtra("headers_json")?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val json = org.json.JSONObject(raw)
                json.keys().forEach { key ->
                    val value = json.optString(key)
                    if (value.isNotBlank()) headers[key] = value
                }
            }
        }
        /**
         * The User-Agent check ignores case, but the putIfAbsent calls below match keys exactly,
         * so a lowercase "referer" would sit alongside the added "Referer".
         */
        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            headers["User-Agent"] = if (type == TYPE_LIVE) {
                "Mozilla/5.0 (Linux; Android TV) THEFULLTV"
            } else {
                "Mozilla/5.0"
            }
        }
        if (type == TYPE_SERIES) {
            headers.putIfAbsent("Origin", "https://google.com")
            headers.putIfAbsent("Referer", "https://google.com/")
        }

        val positionKeys = listOf(
            "position",
            "resume_position",
            "start_position"
        )
        /**
         * Takes the first of these extras that is present, even if its value is 0. A later key is
         * not consulted once an earlier one exists.
         */
        val explicitPosition = positionKeys.firstNotNullOfOrNull { key ->
            if (intent.hasExtra(key)) intent.getLongExtra(key, 0L) else null
        } ?: 0L
        val savedPosition = if (type == TYPE_LIVE) {
            0L
        } else {
            // Series positions come from a preference file keyed by the resolved URL. Movies use
            // the mode-specific repository. Any failure gives 0.
            runCatching {
                if (type == TYPE_SERIES) {
                    context.getSharedPreferences(
                        if (mode == MODE_MOBILE) "mobile_experience_series_cache" else "series_cache",
                        Context.MODE_PRIVATE
                    ).getLong("series_pos_$resolvedUrl", 0L)
                } else if (mode == MODE_MOBILE) {
                    IPTVRepo(context).getContinuePosition(type, resolvedUrl)
                } else {
                    com.vellenix.plus.IPTVRepo(context).getContinueWatchingPosition(
                        type,
                        resolvedUrl
                    )
                }
            }.getOrDefault(0L)
        }

        return PlaybackData(
            url = resolvedUrl,
            title = title,
            logo = intent.getStringExtra("logo").orEmpty()
                .ifBlank { intent.getStringExtra("serie_cover").orEmpty() },
            category = intent.getStringExtra("category").orEmpty().ifBlank { itemTitle },
            position = if (type == TYPE_LIVE) 0L else maxOf(explicitPosition, savedPosition),
            duration = 0L,
            headers = headers,
            seriesName = intent.getStringExtra("serie_name").orEmpty(),
            season = intent.getIntExtra("season", -1),
            episode = intent.getIntExtra("episode", -1)
        )
    }

    /**
     * Builds a URI in the pipe form "url|Key=Value&Key=Value". Header pairs already in rawUrl are
     * kept as written, and JSON headers are added or override pairs with the same exact key.
     */
    fun vlcPlaybackUri(
        rawUrl: String,
        headersJson: String
    ): android.net.Uri {
        // Only the first pipe splits the URL and the header suffix. URL pairs without an "=" are
        // dropped.
        val splitAt = rawUrl.indexOf("|")
        val baseUrl = if (splitAt >= 0) rawUrl.substring(0, splitAt) else rawUrl
        val headers = linkedMapOf<String, String>()

        if (splitAt >= 0) {
            rawUrl.substring(splitAt + 1)
                .split("&")
                .forEach { part ->
                    val pair = part.split("=", limit = 2)
                    if (pair.size == 2) headers[pair[0]] = pair[1]
                }
        }

        // An invalid headersJson is ignored, leaving only the headers that were embedded in the
        // URL.
        runCatching {
            val json = JSONObject(headersJson)
            json.keys().forEach { key ->
                val value = json.optString(key)
                if (value.isBlank()) return@forEach

                // Header values are URL-encoded before being appended to the URI.
                val vlcKey = when {
                    key.equals("user-agent", true) -> "User-Agent"
                    key.equals("referer", true) -> "Referer"
                    key.equals("authorization", true) -> "Authorization"
                    key.equals("cookie", true) -> "Cookie"
                    key.equals("origin", true) -> "Origin"
                    else -> key
                }
                headers[vlcKey] = Uri.encode(value)
            }
        }

        val suffix = headers.entries.joinToString("&") { "${it.key}=${it.value}" }
        return Uri.parse(if (suffix.isBlank()) baseUrl else "$baseUrl|$suffix")
    }

    /**
     * Option indexes map to fixed positions. Items 2 and 3 exist only when a verified VLC is
     * installed, so those branches are only reachable then.
     */
    fun showChooser(
        activity: Activity,
        mode: String,
        onChanged: (() -> Unit)? = null
    ) {
        val info = installedInfo(activity)
        val selected = selected(activity, mode)
        val version = info?.versionName.orEmpty()
        val cached = cachedManifest(activity)
        // The update hint uses only the cached manifest and never hits the network, so it can be
        // stale until loadManifest runs again.
        val updateAvailable = info != null && cached != null &&
            installedVersionCode(activity) < cached.versionCode
        val options = mutableListOf<CharSequence>()
        options.add("Player padrão" + if (selected == PLAYER_DEFAULT) "" else "")
        val vlcMark = if (selected == PLAYER_VLC) "" else ""
        val installState = if (info == null) {
            "Não instalado"
        } else {
            "Instalado ${if (version.isNotBlank()) version else ""}"
        }
        options.add("" + vlcMark + "" + installState)
        if (info != null) {
            options.add(if (updateAvailable) "Atualizar VLC" else "Verificar atualização do VLC")
        }
        if (info != null) options.add("Remover VLC")

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Player")
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> {
                        select(activity, mode, PLAYER_DEFAULT)
                        onChanged?.invoke()
                    }
                    // Without an installed VLC, the choice is saved first and then the bridge is
                    // opened in install-only mode. The choice stays on VLC even if the install is
                    // abandoned.
                    1 -> {
                        if (info != null) {
                            select(activity, mode, PLAYER_VLC)
                            onChanged?.invoke()
                        } else {
                            select(activity, mode, PLAYER_VLC)
                            activity.startActivity(
                                Intent(activity, VlcBridgeActivity::class.java).apply {
                                    putExtra(EXTRA_MODE, mode)
                                    putExtra(EXTRA_INSTALL_ONLY, true)
                                }
                            )
                        }
                    }
                    // This option always forces an update check through the bridge, whether or not
                    // the cached manifest shows a newer version.
                    2 -> {
                        activity.startActivity(
                            Intent(activity, VlcBridgeActivity::class.java).apply {
                                putExtra(EXTRA_MODE, mode)
                                putExtra(EXTRA_INSTALL_ONLY, true)
                                putExtra(EXTRA_FORCE_UPDATE, true)
                            }
                        )
                    }
                    // The choice reverts to the default player before uninstalling, so playback
                    // never routes to a removed VLC. onChanged fires immediately, not when the
                    // uninstall finishes.
                    3 -> {
                        select(activity, mode, PLAYER_DEFAULT)
                        val intent = Intent(
                            Intent.ACTION_DELETE,
                            android.net.Uri.parse("package:$VLC_PACKAGE")
                        )
                        runCatching { activity.startActivity(intent) }.onFailure {
                            Toast.makeText(
                                activity,
                                "Não foi possível abrir a remoção do VLC.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        onChanged?.invoke()
                    }
                }
            }
            .setNegativeButton("Voltar", null)
            .create()
        // Moves focus to the list so D-pad navigation works as soon as the dialog appears.
        dialog.setOnShowListener {
            dialog.listView?.requestFocus()
        }
        dialog.show()
    }

    /**
     * Uses the same cached-manifest comparison as showChooser, so the two agree without any
     * network call.
     */
    fun statusText(context: Context, mode: String): String {
        val info = installedInfo(context)
        val selected = selected(context, mode)
        val cached = cachedManifest(context)
        val status = when {
            info == null -> "Não instalado"
            cached != null && installedVersionCode(context) < cached.versionCode ->
                "Atualização disponível"
            else -> "Instalado${info.versionName?.let { " • versão $it" } ?: ""}"
        }
        return "Player atual: ${if (selected == PLAYER_VLC) "" else "Player padrão"}\n" +
            "VLC Player • $status"
    }

    @Suppress("DEPRECATION")
    private fun validApk(context: Context, file: File, manifest: VlcManifest): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
        return info.packageName == manifest.packageName &&
            versionCode >= manifest.versionCode &&
            hasOfficialVlcSignature(info)
    }

    @Suppress("DEPRECATION")
    private fun hasOfficialVlcSignature(info: PackageInfo): Boolean = runCatching {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty().toList()
        } else {
            info.signatures.orEmpty().toList()
        }
        signatures.any { signature ->
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { String.format("", it) }
            digest.equals(VLC_CERT_SHA256, ignoreCase = true)
        }
    }.getOrDefault(false)

    /**
     * Streams the file in 128 KiB chunks so large APKs are never held in memory. The output is
     * lowercase hex, two characters per byte, matching how parseManifest normalizes hashes.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { String.format("%02x", it) }
    }

    /**
     * If StatFs fails, the result is 0, which makes the free-space check in download reject the
     * download.
     */
    private fun availableBytes(path: File): Long = runCatching {
        StatFs(path.absolutePath).availableBytes
    }.getOrDefault(0L)

    /**
     * Picks GB, MB or KB using 1024-based thresholds. Example: 40 MiB plus the 32 MiB margin is
     * 75497472 bytes, which falls in the MB branch as 72.0.
     */
    fun formatBytes(bytes: Long): String {
        val gb = 1024.0 * 1024.0 * 1024.0
        val mb = 1024.0 * 1024.0
        return when {
            bytes >= gb -> String.format(Locale.US, "", bytes / gb)
            bytes >= mb -> String.format(Locale.US, "", bytes / mb)
            bytes >= 1024 -> String.format(Locale.US, "", bytes / 1024.0)
            else -> "$bytes" + ""
        }
    }

    /**
     * 403, 404 and every 5xx code get specific messages. Any other code, including 416 for a
     * rejected Range request, falls to the generic message that includes the code.
     */
    private fun httpMessage(code: Int): String = when (code) {
        403 -> "O painel recusou a autorização do download."
        404 -> "O componente VLC não foi encontrado no painel."
        in 500..599 -> "O servidor do painel está temporariamente indisponível."
        else -> "Falha no download do VLC (HTTP $code)."
    }

    /**
     * A blank exception message is replaced by a generic connectivity hint. All other messages
     * pass through unchanged, including the Portuguese ones thrown in this object.
     */
    private fun friendlyError(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.isBlank() -> "Não foi possível baixar o VLC. Verifique a internet e tente novamente."
            else -> message
        }
    }
}
