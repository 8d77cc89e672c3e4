package com.vellenix.plus

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * ROMs baixadas ou importadas: ficam em retro_roms/<plataforma>/ e o nome do arquivo serve de marcador
 * de "já baixado" no catálogo.
 */
object RetroRomCache {
    data class PreparedRom(val file: File, val title: String, val platform: String)

    data class DownloadProgress(val downloaded: Long, val total: Long) {
        val percent: Int get() = if (total > 0L) ((downloaded * 100L) / total).toInt() else 0
    }

    private const val DIR = "retro_roms"
    private const val MAX_ROM_BYTES = 1024L * 1024L * 1024L

    // Mesmos tempos do NativeGameHttpClient: 12 s para conectar, 90 s de leitura.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Pasta externa do app quando existe (o DownloadManager só grava lá), senão a interna.
     */
    fun rootDir(context: Context): File {
        val app = context.applicationContext
        return File(app.getExternalFilesDir(null) ?: app.filesDir, DIR)
    }

    fun romDir(context: Context, platformSlug: String): File =
        File(rootDir(context), relativeDir(platformSlug)).apply { mkdirs() }

    fun relativeDir(platformSlug: String): String = safeName(platformSlug.ifBlank { "outros" })

    /**
     * Nome de arquivo seguro: "Super Mario World.sfc" -> "Super_Mario_World.sfc".
     */
    fun safeName(value: String): String =
        value.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(120).ifBlank { "rom" }

    fun fileNameFor(url: String, title: String): String {
        val fromUrl = android.net.Uri.decode(url.substringBefore('?').substringAfterLast('/'))
        return safeName(if (fromUrl.contains('.')) fromUrl else "$title.zip")
    }

    fun cachedFile(context: Context, platformSlug: String, fileName: String): File? =
        File(romDir(context, platformSlug), safeName(fileName)).takeIf { it.isFile && it.length() > 0L }

    /**
     * Nomes (minúsculos) de todas as ROMs já guardadas, de qualquer plataforma.
     */
    fun preparedMarkers(context: Context): Set<String> {
        return rootDir(context).walkTopDown().filter { it.isFile && it.length() > 0L && !it.name.endsWith(".part") }
            .map { it.name.lowercase(Locale.ROOT) }.toSet()
    }

    /**
     * Usa a cópia local quando existe; senão baixa a URL para um .part e renomeia no fim.
     */
    fun prepare(
        context: Context,
        url: String,
        title: String,
        platform: String,
        platformSlug: String,
        fileName: String = fileNameFor(url, title),
        onProgress: ((DownloadProgress) -> Unit)? = null
    ): PreparedRom {
        cachedFile(context, platformSlug, fileName)?.let { return PreparedRom(it, title, platform) }
        require(url.startsWith("http://", true) || url.startsWith("https://", true)) { "ROM sem endereço de download" }
        val target = File(romDir(context, platformSlug), safeName(fileName))
        val partial = File(target.parentFile, target.name + ".part")
        partial.delete()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code} ao baixar ROM")
            val body = response.body ?: error("ROM vazia")
            val total = body.contentLength()
            body.byteStream().use { input ->
                partial.outputStream().buffered(128 * 1024).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        if (copied > MAX_ROM_BYTES) error("ROM acima do limite")
                        output.write(buffer, 0, read)
                        onProgress?.invoke(DownloadProgress(copied, total))
                    }
                }
            }
        }
        if (partial.length() <= 0L) {
            partial.delete()
            error("ROM vazia")
        }
        if (target.exists()) target.delete()
        if (!partial.renameTo(target)) {
            partial.copyTo(target, overwrite = true)
            partial.delete()
        }
        return PreparedRom(target, title, platform)
    }

    /**
     * ROM escolhida pelo usuário: copia para a pasta da plataforma; o título vem do nome do arquivo.
     */
    fun importLocal(context: Context, source: File, platform: String, platformSlug: String): PreparedRom {
        require(source.isFile && source.length() > 0L) { "Arquivo de ROM inválido" }
        val target = File(romDir(context, platformSlug), safeName(source.name))
        if (source.absolutePath != target.absolutePath) source.copyTo(target, overwrite = true)
        return PreparedRom(target, source.nameWithoutExtension.replace('_', ' '), platform)
    }
}
