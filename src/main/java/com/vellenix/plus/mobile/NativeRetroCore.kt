/*
 * Loads the native retro bridge library when the object is first used and locates Libretro core
 * libraries for four systems. Every core lookup returns false or empty until the bridge has
 * loaded. Paths come from cores installed by LibretroCoreInstaller and from fixed file names in
 * the app's native library directory, with the installed copy listed first. The external functions
 * operate on an emulator instance identified by a Long handle.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.os.Build
import java.io.File

object NativeRetroCore {
    /**
     * Set once by the init block; gates every core lookup below.
     */
    private var bridgeLoaded: Boolean
    private var bridgeError: String = ""

    init {
        bridgeError = ""
        // Catching Throwable covers a library that cannot be linked on this ABI, so the failure
        // leaves bridgeLoaded false instead of crashing. The message, or else the error's class
        // name, is kept for coreMissingMessage.
        bridgeLoaded = try {
            System.loadLibrary("mobile_native_retro_bridge")
            bridgeError = ""
            true
        } catch (error: Throwable) {
            val message = error.message
            bridgeError = message ?: error.javaClass.simpleName
            false
        }
    }

    fun bridgeAvailable(): Boolean = bridgeLoaded

    fun bridgeLoadError(): String = bridgeError

    fun supportedCoreNames(): Set<String> = setOf("ps1", "snes", "megadrive", "gba")

    fun currentAbiLabel(): String {
        // Joins the device ABIs with commas, falling back to a fixed label if none are reported.
        return Build.SUPPORTED_ABIS.joinToString(",").ifBlank { "desconhecida" }
    }

    fun nativeLibraryDir(context: Context): String {
        return context.applicationInfo.nativeLibraryDir.orEmpty()
    }

    fun coreAvailable(context: Context, coreName: String): Boolean {
        if (!bridgeLoaded) return false
        val nativeDir = nativeLibraryDir(context)
        if (nativeDir.isNotBlank()) {
            // A candidate counts only if it exists and is non-empty; otherwise the installer's
            // copy decides.
            val found = coreFileCandidates(nativeDir, coreName).any { path ->
                File(path).exists() && File(path).length() > 0L
            }
            if (found) return true
        }
        return LibretroCoreInstaller.installedCoreFile(context, coreName) != null
    }

    fun corePath(context: Context, coreName: String): String {
        return availableCorePaths(context, coreName).firstOrNull().orEmpty()
    }

    fun availableCorePaths(context: Context, coreName: String): List<String> {
        if (!bridgeLoaded) return emptyList()
        val paths = mutableListOf<String>()
        // The installed core is added first, so corePath returns it ahead of a bundled library.
        LibretroCoreInstaller.installedCoreFile(context, coreName)?.absolutePath?.let(paths::add)
        val nativeDir = nativeLibraryDir(context)
        if (nativeDir.isNotBlank()) {
            // Native-dir candidates must be regular, non-empty files and are skipped if already
            // listed.
            coreFileCandidates(nativeDir, coreName)
                .filter { path -> File(path).let { file -> file.isFile && file.length() > 0L } }
                .forEach { path ->
                    if (path !in paths) paths.add(path)
                }
        }
        return paths
    }

    fun coreMissingMessage(context: Context, coreName: String): String {
        if (!bridgeLoaded) {
            return "Motor nativo não carregou para ABI ${currentAbiLabel()}. Erro: ${bridgeError.ifBlank { "não informado" }}"
        }
        val nativeDir = nativeLibraryDir(context)
        // Only file names are shown, so candidates still resolve with a blank nativeDir; an
        // unknown core gives an empty list and the fallback text.
        val expected = coreFileCandidates(nativeDir, coreName).joinToString(", ") { File(it).name }
        val autoInstallHint = if (LibretroCoreInstaller.canInstall(coreName)) {
            " O app pode baixar automaticamente ${LibretroCoreInstaller.displayName(coreName)} oficial do Libretro."
        } else {
            ""
        }
        return "Core $coreName não encontrado para ABI ${currentAbiLabel()}. Esperado: ${expected.ifBlank { "core oficial Libretro" }}.$autoInstallHint"
    }

    fun availableCoreFiles(context: Context): List<String> {
        val nativeDir = nativeLibraryDir(context)
        val nativeFiles = if (nativeDir.isBlank()) {
            emptyList()
        } else {
            // listFiles returns null for an unreadable directory, which ends up as an empty list;
            // every .so file is included, not just cores.
            File(nativeDir).listFiles()
                ?.filter { file -> file.isFile && file.name.endsWith(".so", ignoreCase = true) }
                ?.map { file -> file.name }
                .orEmpty()
        }
        val installedFiles = LibretroCoreInstaller.installedCoreFiles(context).map { file -> file.name }
        // Names present in both sources appear once, in alphabetical order.
        return (nativeFiles + installedFiles).distinct().sorted()
    }

    fun coreFileCandidates(nativeDir: String, coreName: String): List<String> {
        // Matching ignores case, so "PS1" maps like "ps1"; unknown names give no candidates.
        return when (coreName.lowercase()) {
            "ps1" -> listOf(
                "$nativeDir/libpcsx_rearmed_libretro_android.so"
            )
            "snes" -> listOf(
                "$nativeDir/libsnes9x_libretro_android.so"
            )
            "megadrive" -> listOf(
                "$nativeDir/libgenesis_plus_gx_libretro_android.so"
            )
            "gba" -> listOf(
                "$nativeDir/libmgba_libretro_android.so"
            )
            else -> emptyList()
        }
    }

    /**
     * Returns the handle that every external function below except nativeBrandLabel takes as its
     * first argument.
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

    external fun nativeDestroy(handle: Long)

    external fun nativeReadAudio(handle: Long, outSamples: ShortArray, maxSamples: Int): Int

    external fun nativeClearAudio(handle: Long)

    external fun nativeGetSampleRate(handle: Long): Int

    external fun nativeRunFrame(handle: Long, pixels: IntArray, width: Int, height: Int): Int

    external fun nativeGetFrameWidth(handle: Long): Int

    external fun nativeGetFrameHeight(handle: Long): Int

    external fun nativeSetButton(handle: Long, button: Int, pressed: Boolean)

    external fun nativeSetButtonForPlayer(handle: Long, player: Int, button: Int, pressed: Boolean)

    external fun nativeSetAxis(handle: Long, playerIndex: Int, axis: Int, value: Float)

    external fun nativeReset(handle: Long)

    /**
     * The return type is nullable, so a caller has to check for null before handing a state to
     * nativeUnserialize.
     */
    external fun nativeSerialize(handle: Long): ByteArray?

    external fun nativeUnserialize(handle: Long, state: ByteArray): Boolean

    external fun nativeBrandLabel(): String
}
