/*
 * Finds libretro core shared libraries for the current process ABI and declares the JNI functions
 * of a bridge library, which is loaded once when the object is first used. A core name maps to
 * expected .so file names. Lookups check the app's native library directory first, then lib/<abi>/
 * entries inside the base and split APKs, and last extract an entry into codeCacheDir. Every
 * availability or path query returns false or empty when the bridge failed to load, and
 * bridgeError keeps the reason that coreMissingMessage reports.
 */
package com.vellenix.plus

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Camada JNI para cores libretro nativos, através da biblioteca libnative_retro_bridge.so.
 */

object NativeRetroCore {
    private const val BRIDGE_LIB = "native_retro_bridge"

    /**
     * Set only by the init block. Every public lookup checks it first, so a failed bridge load
     * makes all cores look unavailable.
     */
    private var bridgeLoaded = false
    /**
     * Holds the throwable's message, or its simple class name when the message is null. It is
     * empty after a successful load.
     */
    private var bridgeError = ""

    /**
     * Catching Throwable keeps errors such as UnsatisfiedLinkError from escaping object
     * initialization and leaves bridgeLoaded false instead.
     */
    init {
        try {
            System.loadLibrary(BRIDGE_LIB)
            bridgeLoaded = true
            bridgeError = ""
        } catch (t: Throwable) {
            bridgeLoaded = false
            bridgeError = t.message ?: t.javaClass.simpleName
        }
    }

    fun bridgeAvailable(): Boolean = bridgeLoaded
    fun bridgeLoadError(): String = bridgeError

    /**
     * These four names are exactly the keys that coreLibraryNames maps; any other name resolves to
     * no library.
     */
    fun supportedCoreNames(): Set<String> = setOf("ps1", "snes", "megadrive", "gba")

    /**
     * Implemented in the bridge library; the returned Long is the handle passed to the per-handle
     * native calls below.
     */
    external fun nativeCreate(
        corePath: String,
        romPath: String,
        saveDir: String,
        systemDir: String,
        lowMemory: Boolean,
        requestedPlayers: Int,
        allowHardwareRender: Boolean
    ): Long

    external fun nativeRunFrame(handle: Long, pixels: IntArray, width: Int, height: Int): Int
    external fun nativeReadAudio(handle: Long, outSamples: ShortArray, maxSamples: Int): Int
    external fun nativeClearAudio(handle: Long)
    external fun nativeSetButton(handle: Long, button: Int, pressed: Boolean)
    external fun nativeSetButtonForPlayer(handle: Long, player: Int, button: Int, pressed: Boolean)
    external fun nativeSetAnalogForPlayer(handle: Long, player: Int, stick: Int, x: Float, y: Float)
    external fun nativeReset(handle: Long)
    external fun nativeSerialize(handle: Long): ByteArray?
    external fun nativeUnserialize(handle: Long, state: ByteArray): Boolean
    external fun nativeGetFrameWidth(handle: Long): Int
    external fun nativeGetFrameHeight(handle: Long): Int
    external fun nativeGetFps(handle: Long): Float
    external fun nativeGetSampleRate(handle: Long): Int
    external fun nativeDestroy(handle: Long)
    external fun nativeLastError(): String

    /**
     * Falls back from the filtered process ABIs to all supported ABIs, then to a fixed Portuguese
     * placeholder, giving for example "arm64-v8a" on a 64-bit ARM process.
     */
    fun currentAbiLabel(): String =
        currentProcessAbis().joinToString(",").ifBlank { Build.SUPPORTED_ABIS.joinToString(",").ifBlank { "desconhecida" } }

    fun nativeLibraryDir(context: Context): String = context.applicationInfo.nativeLibraryDir ?: ""

    /**
     * Accepts any expected name that is usable on disk, otherwise any matching APK entry. Unlike
     * corePathCandidates, it never extracts anything.
     */
    fun coreAvailable(context: Context, coreName: String): Boolean {
        if (!bridgeLoaded) return false
        val expected = coreLibraryNames(coreName)
        if (expected.isEmpty()) return false
        val nativeDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        if (nativeDir.isNotBlank() && expected.any { fileName ->
                usableCoreFile(File(nativeDir, fileName))
            }) return true
        return packagedCoreEntryExists(context, expected)
    }

    /**
     * Checks only the first name from coreLibraryNames. Every list there has at most one entry, so
     * the result matches coreAvailable.
     */
    fun preferredCoreAvailable(context: Context, coreName: String): Boolean {
        if (!bridgeLoaded) return false
        val fileName = coreLibraryNames(coreName).firstOrNull() ?: return false
        val nativeDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        if (nativeDir.isNotBlank() && usableCoreFile(File(nativeDir, fileName))) return true
        return packagedCoreEntryExists(context, listOf(fileName))
    }


