/*
 * Downloads libretro emulator cores for the device's ARM ABI from the libretro nightly buildbot,
 * pulls the expected shared library out of the zip, and installs it in a per-ABI folder under the
 * app's code cache. ensureInstalled drives the process: it returns an already valid core, or
 * downloads the archive into the cache dir, extracts it to a hidden temp file, checks the ELF
 * header against the ABI and page size, and then moves it into place. The lookup methods accept
 * loose core names, normalize them, and treat a file as installed only if it passes the same ELF
 * check. lastInstallErrorMessage is written by ensureInstalled and read through lastInstallError.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.os.Build
import com.vellenix.plus.NativePageSizeCompat
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.Request

object LibretroCoreInstaller {
    private const val BUILD_BOT = "https://buildbot.libretro.com/nightly/android/latest"
    /**
     * Equals 100,663,296 bytes; download stops as soon as the streamed byte count passes it, even
     * if the server reported a smaller length.
     */
    private const val MAX_ARCHIVE_BYTES = 96L * 1024L * 1024L
    /**
     * Equals 167,772,160 bytes; it caps the extracted library size in extractExpectedCore.
     */
    private const val MAX_CORE_BYTES = 160L * 1024L * 1024L
    /**
     * currentAbi only picks from these, so a device without either ABI gets a blank ABI and
     * canInstall returns false.
     */
    private val supportedAbis = setOf("arm64-v8a", "armeabi-v7a")
    /**
     * installedCoreFiles deletes any other file ending in _libretro_android.so and lists only
     * these names.
     */
    private val allowedSoNames = setOf(
        "pcsx_rearmed_libretro_android.so",
        "snes9x_libretro_android.so",
        "mgba_libretro_android.so",
        "genesis_plus_gx_libretro_android.so",
    )

    data class InstallProgress(
        val percent: Int,
        val message: String,
    )

    private data class CoreSpec(
        val coreName: String,
        val archiveName: String,
        val soName: String,
        val displayName: String,
    )

    /**
     * Volatile so callers on other threads see the last value written inside the synchronized
     * ensureInstalled; an empty string means no error was recorded.
     */
    @Volatile
    private var lastInstallErrorMessage: String = ""

    /**
     * An unknown name gives null, which makes canInstall false and ensureInstalled and
     * installedCoreFile return null.
     */
    private fun specFor(coreName: String): CoreSpec? =
        when (normalize(coreName)) {
            "ps1" -> CoreSpec(
                coreName = "ps1",
                archiveName = "pcsx_rearmed_libretro_android.so.zip",
                soName = "pcsx_rearmed_libretro_android.so",
                displayName = "PCSX ReARMed",
            )
            "snes" -> CoreSpec(
                coreName = "snes",
                archiveName = "snes9x_libretro_android.so.zip",
                soName = "snes9x_libretro_android.so",
                displayName = "Snes9x",
            )
            "gba" -> CoreSpec(
                coreName = "gba",
                archiveName = "mgba_libretro_android.so.zip",
                soName = "mgba_libretro_android.so",
                displayName = "mGBA",
            )
            "megadrive" -> CoreSpec(
                coreName = "megadrive",
                archiveName = "genesis_plus_gx_libretro_android.so.zip",
                soName = "genesis_plus_gx_libretro_android.so",
                displayName = "Genesis Plus GX",
            )
            else -> null
        }

    fun canInstall(coreName: String): Boolean {
        return specFor(coreName) != null && currentAbi().isNotBlank()
    }

    /**
     * Walks SUPPORTED_ABIS in the device's preference order, so ["x86_64", "arm64-v8a"] yields
     * "arm64-v8a"; if no entry matches, the result is "".
     */
    fun currentAbi(): String {
        return Build.SUPPORTED_ABIS.firstOrNull { it.lowercase(Locale.ROOT) in supportedAbis }
            ?.lowercase(Locale.ROOT)
            .orEmpty()
    }

    fun displayName(coreName: String): String = specFor(coreName)?.displayName ?: coreName

    fun lastInstallError(): String = lastInstallErrorMessage

    fun installedCoreFile(context: Context, coreName: String): File? {
        val spec = specFor(coreName) ?: return null
        val abi = currentAbi()
        if (abi.isBlank()) return null
        val file = File(coreDir(context, abi), spec.soName)
        // A truncated, missing or wrong-architecture file counts as not installed.
        return file.takeIf { validateElf(it, abi) }
    }

    fun installedCorePath(context: Context, coreName: String): String =
        installedCoreFile(context, coreName)?.absolutePath.orEmpty()

    fun installedCoreFiles(context: Context): List<File> {
        val abi = currentAbi()
        if (abi.isBlank()) return emptyList()
        val dir = coreDir(context, abi)
        // Remove libretro cores that are not on the allowed list.
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith("_libretro_android.so", ignoreCase = true) && it.name !in allowedSoNames }
            ?.forEach { runCatching { it.delete() } }
        // The folder is listed again after the deletion, and the names are sorted
        // case-insensitively so the order is stable.
        return dir.listFiles()
            ?.filter { it.isFile && it.name in allowedSoNames && validateElf(it, abi) }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            .orEmpty()
    }

    /**
     * Locks on the object so concurrent installs cannot share the same temp file and archive
     * paths.
     */
    @Synchronized
    fun ensureInstalled(
        context: Context,
        coreName: String,
        onProgress: ((InstallProgress) -> Unit)? = null,
    ): File? {
        val appContext = context.applicationContext
        val spec = specFor(coreName) ?: return null
        val abi = currentAbi()
        if (abi.isBlank()) return null

        // Fast path: a valid core already exists, so the old error is cleared and progress jumps
        // to 100.
        installedCoreFile(appContext, coreName)?.let {
            lastInstallErrorMessage = ""
            onProgress?.invoke(InstallProgress(100, "${spec.displayName} pronto"))
            return it
        }

        val dir = coreDir(appContext, abi)
        dir.mkdirs()
        val target = File(dir, spec.soName)
        // Leftovers from an interrupted run are removed so extraction starts from an empty temp
        // file.
        val partial = File(dir, ".${spec.soName}.tmp")
        partial.delete()
        // For core "megadrive" on "arm64-v8a", this names the archive
        // libretro_megadrive_arm64-v8a.zip.
        val archive = File(appContext.mobileCacheDir, "libretro_${spec.coreName.replace('-', '_')}_$abi.zip")
        archive.delete()

        val sourceUrl = "$BUILD_BOT/$abi/${spec.archiveName}"
        lastInstallErrorMessage = ""
        return runCatching {
            onProgress?.invoke(InstallProgress(1, "Baixando ${spec.displayName} oficial"))
            download(sourceUrl, archive) { copied, total ->
                val progress = if (total > 0L) ((copied * 82L) / total).toInt().coerceIn(1, 82) else 8
                onProgress?.invoke(InstallProgress(progress, "Baixando ${spec.displayName} • $abi"))
            }
            // An archive under 4096 bytes cannot hold a valid core.
            check(archive.isFile && archive.length() in 4096L..MAX_ARCHIVE_BYTES) { "Pacote do core inválido" }
            onProgress?.invoke(InstallProgress(84, "Instalando ${spec.displayName}"))
            extractExpectedCore(archive, spec.soName, partial)
            check(validateElf(partial, abi)) { "Core incompatível com a ABI $abi" }
            // The old core is removed before the rename. If renameTo still fails, for example
            // across filesystems, the bytes are copied and the temp file is dropped.
            if (target.exists()) check(target.delete()) { "Não foi possível substituir o core antigo" }
            if (!partial.renameTo(target)) {
                partial.copyTo(target, overwrite = true)
                partial.delete()
            }
            // The final file is checked again; on failure it is deleted before check throws with
            // the message.
            check(validateElf(target, abi)) {
                target.delete()
                "Core extraído não passou na validação ELF"
            }
            // World-readable and executable but not writable, so the loader can map it and it is
            // not modified in place.
            target.setReadable(true, false)
            target.setExecutable(true, false)
            target.setWritable(false, false)
            // Records where the core came from and for which ABI, next to the core.
            File(dir, ".${spec.coreName}.source").writeText("$sourceUrl\n$abi\n")
            lastInstallErrorMessage = ""
            onProgress?.invoke(InstallProgress(100, "${spec.displayName} instalado"))
            target
        }.onFailure {
            lastInstallErrorMessage = it.message ?: it.javaClass.simpleName
            partial.delete()
        }.also {
            archive.delete()
        }.getOrNull()
    }

    /**
     * Streams the response body to out in 128 KiB chunks and calls progress after each chunk with
     * the running byte count and the reported length. It throws on a non-2xx status, a missing
     * body or oversized data.
     */
    private fun download(url: String, out: File, progress: (Long, Long) -> Unit) {
        val client = AppHttp.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).header("User-Agent", "THEFULL-Mobile-Libretro/1.0").build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code} ao baixar core")
            val body = response.body ?: error("Resposta vazia ao baixar core")
            val total = body.contentLength()
            out.parentFile?.mkdirs()
            body.byteStream().use { input ->
                out.outputStream().buffered(128 * 1024).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-length read is skipped without counting, so progress is reported
                        // only for real data.
                        if (read == 0) continue
                        copied += read
                        if (copied > MAX_ARCHIVE_BYTES) error("Pacote do core acima do limite")
                        output.write(buffer, 0, read)
                        progress(copied, total)
                    }
                    output.flush()
                }
            }
        }
    }

    /**
     * Scans entries in order and matches the base name case-insensitively, treating backslashes as
     * separators, so nested or Windows-style paths still match. Only the first matching entry is
     * written. If the size limit is exceeded mid-write, the error propagates and ensureInstalled's
     * failure handler deletes the partial file.
     */
    private fun extractExpectedCore(archive: File, expectedName: String, target: File) {
        var found = false
        ZipInputStream(archive.inputStream().buffered(128 * 1024)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val name = entry.name.replace('\\', '/').substringAfterLast('/')
                if (!entry.isDirectory && name.equals(expectedName, ignoreCase = true)) {
                    target.parentFile?.mkdirs()
                    target.outputStream().buffered(128 * 1024).use { output ->
                        val buffer = ByteArray(128 * 1024)
                        var written = 0L
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            written += read
                            if (written > MAX_CORE_BYTES) error("Core acima do limite")
                            output.write(buffer, 0, read)
                        }
                    }
                    found = true
                    break
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        // Requires an extracted file between 16 KiB and the core limit; otherwise the file is
        // removed and extraction fails.
        if (!found || !target.isFile || target.length() !in 16384L..MAX_CORE_BYTES) {
            target.delete()
            error("Arquivo $expectedName não encontrado no pacote oficial")
        }
    }

    /**
     * Gives one subfolder per ABI, such as libretro_cores/arm64-v8a.
     */
    private fun coreDir(context: Context, abi: String): File = File(context.codeCacheDir, "libretro_cores/$abi")

    /**
     * Reads the first 20 ELF header bytes: magic at 0..3, class at 4, data encoding at 5 and
     * e_machine at 18..19. Any I/O exception yields false.
     */
    private fun validateElf(file: File, abi: String): Boolean {
        if (!file.isFile || file.length() < 16384L) return false
        return runCatching {
            val header = ByteArray(20)
            file.inputStream().use { input ->
                var read = 0
                while (read < header.size) {
                    val count = input.read(header, read, header.size - read)
                    // A file shorter than 20 bytes makes the whole function return false, not only
                    // the lambda.
                    if (count <= 0) return false
                    read += count
                }
            }
            fun u8(index: Int) = header[index].toInt() and 0xFF
            // ELF magic and little-endian data encoding.
            if (u8(0) != 0x7F || u8(1) != 0x45 || u8(2) != 0x4C || u8(3) != 0x46 || u8(5) != 0x01) return false
            // EI_CLASS (32/64-bit) and e_machine must match the ABI.
            val elfClass = u8(4)
            // e_machine is read as little-endian; the bytes B7 00 give 183, which is AArch64.
            val machine = u8(18) or (u8(19) shl 8)
            val abiMatches = when (abi.lowercase(Locale.ROOT)) {
                "arm64-v8a" -> elfClass == 2 && machine == 183
                "armeabi-v7a" -> elfClass == 1 && machine == 40
                "x86_64" -> elfClass == 2 && machine == 62
                "x86" -> elfClass == 1 && machine == 3
                else -> false
            }
            // The page-size check runs only when NativePageSizeCompat says large-page alignment is
            // required.
            abiMatches && (!NativePageSizeCompat.requiresLargePageAlignment() ||
                NativePageSizeCompat.elfCompatibleWithCurrentPageSize(file))
        }.getOrDefault(false)
    }

    /**
     * Unifies case, underscores and spaces before alias matching, so "Sega_Genesis" becomes
     * "sega-genesis" and then "megadrive". Unmatched values pass through unchanged.
     */
    private fun normalize(value: String): String {
        return value.trim().lowercase(Locale.ROOT).replace('_', '-').replace(' ', '-').let {
            when (it) {
                "super-nintendo", "super-famicom" -> "snes"
                "mega-drive", "mega-driver", "genesis", "sega-genesis", "megadrive", "sega-mega-drive" -> "megadrive"
                "playstation", "playstation-1", "psx", "ps1" -> "ps1"
                "gameboy-advance", "game-boy-advance", "gba" -> "gba"
                else -> it
            }
        }
    }
}
