package com.vellenix.plus

/**
 * Estado quente da home na memória do processo: o tema (manual e o do painel) e a marca de home
 * pronta, que a splash/login/ponte gravam para a próxima abertura da home não esperar.
 */
object HomeWarmCache {

    /**
     * Mesmo prazo de 30 minutos das seções do HomeMemoryCache.
     */
    private const val TTL_MS = 30L * 60L * 1000L

    @Volatile private var theme: String? = null
    @Volatile private var themeAt: Long = 0L
    @Volatile private var themeApi: String? = null
    @Volatile private var themeApiAt: Long = 0L
    @Volatile private var homeReadyTheme: String? = null
    @Volatile private var homeReadyAt: Long = 0L
    @Volatile private var premium3AboveFoldAt: Long = 0L

    private fun now(): Long = System.currentTimeMillis()

    private fun isFresh(at: Long): Boolean = at > 0L && now() - at in 0..TTL_MS

    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotBlank() }

    @Synchronized
    fun putTheme(value: String?) {
        val v = clean(value) ?: return
        theme = v
        themeAt = now()
    }

    @Synchronized
    fun putThemeApi(value: String?) {
        val v = clean(value) ?: return
        themeApi = v
        themeApiAt = now()
    }

    fun getThemeOrNull(): String? = theme?.takeIf { isFresh(themeAt) }

    fun getThemeApiOrNull(): String? = themeApi?.takeIf { isFresh(themeApiAt) }

    @Synchronized
    fun markHomeReady(readyTheme: String?) {
        homeReadyTheme = clean(readyTheme)
        homeReadyAt = now()
    }

    /**
     * Pronta e dentro do prazo; com tema conhecido, a marca precisa ser do mesmo tema.
     */
    fun hasFreshHomeReady(): Boolean {
        if (!isFresh(homeReadyAt)) return false
        val current = getThemeOrNull() ?: getThemeApiOrNull() ?: return true
        val ready = homeReadyTheme ?: return true
        return ready.equals(current, ignoreCase = true)
    }

    /** Herói e "adicionados" do premium_3 já estão na memória (parte visível sem rolar). */
    @Synchronized
    fun markPremium3AboveFoldReady() {
        premium3AboveFoldAt = now()
    }

    @Synchronized
    fun clearExpired() {
        if (!isFresh(themeAt)) { theme = null; themeAt = 0L }
        if (!isFresh(themeApiAt)) { themeApi = null; themeApiAt = 0L }
        if (!isFresh(homeReadyAt)) { homeReadyTheme = null; homeReadyAt = 0L }
        if (!isFresh(premium3AboveFoldAt)) premium3AboveFoldAt = 0L
    }

    @Synchronized
    fun clear() {
        theme = null
        themeAt = 0L
        themeApi = null
        themeApiAt = 0L
        homeReadyTheme = null
        homeReadyAt = 0L
        premium3AboveFoldAt = 0L
    }
}