    /**
     * Order matters because corePath takes the first entry: usable absolute paths in
     * nativeLibraryDir, then bare file names found in an APK, then absolute paths of extracted
     * copies.
     */
    fun corePathCandidates(context: Context, coreName: String): List<String> {
        if (!bridgeLoaded) return emptyList()
        val expected = coreLibraryNames(coreName)
        if (expected.isEmpty()) return emptyList()
        // Sized for the three sources per name that are collected below.
        val out = ArrayList<String>(expected.size * 3)
        val nativeDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        if (nativeDir.isNotBlank()) {
            expected.forEach { fileName ->
                val file = File(nativeDir, fileName)
                if (usableCoreFile(file)) {
                    out.add(file.absolutePath)
                }
            }
        }
        // Nome simples do .so quando ele existe dentro do APK/split.
        expected.forEach { fileName ->
            if (packagedCoreEntryExists(context, listOf(fileName)) && !out.contains(fileName)) {
                // Adds the file name alone, not a path; the contains check skips a name that is
                // already listed.
                out.add(fileName)
            }
        }
        // Extração manual como fallback.
        expected.forEach { fileName ->
            val file = materializePackagedCore(context, fileName)
            if (file != null) {
                val absolute = file.absolutePath
                if (!out.contains(absolute)) {
                    out.add(absolute)
                }
            }
        }
        return out
    }

    /**
     * Returns an empty string when no candidate exists, including when the bridge did not load.
     */
    fun corePath(context: Context, coreName: String): String = corePathCandidates(context, coreName).firstOrNull().orEmpty()

    /**
     * Verifica apenas o nome preferido do core.
     */
    fun canonicalPackagedCoreAvailable(context: Context, coreName: String): Boolean =
        preferredCoreAvailable(context, coreName)

    /**
     * Reports a bridge failure before anything else, because no core can be used without it;
     * otherwise it lists the expected file names and the APK file names that were searched.
     */
    fun coreMissingMessage(context: Context, coreName: String): String {
        if (!bridgeLoaded) {
            val abi = currentAbiLabel()
            val detail = bridgeError.ifBlank { "não informado" }
            return "Motor nativo principal não carregou para ABI $abi. Erro: $detail"
        }
        val expected = coreLibraryNames(coreName).joinToString(", ")
        val apks = apkContainers(context).joinToString(", ") { File(it).name }
        return "Core $coreName não foi localizado para ABI ${currentAbiLabel()}. Esperado: ${expected.ifBlank { "core compatível" }}. APKs verificados: ${apks.ifBlank { "nenhum" }}."
    }

