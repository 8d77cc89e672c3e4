package com.vellenix.plus

import android.content.Context
import java.io.File

/**
 * Pastas de sistema (BIOS) dos cores libretro: files/retro_system/<plataforma>/.
 */
object NativeSystemFiles {
    private val PLATFORMS = listOf("ps1", "snes", "megadrive", "gba")

    fun systemDir(context: Context): File =
        File(context.applicationContext.filesDir, "retro_system").apply { mkdirs() }

    fun ensureTheFullBiosFolders(context: Context) {
        val root = systemDir(context)
        PLATFORMS.forEach { File(root, it).mkdirs() }
    }
}
