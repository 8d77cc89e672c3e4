/*
 * Writes a new five-game SQLite file at the local path BackblazeRetroCatalog reads, so the retro
 * tests have a known catalogue without a network. install deletes any earlier file and creates the
 * games table. It then inserts two mega-drive and three snes rows with download counts, ratings
 * and years, and finally sets the file's modification time to now.
 */
package com.vellenix.plus.retro

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Catálogo de teste: um retro.db pequeno no caminho local do BackblazeRetroCatalog (files/retro_backblaze_catalog_v4).
 */
object RetroTestCatalog {
    fun install(context: Context) {
        val dir = File(context.filesDir, "retro_backblaze_catalog_v4").apply { mkdirs() }
        val file = File(dir, "retro.db")
        // Deleting first means each install starts from an empty file; otherwise
        // openOrCreateDatabase would reopen the old tables and the CREATE TABLE, which has no IF
        // NOT EXISTS, would fail.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE games (title TEXT, slug TEXT, platform TEXT, platform_slug TEXT, rom_filename TEXT, cover_image TEXT, genre TEXT, description TEXT, download_count INTEGER, rating REAL, release_year INTEGER)")
            val rows = listOf(
                arrayOf<Any>("Super Mario World", "super-mario-world", "Super Nintendo", "snes", "snes/super-mario-world.sfc", "covers/smw.png", "Plataforma", "Mario e Yoshi", 900, 4.9, 1990),
                arrayOf<Any>("Donkey Kong Country", "donkey-kong-country", "Super Nintendo", "snes", "snes/dkc.sfc", "covers/dkc.png", "Plataforma", "Macacos", 700, 4.7, 1994),
                arrayOf<Any>("F-Zero", "f-zero", "Super Nintendo", "snes", "snes/f-zero.sfc", "", "Corrida", "Corrida futurista", 300, 4.1, 1990),
                arrayOf<Any>("Sonic the Hedgehog", "sonic-the-hedgehog", "Mega Drive", "mega-drive", "md/sonic.md", "covers/sonic.png", "Plataforma", "Ouriço azul", 800, 4.8, 1991),
                arrayOf<Any>("Streets of Rage 2", "streets-of-rage-2", "Mega Drive", "mega-drive", "md/sor2.md", "", "Briga", "Briga de rua", 500, 4.6, 1992)
            )
            // The values are bound in column order, eleven per row, matching the CREATE TABLE
            // above.
            rows.forEach { db.execSQL("INSERT INTO games VALUES (?,?,?,?,?,?,?,?,?,?,?)", it) }
        }
        file.setLastModified(System.currentTimeMillis())
    }
}
