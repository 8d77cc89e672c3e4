package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Arquivos do catálogo Xtream por servidor: pasta ativa files/m3u_cache/<namespace>, pasta de
 * staging por sincronização, decisão de troca por seção e registro da última sincronização.
 */
object XtreamCatalogSyncState {
    private const val ROOT = "m3u_cache"
    private const val STAGING_PREFIX = ".staging_"

    /** changed = o conteúdo ativo muda; keepExisting = a seção antiga fica como está. */
    data class SectionDecision(
        val changed: Boolean,
        val keepExisting: Boolean,
        val effectiveCount: Int
    )

    fun activeDir(context: Context, namespace: String): File =
        File(File(context.applicationContext.filesDir, ROOT), safeName(namespace))

    fun createStagingDir(context: Context, namespace: String, generation: Long): File {
        val root = File(context.applicationContext.filesDir, ROOT)
        val dir = File(root, STAGING_PREFIX + safeName(namespace) + "_" + generation + "_" + System.nanoTime())
        dir.mkdirs()
        return dir
    }

    /** Remove pastas de staging que sobraram de sincronizações anteriores deste namespace. */
    fun cleanupStagingDirs(context: Context, namespace: String) {
        val root = File(context.applicationContext.filesDir, ROOT)
        val prefix = STAGING_PREFIX + safeName(namespace) + "_"
        root.listFiles()?.forEach { if (it.isDirectory && it.name.startsWith(prefix)) deleteRecursivelySafe(it) }
    }

    fun deleteRecursivelySafe(file: File) {
        try {
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursivelySafe(it) }
            file.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Seção baixada vazia: com preservação e seção antiga, mantém a antiga; sem preservação, a
     * seção passa a vazia (muda se havia itens). Com itens, muda se o arquivo difere do ativo.
     */
    fun decideSection(
        newCount: Int,
        oldCount: Int,
        staged: File,
        active: File,
        preserveExisting: Boolean
    ): SectionDecision {
        if (newCount <= 0) {
            if (preserveExisting && oldCount > 0) return SectionDecision(false, true, oldCount)
            return SectionDecision(oldCount > 0 || active.isFile, false, 0)
        }
        val same = staged.isFile && active.isFile && sameContent(staged, active)
        return SectionDecision(!same, false, newCount)
    }

    /** Troca o arquivo ativo pelo staged (rename; cópia se o rename falhar). */
    fun replaceAtomically(staged: File, active: File): Boolean {
        return try {
            active.parentFile?.mkdirs()
            val tmp = File(active.parentFile, active.name + ".tmp")
            if (tmp.exists()) tmp.delete()
            if (!staged.renameTo(tmp)) {
                staged.copyTo(tmp, overwrite = true)
                staged.delete()
            }
            if (active.exists() && !active.delete()) return false
            tmp.renameTo(active)
        } catch (_: Exception) {
            false
        }
    }

    /** Número de elementos do array raiz do JSON; 0 se não existir ou não for array. */
    fun countRootArray(file: File): Int {
        if (!file.isFile) return 0
        return try {
            JsonReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_ARRAY) return 0
                var count = 0
                reader.beginArray()
                while (reader.hasNext()) {
                    reader.skipValue()
                    count++
                }
                count
            }
        } catch (_: Exception) {
            0
        }
    }

    /** Grava conta, horário e, por seção, caminho/contagem/mudança da última sincronização. */
    fun recordSync(
        prefs: SharedPreferences,
        namespace: String,
        accountKey: String,
        anyChanged: Boolean,
        sections: List<Triple<String, Pair<File, Int>, Boolean>>
    ) {
        val prefix = "xtream_sync_" + safeName(namespace) + "_"
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
            .putString(prefix + "account", accountKey)
            .putLong(prefix + "at", now)
            .putBoolean(prefix + "changed", anyChanged)
        if (anyChanged) editor.putLong(prefix + "changed_at", now)
        sections.forEach { (name, fileAndCount, changed) ->
            editor.putString(prefix + name + "_path", fileAndCount.first.absolutePath)
                .putInt(prefix + name + "_count", fileAndCount.second)
                .putBoolean(prefix + name + "_changed", changed)
        }
        editor.apply()
    }

    // Mesmo tamanho e mesmos bytes.
    private fun sameContent(a: File, b: File): Boolean {
        if (a.length() != b.length()) return false
        return try {
            a.inputStream().buffered().use { ia ->
                b.inputStream().buffered().use { ib ->
                    var x = ia.read()
                    while (x >= 0) {
                        if (x != ib.read()) return false
                        x = ia.read()
                    }
                    ib.read() < 0
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun safeName(value: String): String =
        value.trim().ifBlank { "default" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