    /**
     * Builds a diagnostic list of on-disk .so names plus APK entries tagged with their ABI, so
     * lib/arm64-v8a/libx.so becomes "libx.so (APK:arm64-v8a)"; the set removes duplicates and the
     * result is sorted.
     */
    fun availableCoreFiles(context: Context): List<String> {
        val result = LinkedHashSet<String>()
        val nativeDir = context.applicationInfo.nativeLibraryDir.orEmpty()
        if (nativeDir.isNotBlank()) {
            File(nativeDir).listFiles()
                ?.filter { it.isFile && it.name.endsWith(".so", ignoreCase = true) }
                ?.forEach { result.add(it.name) }
        }
        val abis = currentProcessAbis().toSet()
        apkContainers(context).forEach { apk ->
            runCatching {
                ZipFile(apk).use { zip ->
                    val entries = zip.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        if (entry.isDirectory) continue
                        val parts = entry.name.split('/')
                        if (parts.size == 3 && parts[0] == "lib" && abis.contains(parts[1]) && parts[2].endsWith(".so", ignoreCase = true)) {
                            result.add("${parts[2]} (APK:${parts[1]})")
                        }
                    }
                }
            }
        }
        return result.sorted()
    }

    /**
     * Only joins strings and never checks that the files exist; an unknown core name gives an
     * empty list.
     */
    fun coreFileCandidates(nativeDir: String, coreName: String): List<String> {
        return coreLibraryNames(coreName).map { name -> "$nativeDir/$name" }
    }

    private fun coreLibraryNames(coreName: String): List<String> {
        // Trimming and lowercasing let inputs like " PS1 " match.
        return when (coreName.trim().lowercase()) {
            "ps1" -> listOf("libpcsx_rearmed_libretro_android.so")
            "snes" -> listOf("libsnes9x_libretro_android.so")
            "megadrive" -> listOf("libgenesis_plus_gx_libretro_android.so")
            "gba" -> listOf("libmgba_libretro_android.so")
            else -> emptyList()
        }
    }

    /**
     * A file must be larger than 16 KiB and pass the page-size check before any lookup treats it
     * as a core.
     */
    private fun usableCoreFile(file: File): Boolean =
        file.isFile &&
            file.length() > 16 * 1024L &&
            NativePageSizeCompat.elfCompatibleWithCurrentPageSize(file)

    /**
     * Keeps the device's ABI order and prefers ARM ABIs of the process bitness. When none are
     * present, for example on an x86_64 emulator, the unfiltered list is returned.
     */
    private fun currentProcessAbis(): List<String> {
        val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS.toList() else Build.SUPPORTED_32_BIT_ABIS.toList()
        return abis.filter { it == "arm64-v8a" || it == "armeabi-v7a" }.ifEmpty { abis }
    }

    /**
     * Returns the base APK and then the split APKs, dropping blank entries, duplicates and paths
     * that are not existing files.
     */
    private fun apkContainers(context: Context): List<String> {
        val info = context.applicationInfo
        return buildList {
            info.sourceDir?.takeIf { it.isNotBlank() }?.let(::add)
            info.splitSourceDirs?.forEach { if (it.isNotBlank()) add(it) }
        }.distinct().filter { File(it).isFile }
    }

    private fun packagedCoreEntryExists(context: Context, names: List<String>): Boolean {
        if (names.isEmpty()) return false
        val abis = currentProcessAbis()
        return apkContainers(context).any { apk ->
            runCatching {
                ZipFile(apk).use { zip ->
                    abis.any { abi ->
                        names.any { name ->
                            val entry: ZipEntry? = zip.getEntry("lib/$abi/$name")
                            // An entry of unknown size (-1) or of 16 KiB or less fails, which
                            // matches usableCoreFile's minimum.
                            entry != null && !entry.isDirectory && entry.size > 16 * 1024L
                        }
                    }
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Fallback: extrai o .so do APK para o codeCacheDir, separado por versão do app e ABI.
     */
    @Synchronized
    private fun materializePackagedCore(context: Context, libraryName: String): File? {
        // @Synchronized on the object runs extractions one at a time, so two callers never write
        // the same .part file at once.
        val abis = currentProcessAbis()
        if (abis.isEmpty()) return null
        // Using lastUpdateTime as the folder name gives each app update a fresh directory; if the
        // lookup fails, "current" is used.
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString() }.getOrDefault("current")
        val root = File(context.codeCacheDir, "libretro_cores/$version")
        abis.forEach { abi ->
            val output = File(File(root, abi), libraryName)
            // Reuses a copy extracted earlier before opening any APK.
            if (usableCoreFile(output)) return output
            for (apk in apkContainers(context)) {
                val ok = runCatching {
                    ZipFile(apk).use { zip ->
                        val entry: ZipEntry = zip.getEntry("lib/$abi/$libraryName") ?: return@use false
                        if (entry.isDirectory || entry.size <= 16 * 1024L) return@use false
                        output.parentFile?.mkdirs()
                        // Writing to a .part file first means a half-written library never sits
                        // under the final name.
                        val partial = File(output.parentFile, "$libraryName.part")
                        if (partial.exists()) partial.delete()
                        val source = zip.getInputStream(entry).let { if (it is BufferedInputStream) it else BufferedInputStream(it, 8 * 1024) }
                        source.use { input ->
                            BufferedOutputStream(FileOutputStream(partial), 8 * 1024).use { out ->
                                input.copyTo(out, bufferSize = 128 * 1024)
                            }
                        }
                        // The length is compared only when the entry declares a size; a mismatch
                        // means the copy was truncated.
                        if (entry.size > 0L && partial.length() != entry.size) {
                            partial.delete()
                            return@use false
                        }
                        partial.setReadable(true, true)
                        partial.setExecutable(true, true)
                        // Checks the copy again before promoting it, so a file that fails the
                        // page-size check is discarded.
                        if (!usableCoreFile(partial)) {
                            partial.delete()
                            return@use false
                        }
                        if (output.exists()) output.delete()
                        // Rename can fail, for example on some filesystems, so the code falls back
                        // to copying and deleting the .part file.
                        if (!partial.renameTo(output)) {
                            partial.copyTo(output, overwrite = true)
                            partial.delete()
                        }
                        output.setReadable(true, true)
                        output.setExecutable(true, true)
                        // The installed copy becomes read-only for everyone, while read and
                        // execute stay owner-only.
                        output.setWritable(false, false)
                        usableCoreFile(output)
                    }
                }.getOrDefault(false)
                // Returns on the first ABI and APK pair that succeeds; otherwise it tries the next
                // APK and then the next ABI.
                if (ok && usableCoreFile(output)) return output
            }
        }
        // Reached only when no ABI and APK combination produced a usable file.
        return null
    }
}
