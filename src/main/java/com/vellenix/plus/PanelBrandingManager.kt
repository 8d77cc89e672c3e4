package com.vellenix.plus

import android.content.Context
import android.widget.ImageView

/**
 * Logo da revenda (dono) vinda do painel, para TV e celular. Guarda em panel_branding o dono
 * atual e a logo/versão por dono; StartupImageCache lê essas chaves e carrega a imagem.
 */
object PanelBrandingManager {
    private const val PREFS = "panel_branding"
    private const val KEY_OWNER = "revendedor_id"
    private const val KEY_LOGO = "logo_url"
    private const val KEY_VERSION = "logo_version"
    private const val KEY_REVISION = "branding_revision"

    /** Esquenta a logo atual no cache do Glide (limitado pelo próprio StartupImageCache). */
    fun prepare(context: Context) {
        StartupImageCache.preload(context.applicationContext)
    }

    /**
     * Salva a logo enviada pelo painel. URL vazia mantém a logo salva do mesmo dono; um dono
     * novo não herda a do anterior. Devolve true quando algo mudou (a tela recarrega a logo).
     */
    fun updateRemoteBranding(
        context: Context,
        ownerId: Int,
        remoteLogoUrl: String,
        remoteVersion: Long = 0L,
        remoteRevisionId: String = ""
    ): Boolean {
        val app = context.applicationContext
        val owner = ownerId.coerceAtLeast(0)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ownerChanged = prefs.getInt(KEY_OWNER, 0) != owner || !prefs.contains(KEY_OWNER)
        if (ownerChanged) switchOwner(app, owner)

        val oldUrl = prefs.getString(ownerKey(KEY_LOGO, owner), "").orEmpty()
        val oldVersion = prefs.getLong(ownerKey(KEY_VERSION, owner), 0L)
        val oldRevision = prefs.getString(ownerKey(KEY_REVISION, owner), "").orEmpty()
        val url = remoteLogoUrl.trim().ifBlank { oldUrl }
        val version = remoteVersion.coerceAtLeast(0L).takeIf { it > 0L } ?: oldVersion
        val revision = remoteRevisionId.trim().ifBlank { oldRevision }
        val changed = url != oldUrl || version != oldVersion || revision != oldRevision
        if (!changed && !ownerChanged) return false

        prefs.edit()
            .putString(KEY_LOGO, url)
            .putLong(KEY_VERSION, version)
            .putString(KEY_REVISION, revision)
            .putString(ownerKey(KEY_LOGO, owner), url)
            .putLong(ownerKey(KEY_VERSION, owner), version)
            .putString(ownerKey(KEY_REVISION, owner), revision)
            .apply()
        StartupImageCache.invalidatePreload()
        return true
    }

    /** Troca o dono atual: logo e fundo passam a ser os dele. */
    fun switchOwner(context: Context, ownerId: Int) {
        val app = context.applicationContext
        val owner = ownerId.coerceAtLeast(0)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_OWNER) && prefs.getInt(KEY_OWNER, 0) == owner) return
        prefs.edit()
            .putInt(KEY_OWNER, owner)
            .putString(KEY_LOGO, prefs.getString(ownerKey(KEY_LOGO, owner), "").orEmpty())
            .putLong(KEY_VERSION, prefs.getLong(ownerKey(KEY_VERSION, owner), 0L))
            .putString(KEY_REVISION, prefs.getString(ownerKey(KEY_REVISION, owner), "").orEmpty())
            .apply()
        runCatching { AppBackgroundManager.switchOwner(app, owner) }
        StartupImageCache.invalidatePreload()
    }

    /**
     * Mostra a logo do dono atual; forceFetch (logo trocada no painel) libera um novo preload.
     * Se a imagem remota falhar, fica a logo do app.
     */
    fun loadLogo(context: Context, imageView: ImageView, forceFetch: Boolean = false) {
        if (forceFetch) StartupImageCache.invalidatePreload()
        StartupImageCache.loadLogo(imageView, R.drawable.logo)
    }

    // Ex.: ownerKey("logo_url", 12) = "logo_url_owner_12".
    private fun ownerKey(base: String, ownerId: Int): String = base + "_owner_" + ownerId.coerceAtLeast(0)
}
