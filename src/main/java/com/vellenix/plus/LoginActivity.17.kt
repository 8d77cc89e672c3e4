package com.vellenix.plus

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private lateinit var btnLogin: Button

    @Volatile
    private var emRequisicao = false
    @Volatile
    private var monitorandoDownload = false
    @Volatile
    internal var currentLoginAttemptId = 0L

    // Evita disparar trial 2x na mesma tela
    @Volatile
    private var autoTrialDisparado = false
    // evita entrar na home mais de uma vez
    @Volatile
    private var jaEntrouHome = false
    @Volatile
    private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()

    @Volatile
    private var trialAutoLoginRetriesRemaining = 0

    private var trialLoginRetryRunnable: Runnable? = null
    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())

    internal fun aplicarBrandingDaResposta(json: JSONObject, fallbackOwnerId: Int = 0) {
        // Any branding failure is swallowed, so a bad logo payload never blocks login.
        try {
            // A panel owner id above zero wins. Otherwise the fallback is used, clamped so a
            // negative fallback becomes 0.
            val revendedorId = extrairRevendedorIdPainel(json)
                .takeIf { it > 0 }
                ?: fallbackOwnerId.coerceAtLeast(0)
            val branding = optStringFrom(
                listOf(
                    json.optJSONObject("branding"),
                    json.optJSONObject("user"),
                    json
                ),
                arrayOf("logo_url", "revenda_logo_url")
            ).trim()
            // logo_version is preferred, then logo_updated_at, then 0. Negative values are clamped
            // to 0.
            val version = json.optLong("logo_version", json.optLong("logo_updated_at", 0L))
                .coerceAtLeast(0L)

            val changed = PanelBrandingManager.updateRemoteBranding(
                context = applicationContext,
                ownerId = revendedorId,
                remoteLogoUrl = branding,
                remoteVersion = version,
                remoteRevisionId = json.optString("branding_revision", "")
            )

            // The logo is reloaded only when the stored branding actually changed and the activity
            // is still alive.
            if (changed && !isFinishing && !isDestroyed) {
                findViewById<ImageView>(R.id.logo)?.let { logo ->
                    ajustarLogoResponsiva(logo)
                    PanelBrandingManager.loadLogo(this, logo, forceFetch = true)
                }
            }
        } catch (_: Exception) {
        }
    }

    internal fun salvarBrandingOwner(revendedorId: Int) {
        try {
            val appContext = applicationContext
            PanelBrandingManager.switchOwner(appContext, revendedorId.coerceAtLeast(0))
        } catch (_: Exception) {
        }
    }

    private fun salvarSessaoEEntrar(
        mac: String,
        user: String,
        pass: String,
        dnsFinal: String,
        dnsList: List<String>,
        nome: String,
        whatsapp: String,
        vencimento: String,
        revendedorId: Int = 0,
        sessionToken: String = "",
        playlistUrlHint: String = ""
    ) {
        // Clearing the retry budget and the queued runnable first stops a pending trial auto-login
        // from firing after this session has been saved.
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        salvarBrandingOwner(revendedorId)
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()

        val playlistPreference = XtreamPlaylistPreference.parse(playlistUrlHint)
            ?: XtreamPlaylistPreference.parse(dnsFinal)
        val loginConnection = XtreamEndpoint.resolve(dnsFinal, user, pass)
        val host = loginConnection.baseUrl
        val xtreamUser = loginConnection.username
        val xtreamPass = loginConnection.password
        // The resolved host is placed first, so it leads the saved DNS list.
        val dnsListeSegura = XtreamEndpoint.normalizeDnsList(listOf(host) + dnsList)
        val ownerDisplay = nome.trim()
        val devicePhone = sanitizarWhatsapp(whatsapp)
        var prefsAberto = getSharedPreferences("iptv", MODE_PRIVATE)
        val hostAnterior = prefsAberto.getString("host", "").orEmpty().trim()
        val userAnterior = prefsAberto.getString("user", "").orEmpty().trim()
        val passAnterior = prefsAberto.getString("pass", "").orEmpty().trim()
        val activeNamespace = prefsAberto.getString("active_server_namespace", "").orEmpty().trim()
        val cacheProntoAnterior = prefsAberto.getBoolean("cache_pronto", false)
        // If arquivos_prontos was never written, it inherits cache_pronto.
        val arquivosProntosAnterior = prefsAberto.getBoolean("arquivos_prontos", cacheProntoAnterior)
        val playlistPreferenceAnterior = XtreamPlaylistPreference.read(prefsAberto)
        // A null preference never counts as a change, so an absent hint keeps the stored playlist
        // preference.
        val playlistPreferenceMudou = playlistPreference != null && playlistPreference != playlistPreferenceAnterior
        val mesmoLoginAnterior = userAnterior == xtreamUser &&
            passAnterior == xtreamPass &&
            XtreamEndpoint.sameAccountBase(hostAnterior, host)
        // The integrity check runs only when a ready cache belongs to this same account. A
        // throwing check counts as not ready.
        val existingIntegrityValue = if (cacheProntoAnterior && mesmoLoginAnterior) {
            runCatching {
                CatalogIntegrityGuard.isReadyForUse(this)
            }.getOrDefault(false)
        } else {
            false
        }
        val dbUtilizaveis = cacheProntoAnterior && mesmoLoginAnterior && existingIntegrityValue
        // The cache is reused only if it is the same account, the cache is ready, the integrity
        // check passes and the playlist preference is unchanged.
        val reusarCacheValidado = mesmoLoginAnterior && dbUtilizaveis && !playlistPreferenceMudou
        val lastUpdateSuccess = prefsAberto.getLong("last_auto_update_success", 0L)
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms. A stored 0 means no successful update
        // yet, so the cache is never treated as fresh.
        val cacheMaisRecenteQueUmDia = lastUpdateSuccess > 0L &&
            System.currentTimeMillis() - lastUpdateSuccess < 24L * 60L * 60L * 1000L

        // Conta/host diferente do login anterior: limpa todo o estado salvo antes de continuar.
        if (!mesmoLoginAnterior && (hostAnterior.isNotBlank() || userAnterior.isNotBlank() || cacheProntoAnterior)) {
            // Passing false keeps jaEntrouHome, emRequisicao and the attempt id, so this login
            // attempt continues after the wipe.
            limparTudoAntesDoLogin(resetRuntimeState = false)
            try {
                getSharedPreferences(
                    "home_cache",
                    MODE_PRIVATE
                ).edit()
                    .remove("user_vencimento_text")
                    .remove("user_vencimento_millis")
                    .remove("user_vencimento_at")
                    .remove("user_vencimento_profile")
                    .remove("last_vencimento_modal_at")
                    .remove("last_vencimento_modal_type")
                    .commit()
            } catch (_: Exception) {
            }
            // The store is fetched again after the wipe, so the reads and writes below use the
            // cleared preferences.
            prefsAberto = getSharedPreferences("iptv", MODE_PRIVATE)
        }
        // A new hint is always saved. Without one, the stored preference is dropped only when the
        // account changed.
        if (playlistPreference != null) {
            XtreamPlaylistPreference.save(prefsAberto, playlistPreference)
        } else if (!mesmoLoginAnterior) {
            XtreamPlaylistPreference.clear(prefsAberto)
        }

        val db = UserDB.getInstance(this)
        db.salvar(mac, host, xtreamUser, xtreamPass, vencimento, ownerDisplay, devicePhone)

        PanelSessionState.markAuthenticated(this, sessionToken)
        MacPanelSync.clearPendingSnapshot(this)

        // Any change to mac, host, user or pass yields a different device hash.
        val deviceKey = md5Compat(mac + "|" + host + "|" + xtreamUser + "|" + xtreamPass)
        val dnsListJson = JSONArray(dnsListeSegura).toString()

        // 0) salvar sessão completa
        AuthSessionManager.saveSession(
            context = this,
            xtreamHost = host,
            xtreamUser = xtreamUser,
            xtreamPass = xtreamPass,
            dnsListJson = dnsListJson,
            ownerDisplay = ownerDisplay,
            devicePhone = devicePhone,
            vencimento = vencimento
        )
        // A missing extra or a null intent counts as a normal login.
        val serverSwitchRelogin = intent?.getBooleanExtra("server_switch_relogin", false) == true
        if (pendingPanelServers.isNotEmpty()) {
            runCatching {
                MultiServerManager.saveAvailable(applicationContext, pendingPanelServers)
            }
        }
        val activatedProfile = runCatching {
            MultiServerManager.markActiveSession(applicationContext, host, xtreamUser, xtreamPass)
        }.getOrNull()
        val selectedServerKey = intent?.getStringExtra("selected_server_key").orEmpty()
            .ifBlank { activatedProfile?.key.orEmpty() }
        val selectedServerName = intent?.getStringExtra("selected_server_name").orEmpty()
            .ifBlank { activatedProfile?.name.orEmpty() }
        // A mesma conta mantém o namespace ativo; caso contrário usa o servidor selecionado.
        val selectedServerNamespace = if (!mesmoLoginAnterior || activeNamespace.isBlank()) {
            intent?.getStringExtra("selected_server_namespace").orEmpty()
                .ifBlank { activatedProfile?.let(MultiServerManager::namespaceFor).orEmpty() }
                .ifBlank { "default" }
        } else {
            activeNamespace
        }
        if (serverSwitchRelogin) {
            MultiServerManager.extendServerSwitchGuard(applicationContext)
        }
        // A server switch starts a new generation stamped with the current time, kept at least 1
        // so it never equals the 0 default. Otherwise the stored generation carries over.
        val serverGeneration = when {
            serverSwitchRelogin -> System.currentTimeMillis().coerceAtLeast(1L)
            else -> prefsAberto.getLong("server_generation", 0L)
        }

        // 2) salvar cache rápido
        prefsAberto.edit()
            .putString("host", host)
            .putString("user", xtreamUser)
            .putString("pass", xtreamPass)
            .putString("dns_list", dnsListJson)
            .putString("device_hash", deviceKey)
            .putBoolean("cache_pronto", reusarCacheValidado)
            .putBoolean("download_running", false)
            // arquivos_prontos representa caches completos e utilizáveis, não
            // metadados parciais deixados por um download anterior interrompido.
            .putBoolean("arquivos_prontos", reusarCacheValidado && arquivosProntosAnterior)
            .putBoolean(
                    "force_reload_home",
                    serverSwitchRelogin || !reusarCacheValidado
                )
                .putLong("server_generation", serverGeneration)
                .putString("active_server_key", selectedServerKey)
            .putString("active_server_name", selectedServerName)
            .putString("active_server_namespace", selectedServerNamespace)
            .putInt("download_percent", 0)
            .putString("download_phase", if (serverSwitchRelogin) "server_switch" else if (reusarCacheValidado) "done" else "")
            .remove("download_error")
            .apply()

        getSharedPreferences("MAC_PANEL_PREFS", MODE_PRIVATE)
            .edit()
            .putString("LOGIN_MODE", "normal")
            .apply()
        try {
            Premium2NowPrefetch.start(applicationContext, host, xtreamUser, xtreamPass)
            Premium2NowReloadManager.start(applicationContext)
        } catch (_: Exception) {
        }

        // 3) atualização do catálogo em segundo plano
        if (reusarCacheValidado) {
            // An immediate rebuild that keeps the existing cache runs only when the last
            // successful update is over a day old. A fresher cache is left to the scheduler.
            if (!cacheMaisRecenteQueUmDia) {
                // Já existe um cache concluído do login atual; atualiza em segundo plano com o catálogo atual.
                iniciarDownloadEmSegundoPlano(preserveExistingCache = true, force = true)
            } else {
                try {
                    DbAutoUpdateScheduler.ensureScheduled(applicationContext)
                } catch (_: Exception) {
                }
            }

            sincronizarServidoresAposLogin(mac)

            // cache válido => entra no Premium rápido sem tela de splash
            if (!jaEntrouHome) {
                jaEntrouHome = true
                abrirPremiumDepoisDoLogin()
            }
        } else {
            iniciarDownloadEmSegundoPlano()
            sincronizarServidoresAposLogin(mac)
            // primeira vez => mostra loader rápido e download automático
            mostrarLoaderRapidoEEntrarHome()
        }
    }

    private fun focusLogin() {
        // Focus is not moved while a request is in flight.
        if (emRequisicao) return
        btnLogin.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    companion object {

        private fun addDns(lista: MutableList<String>, valor: String) {
            val v = valor.trim()
            // Values that look like JSON objects or arrays are not addresses and are skipped.
            if (v.startsWith("{") || v.startsWith("[")) return

            val final = XtreamEndpoint.normalizeBase(valor)

            // Duplicates are compared after normalization, so one base written two ways is added
            // once. Blank results are dropped.
            if (final.isNotBlank() && !lista.contains(final)) {
                lista.add(final)
            }
        }

        private fun collectFrom(
            activity: LoginActivity,
            lista: MutableList<String>,
            obj: JSONObject?
        ) {
            if (obj == null) return

            obj.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) {
                    addDns(lista, arr.optString(i))
                }
            }

            obj.optJSONArray("dns_list")?.let { arr ->
                for (i in 0 until arr.length()) {
                    addDns(lista, arr.optString(i))
                }
            }

            addDns(lista, activity.valorTextoSeguro(obj, "dns_selected"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns_salva"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns_url"))
            addDns(lista, activity.valorTextoSeguro(obj, "base_url"))
            addDns(lista, activity.valorTextoSeguro(obj, "url"))
            addDns(lista, activity.valorTextoSeguro(obj, "dns"))
        }
    }

    /**
     * Nested objects are scanned before the root, and the first occurrence keeps its position. The
     * list order therefore follows user, usuario, dados, data, account, cliente, then root.
     */
    private fun extrairDnsList(root: JSONObject): List<String> {
        val lista = mutableListOf<String>()

        collectFrom(this, lista, root.optJSONObject("user"))
        collectFrom(this, lista, root.optJSONObject("usuario"))
        collectFrom(this, lista, root.optJSONObject("dados"))
        collectFrom(this, lista, root.optJSONObject("data"))
        collectFrom(this, lista, root.optJSONObject("account"))
        collectFrom(this, lista, root.optJSONObject("cliente"))
        collectFrom(this, lista, root)

        return lista
    }

    /**
     * Only digits and '+' are kept, for example "+55 (11) 9999-0000" becomes "+551199990000".
     */
    private fun sanitizarWhatsapp(valor: String): String {
        return valor
            .replace(Regex("[^0-9+]"), "")
            .trim()
    }

    private fun liberarBotoes() {
        setAuthUiLoading(false)
    }

    private fun pararServicosDeCache() {
        val services = listOf(
            M3UCacheService::class.java,
            M3UIndexForegroundService::class.java,
            M3UIndexService::class.java,
            EPGCacheService::class.java,
            EpgIndexService::class.java,
            ClearAndCacheService::class.java,
            DBCleanService::class.java,
        )

        services.forEach { serviceClass ->
            try {
                // A failure to stop one service does not prevent stopping the others.
                stopService(Intent(this, serviceClass))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each step has its own try, so one failing cleanup does not skip the rest.
     */
    private fun limparTudoAntesDoLogin(resetRuntimeState: Boolean = true) {
        try { pararServicosDeCache() } catch (_: Exception) {}
        try { UserDB.getInstance(this).limpar() } catch (_: Exception) {}
        try { IPTVRepo(this).apagarTudo() } catch (_: Exception) {}
        try { CatalogMemoryCache.clear() } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(this, true) } catch (_: Exception) {}

        try {
            getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}


        try {
            getSharedPreferences("content_access_rules", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        // O estado de sincronização incremental pertence ao login anterior.
        try {
            getSharedPreferences("continue_sync_state", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        try {
            File(filesDir, "lista.m3u").delete()
        } catch (_: Exception) {}

        try {
            File(filesDir, "epg.xml").delete()
        } catch (_: Exception) {}

        try {
            EPGCacheService.epgDir(this).deleteRecursively()
        } catch (_: Exception) {}

        try { ContentAccessManager.invalidateCache() } catch (_: Exception) {}

        cancelarPollingLiberacaoMac()
        monitorandoDownload = false
        // With false, the in-flight login keeps its flags and attempt id. The wipe only resets
        // them between separate logins.
        if (resetRuntimeState) {
            emRequisicao = false
            // Permite um novo auto-login e uma nova tentativa de login.
            autoTrialDisparado = false
            jaEntrouHome = false
            currentLoginAttemptId = 0L
        }
    }

    private fun iniciarDownloadEmSegundoPlano(
        preserveExistingCache: Boolean = false,
        force: Boolean = false
    ) {
        // Only one download monitor runs at a time. If requestStart returns false, a later call
        // may try again.
        if (monitorandoDownload) return
        monitorandoDownload = M3UCacheService.requestStart(
            context = this,
            rebuild = force,
            preserveExistingCache = preserveExistingCache,
            callback = { status ->
                Log.d("LOGIN", "Download em segundo plano: $status (preservar cache: $preserveExistingCache)")
            }
        )
    }

    private fun mostrarLoaderRapidoEEntrarHome() {
        // Setting jaEntrouHome before starting the splash flow makes repeated calls a no-op.
        if (jaEntrouHome) return
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        jaEntrouHome = true
        iniciarFluxoSplashDentroDoLogin()
    }
}
