/*
 * Resets the app's cached IPTV catalog when an intent reaches this background service. It first
 * writes a "clean" phase at 0% to the "iptv" preferences, then empties the catalog tables in one
 * transaction and deletes cached files from internal storage and the cache directory. Last, it
 * clears every key in that preferences file, including the host, user and pass values that
 * DbAutoUpdateScheduler reads, and writes "done" at 100%. Database and file errors are swallowed,
 * so the final state is written even when some deletions did not happen.
 */
package com.vellenix.plus

import android.app.IntentService
import android.content.Context
import android.content.Intent

class DBCleanService: IntentService("DBCleanService") {
    override fun onHandleIntent(intent: Intent?) {
        val sp = getSharedPreferences("iptv", Context.MODE_PRIVATE)
        sp.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putString("download_phase", "clean")
            .putInt("download_percent", 0)
            .apply()

        val db = IPTVDb.getInstance(this).writableDatabase

        try {
            db.rawQuery("PRAGMA journal_mode=WAL", null).use { }
            db.rawQuery("PRAGMA synchronous=OFF", null).use { }
            db.rawQuery("PRAGMA temp_store=MEMORY", null).use { }
            db.rawQuery("PRAGMA locking_mode=EXCLUSIVE", null).use { }

            // If one of the four catalog deletes throws, setTransactionSuccessful is skipped and
            // endTransaction rolls all of them back. The epg delete has its own catch, so its
            // failure does not block the commit.
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM live")
                db.execSQL("DELETE FROM movies")
                db.execSQL("DELETE FROM series")
                db.execSQL("DELETE FROM episodes")
                // EPG: limpa também (falha ignorada)
                try { db.execSQL("DELETE FROM epg") } catch (_: Exception) {}
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Runs after the commit, outside the transaction.
            db.execSQL("PRAGMA optimize")
        } catch (_: Exception) {}

        // Runs even when the database step failed.
        limparArquivos()

        // Limpa as preferências e marca o progresso como concluído
        sp.edit()
            .clear()
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putString("download_phase", "done")
            .putInt("download_percent", 100)
            .apply()
    }

    /**
     * Deletes only plain files at the top level of filesDir and does not enter subdirectories. The
     * name checks for "epg" and "meta" ignore case, so "EPG_data.xml" is deleted too.
     */
    private fun limparArquivos() {
        try { java.io.File(filesDir, "lista.m3u").delete() } catch (_: Exception) {}
        try { java.io.File(filesDir, "lista_tmp.m3u").delete() } catch (_: Exception) {}

        // Apaga caches JSON / .cache / meta / EPG do app
        val raiz = filesDir
        // listFiles returns null when the directory cannot be read, and then the scan is skipped.
        val arquivos = raiz.listFiles()
        arquivos?.forEach { f ->
            if (f.isFile && (f.name.endsWith(".json") || f.name.endsWith(".cache") || f.name.contains("epg", true) || f.name.contains("meta", true))) {
                try { f.delete() } catch (_: Exception) {}
            }
        }

        limparDir(cacheDir)
    }

    /**
     * Deletes children depth-first, so each subdirectory is already empty before its own delete.
     * The directory itself is kept, so for cacheDir/a/b.txt, b.txt goes first, then a, and
     * cacheDir stays.
     */
    private fun limparDir(dir: java.io.File?) {
        if (dir == null || !dir.exists()) return
        dir.listFiles()?.forEach {
            if (it.isDirectory) limparDir(it)
            try { it.delete() } catch (_: Exception) {}
        }
    }
}
