package com.vellenix.plus

import android.content.Context

/**
 * Preparação comum da home feita pela splash, pelo login e pela ponte: caches de memória vindos
 * do disco e imagens da abertura (logo da revenda, fundo e, no login, o QR de suporte).
 */
object HomeStartupCoordinator {

    fun prepareHomeCaches(context: Context, lowSpec: Boolean) {
        val app = context.applicationContext
        try { HomeWarmCache.clearExpired() } catch (_: Exception) {}
        try { HomeMemoryCache.clearExpired() } catch (_: Exception) {}
        // O disco só vale com o catálogo pronto; senão a home seria montada com dados de outra lista.
        val cachePronto = try {
            app.getSharedPreferences("iptv", Context.MODE_PRIVATE).getBoolean("cache_pronto", false)
        } catch (_: Exception) {
            false
        }
        if (cachePronto) {
            try { HomeDiskCache.restoreToMemory(app) } catch (_: Exception) {}
        }
        try { Premium4HomeCache.restoreToMemory(app) } catch (_: Exception) {}
        if (lowSpec) {
            try { HomeMemoryCache.trimForLowRam() } catch (_: Exception) {}
        }
    }

    fun primeStartupVisuals(context: Context, includeQr: Boolean = false) {
        val app = context.applicationContext
        try { AppBackgroundManager.prepare(app) } catch (_: Exception) {}
        try { StartupImageCache.preload(app, includeQr) } catch (_: Exception) {}
    }
}
