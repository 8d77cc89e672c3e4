package com.vellenix.plus

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Checa se um .so (ELF) carrega com o tamanho de página do aparelho (4 KB ou 16 KB).
 */
object NativePageSizeCompat {
    private const val PT_LOAD = 1

    private fun pageSize(): Long =
        runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(4096L).takeIf { it > 0L } ?: 4096L

    fun requiresLargePageAlignment(): Boolean = pageSize() > 4096L

    /**
     * Todo segmento PT_LOAD precisa de p_align >= página atual; arquivo ilegível conta como incompatível.
     */
    fun elfCompatibleWithCurrentPageSize(file: File): Boolean {
        val page = pageSize()
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val ident = ByteArray(16)
                raf.readFully(ident)
                if (ident[0] != 0x7F.toByte() || ident[1] != 'E'.code.toByte() || ident[2] != 'L'.code.toByte() || ident[3] != 'F'.code.toByte()) return false
                val is64 = ident[4].toInt() == 2
                val order = if (ident[5].toInt() == 2) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
                val header = ByteArray(if (is64) 64 else 52)
                raf.seek(0)
                raf.readFully(header)
                val h = ByteBuffer.wrap(header).order(order)
                val phOff = if (is64) h.getLong(32) else h.getInt(28).toLong() and 0xFFFFFFFFL
                val phEntSize = h.getShort(if (is64) 54 else 42).toInt() and 0xFFFF
                val phNum = h.getShort(if (is64) 56 else 44).toInt() and 0xFFFF
                if (phOff <= 0L || phEntSize <= 0 || phNum <= 0) return false
                val entry = ByteArray(phEntSize)
                for (i in 0 until phNum) {
                    raf.seek(phOff + i.toLong() * phEntSize)
                    raf.readFully(entry)
                    val p = ByteBuffer.wrap(entry).order(order)
                    if (p.getInt(0) != PT_LOAD) continue
                    val align = if (is64) p.getLong(48) else p.getInt(28).toLong() and 0xFFFFFFFFL
                    if (align < page) return false
                }
                true
            }
        }.getOrDefault(false)
    }
}
