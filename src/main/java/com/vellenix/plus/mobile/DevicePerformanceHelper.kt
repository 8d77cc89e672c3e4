package com.vellenix.plus.mobile

import android.content.Context

/**
 * Detecta o tier de performance do aparelho e retorna
 * configurações otimizadas para cada situação.
 *
 * Critérios de low-end: RAM total <= 4 GB
 * ou isLowRamDevice() retorna true.
 */
object DevicePerformanceHelper {

    /** Retorna true quando o aparelho deve usar configurações leves. */
    fun isLowRamDevice(ctx: Context): Boolean {
        // Every helper below repeats this system query on each call; nothing is cached.
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // A device the system flags as low-RAM is treated as low-end whatever its total
            // memory.
            if (am.isLowRamDevice) return true
            val mi = android.app.ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // A total of 0 falls outside 1..4 GiB (4,294,967,296 bytes), so a device that reports
            // no total is treated as normal, not low-end.
            val totalBytes = mi.totalMem
            // <= 4 GB trata como low-end para poupar memória
            totalBytes in 1L..(4L * 1024 * 1024 * 1024)
        } catch (_: Exception) {
            // Se não der para detectar, decide pelo heap máximo da VM (<= 192 MB é low-end)
            Runtime.getRuntime().maxMemory() <= 192L * 1024 * 1024
        }
    }

    /**
     * Quantidade de itens por página no catálogo.
     * Low-end: 24 | Normal: 48
     */
    fun catalogPageSize(ctx: Context): Int =
        if (isLowRamDevice(ctx)) 24 else 48

    /**
     * Limite de pôsteres pré-carregados.
     * Low-end: 8 | Normal: 16
     */
    fun posterPreloadLimit(ctx: Context): Int =
        if (isLowRamDevice(ctx)) 8 else 16

    /**
     * Par de tamanhos do cache de pôsteres.
     * Low-end: (220, 330) | Normal: (260, 390)
     */
    fun posterCacheSize(ctx: Context): Pair<Int, Int> =
        if (isLowRamDevice(ctx)) Pair(220, 330) else Pair(260, 390)
}
