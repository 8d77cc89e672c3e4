package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Search-name variants for a game's channel list, plus the live-game launcher and expiry display.
 */
class VxLauncherBridgeActivity : LocalizedActivity() {

    companion object {
        /**
         * Trims the value and skips null or blank ones. The set is case-sensitive, so "Disney+"
         * and "DISNEY+" are kept as two separate entries.
         */
        private fun adicionarTentativa(
            tentativas: LinkedHashSet<String>,
            valor: String?
        ) {
            val limpo = valor?.trim().orEmpty()
            if (limpo.isNotBlank()) {
                tentativas.add(limpo)
            }
        }
    }

    private lateinit var repo: IPTVRepo
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()

    private lateinit var btnLive: Button
    private var txtHeaderVencimento: TextView? = null
    private var txtVencimento: TextView? = null

    private var expirationReceiverRegistered = false
    private var activityAtiva = false
    @Volatile
    private var autoTrialFlowActive = false

    /**
     * Builds search names in insertion order: the raw name first, then cleaned and normalized
     * forms, then fixed aliases. The set drops exact duplicates and the result is capped at 10.
     * Example: "HBO MAX" gives ["HBO MAX", "HBO", "MAX"], and "ESPN 4" gives ["ESPN 4", "ESPN4"].
     */
    private fun gerarTentativasCanalJogo(
        nomeCanalApi: String
    ): List<String> {
        val base = nomeCanalApi.trim()
        if (base.isBlank()) return emptyList()

        val tentativas = LinkedHashSet<String>()

        val limpo = limparNomeBuscaJogo(base)
        val normalizado = normalizarNomeBuscaJogo(base)

        adicionarTentativa(tentativas, base)
        adicionarTentativa(tentativas, limpo)
        adicionarTentativa(tentativas, normalizado)

        if (base.contains("+")) {
            // Trimming in adicionarTentativa turns a trailing "+" variant such as "Disney + " into
            // "Disney +".
            adicionarTentativa(tentativas, base.replace("+", " + "))
            adicionarTentativa(tentativas, base.replace("+", " Plus "))
            adicionarTentativa(tentativas, base.replace("+", "Plus"))
        }

        // The check is case-sensitive and finds the lowercase "plus" that normalization puts in
        // for "+". A "Plus" taken from the input as typed does not match.
        if (normalizado.contains("plus")) {
            adicionarTentativa(tentativas, normalizado.replace("plus", "+"))
        }

        when {
            base.equals("HBO MAX", true) || base.equals("MAX", true) -> {
                adicionarTentativa(tentativas, "HBO")
                adicionarTentativa(tentativas, "HBO MAX")
                adicionarTentativa(tentativas, "MAX")
            }

            base.equals("TNT SPORTS", true) -> {
                adicionarTentativa(tentativas, "TNT")
                adicionarTentativa(tentativas, "TNT SPORTS")
            }

            base.equals("CANAL GOAT", true) || base.equals("GOAT", true) -> {
                adicionarTentativa(tentativas, "CANAL GOAT")
                adicionarTentativa(tentativas, "GOAT")
            }

            base.equals("DISNEY+", true) || base.equals("DISNEY PLUS", true) -> {
                adicionarTentativa(tentativas, "DISNEY+")
                adicionarTentativa(tentativas, "DISNEY PLUS")
                adicionarTentativa(tentativas, "DISNEY")
            }

            base.equals("ESPN 4", true) -> {
                adicionarTentativa(tentativas, "ESPN4")
                adicionarTentativa(tentativas, "ESPN 4")
            }

            base.equals("ESPN 3", true) -> {
                adicionarTentativa(tentativas, "ESPN3")
                adicionarTentativa(tentativas, "ESPN 3")
            }

            base.equals("ESPN 2", true) -> {
                adicionarTentativa(tentativas, "ESPN2")
                adicionarTentativa(tentativas, "ESPN 2")
            }

            base.equals("SPORTV 3", true) -> {
                adicionarTentativa(tentativas, "SPORTV3")
                adicionarTentativa(tentativas, "SPORTV 3")
            }

            base.equals("SPORTV 2", true) -> {
                adicionarTentativa(tentativas, "SPORTV2")
                adicionarTentativa(tentativas, "SPORTV 2")
            }

            base.equals("PREMIERE 2", true) -> {
                adicionarTentativa(tentativas, "PREMIERE2")
                adicionarTentativa(tentativas, "PREMIERE 2")
            }

            base.equals("PREMIERE 3", true) -> {
                adicionarTentativa(tentativas, "PREMIERE3")
                adicionarTentativa(tentativas, "PREMIERE 3")
            }
        }

        // Only the first 10 survive, so the aliases from the when block are dropped if the
        // variants before them already fill the list.
        return tentativas.take(10)
    }

    /**
     * The regexes are non-greedy, so "A [x] B [y]" keeps "A B" and does not delete everything from
     * the first "[" to the last "]". Example: "Premiere (HD) [BR]" becomes "Premiere".
     */
    private fun limparNomeBuscaJogo(nome: String): String {
        return try {
            nome
                .trim()
                .replace(Regex("\\[.*?\\]"), "")
                .replace(Regex("\\(.*?\\)"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * The order matters. "&" and "+" are turned into words before the step that strips every
     * non-ASCII-alphanumeric character, because that step would otherwise delete them. Accented
     * letters are also stripped, so "São" becomes "S o". The \b anchors keep the quality tags from
     * matching inside longer words.
     */
    private fun normalizarNomeBuscaJogo(nome: String): String {
        return try {
            limparNomeBuscaJogo(nome)
                .replace("&", " e ")
                .replace("_", " ")
                .replace("-", " ")
                .replace("|", " ")
                .replace(Regex("(?i)\\b(full\\s*hd|fullhd|fhd|uhd|4k|8k|hd|sd)\\b"), " ")
                .replace(Regex("(?i)\\b(ao\\s*vivo|live|online)\\b"), " ")
                .replace("+", " plus ")
                .replace(Regex("[^A-Za-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * The lookups run on ioExecutor. Every Toast and the player start go through runOnUiThread.
     */
    fun abrirJogoAoVivo(item: SportGameItem) {
        ioExecutor.execute {
            try {
                val nomesCanais = item.canais.map { it.nome.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()

                if (nomesCanais.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Nenhum canal informado para este jogo",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                val canaisEncontrados = ArrayList<LiveItem>()
                val idsJaAdicionados = HashSet<String>()

                fun tentarAdicionarCanal(canal: LiveItem?) {
                    if (canal == null) return

                    // Channels are de-duplicated by their trimmed, lowercased name under the
                    // default locale. Two entries whose names differ only in case therefore
                    // collapse into one.
                    val dedupKey = canal.nome.trim().lowercase(Locale.getDefault())
                    if (dedupKey.isBlank() || idsJaAdicionados.contains(dedupKey)) return

                    idsJaAdicionados.add(dedupKey)
                    canaisEncontrados.add(canal)
                }

                // Busca exata pelo nome e, se falhar, busca aproximada
                for (nome in nomesCanais) {
                    var achou: LiveItem? = null

                    try {
                        achou = repo.getLiveChannelByName(nome)
                    } catch (_: Exception) {
                    }

                    if (achou == null) {
                        try {
                            achou = repo.findLiveChannelByNameLike(nome)
                        } catch (_: Exception) {
                        }
                    }

                    tentarAdicionarCanal(achou)
                }

                // fallback amplo no banco
                if (canaisEncontrados.isEmpty()) {
                    val canaisAmplos = try {
                        repo.listLiveByNames(nomesCanais)
                    } catch (_: Exception) {
                        emptyList()
                    }

                    canaisAmplos.forEach { tentarAdicionarCanal(it) }
                }

                if (canaisEncontrados.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Canal do jogo não encontrado",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                // Channels whose final URL is blank are dropped. The playlist keeps the order of
                // the game's channel list.
                val playlist = canaisEncontrados.mapNotNull { canal ->
                    val urlFinal = montarUrlFinal(canal.url)
                    if (urlFinal.isBlank()) return@mapNotNull null

                    SharedPlayerManager.ChannelEntry(
                        url = urlFinal,
                        name = canal.nome,
                        logo = canal.logo,
                        category = canal.categoria.ifBlank { "Ao vivo" }
                    )
                }

                if (playlist.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Canal inválido para reprodução",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@execute
                }

                runOnUiThread {
                    try {
                        // Index 0 must match playEntry and the "play_list_index" extra below.
                        SharedPlayerManager.setPlaylist(playlist, 0)
                        val primeiro = playlist[0]
                        SharedPlayerManager.playEntry(this@VxLauncherBridgeActivity, primeiro, 0)

                        val intent = Intent(this@VxLauncherBridgeActivity, PlayerActivityTv::class.java).apply {
                            putExtra("reuse_shared_player", false)
                            putExtra("close_player_on_exit", true)

                            // Flag para indicar que veio dos jogos ao abrir o player
                            putExtra("opened_from_games", true)

                            putExtra("play_list_enabled", true)
                            putExtra("play_list_index", 0)
                            // The four lists are parallel. They must keep the same length and
                            // order as playlist, because each index identifies one channel across
                            // all of them.
                            putStringArrayListExtra(
                                "play_list_names",
                                ArrayList(playlist.map { it.name })
                            )
                            putStringArrayListExtra(
                                "play_list_urls",
                                ArrayList(playlist.map { it.url })
                            )
                            putStringArrayListExtra(
                                "play_list_logos",
                                ArrayList(playlist.map { it.logo })
                            )
                            putStringArrayListExtra(
                                "play_list_categories",
                                ArrayList(playlist.map { it.category })
                            )

                            putExtra("url", primeiro.url)
                            putExtra("canal_nome", primeiro.name)
                            putExtra("canal_logo", primeiro.logo)
                            putExtra("play_list_category", primeiro.category)

                            putExtra("return_category_pos", 0)
                            putExtra("return_channel_pos", 0)
                        }

                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@VxLauncherBridgeActivity,
                            "Erro ao abrir transmissão",
                            Toast.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@VxLauncherBridgeActivity,
                        "Erro ao abrir transmissão",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                e.printStackTrace()
            }
        }
    }

    private fun aplicarVencimentoAtualizadoAoVivo(rawVencimento: String) {
        try {
            // A result above 0 counts as parsed. Only then is the value formatted and cached;
            // otherwise the raw text is shown unchanged.
            val millis = parseVencimentoMillisFromAny(rawVencimento)

            if (millis > 0L) {
                val txtFormatado = textoVencimento(millis)
                salvarCacheVencimento(millis, txtFormatado)
                (txtHeaderVencimento ?: txtVencimento)?.text = txtFormatado
            } else {
                (txtHeaderVencimento ?: txtVencimento)?.text = rawVencimento
            }
        } catch (_: Throwable) {
            try {
                (txtHeaderVencimento ?: txtVencimento)?.text = rawVencimento
            } catch (_: Throwable) {}
        }
    }

    private fun registerExpirationReceiverIfNeeded() {
        // The flag prevents a second registration. It is set only after registerReceiver succeeds.
        if (expirationReceiverRegistered) return

        try {
            val filter = IntentFilter("com.vellenix.plus.ACTION_EXPIRATION_UPDATED")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ the receiver is not exported, so only broadcasts from this app reach
                // it.
                registerReceiver(expirationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(expirationReceiver, filter)
            }

            expirationReceiverRegistered = true
        } catch (_: Throwable) {
        }
    }

    private fun unregisterExpirationReceiverIfNeeded() {
        if (!expirationReceiverRegistered) return

        try {
            unregisterReceiver(expirationReceiver)
        } catch (_: Throwable) {
        }

        // The flag is reset even if unregister throws, so the next onResume registers again.
        expirationReceiverRegistered = false
    }

    override fun onResume() {
        super.onResume()
        // The receiver registration and the expiry text run before the early returns below.
        // Because of this, the trial flow and the logout path still show the expiry date.
        registerExpirationReceiverIfNeeded()

        try {
            val creds = AuthSessionManager.getSavedCredentials(this)
            val vencRaw = creds.vencimento.trim()

            if (vencRaw.isNotBlank()) {
                aplicarVencimentoAtualizadoAoVivo(vencRaw)
            }
        } catch (_: Throwable) {
        }

        // The trial flow skips the session check, the syncs and the VPN UI. onPause tests the same
        // condition before calling getHomeVpnUi().onPause().
        if (isAutoMacTrialFlow() || autoTrialFlowActive) {
            activityAtiva = true
            return
        }

        // Logout happens only when the session is incomplete and the login grace period has also
        // ended. activityAtiva stays unchanged on this path.
        if (!hasCompletePanelSession() && !PanelSessionState.isInLoginGrace(this)) {
            MacPanelSync.forcarLogout(this, "Acesso não configurado. Faça login novamente.")
            return
        }

        DevicePulseService.requestImmediateCheck(this)
        RemoteMessageManager.checkAndShow(this)
        carregarFlagsUiDoPainel()

        try {
            HomeAutoUpdateManager.checkAndStartIfNeeded(this)
        } catch (_: Exception) {
        }

        getHomeVpnUi().onResume()

        activityAtiva = true

        try {
            ContinueWatchingSyncManager.realtimeCheck(this)
        } catch (_: Exception) {
        }

        // These callbacks may fire off the main thread, so the view update is posted to the UI
        // thread.
        ContinueWatchingSyncManager.setOnDeviceBlocked {
            runOnUiThread {
                try {
                    applyAccessVisibility()
                } catch (_: Exception) {
                }
            }
        }

        ContinueWatchingSyncManager.setOnRulesChanged {
            runOnUiThread {
                try {
                    applyAccessVisibility()
                } catch (_: Exception) {
                }
            }
        }

        try {
            verificarVencimentoAoAbrirTela()
        } catch (_: Exception) {
        }

        applyAccessVisibility()

        try {
            // Posting defers focus until the view has been laid out.
            btnLive.post {
                try {
                    btnLive.requestFocus()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onPause() {
        // Unregistered before super.onPause(), which matches the registration in onResume.
        unregisterExpirationReceiverIfNeeded()

        if (!isAutoMacTrialFlow() && !autoTrialFlowActive) {
            getHomeVpnUi().onPause()
        }

        super.onPause()
    }

}
