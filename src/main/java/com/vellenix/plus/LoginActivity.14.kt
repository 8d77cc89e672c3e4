package com.vellenix.plus

import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {
    private lateinit var textStatus: TextView

    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    private var emRequisicao = false

    @Volatile
    private var macRegisteredOnPanel = false

    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    private var trialLoginRetryRunnable: Runnable? = null

    /**
     * Each async callback compares its own id with this value and drops itself when they differ.
     */
    @Volatile
    internal var currentLoginAttemptId: Long = 0L

    private val trialAutoLoginRetryDelayMs = 0L

    @Volatile
    private var trialAutoLoginRetriesRemaining = 0

    /**
     * Read by validarXtreamDireto as extra endpoint candidates.
     */
    @Volatile
    private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()

    // Reexecuta o login do teste após o atraso configurado, se a tentativa ainda for a atual.
    private fun executarNovaTentativaDoTeste(
        attemptId: Long,
        retriesRemaining: Int,
        loginType: String,
        user: String,
        pass: String,
        activationCode: String,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ) {
        // Drops the retry if a newer attempt started or the screen is already leaving.
        if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return

        // Stays true while the retry is pending. It is set back to false only right before
        // executarLogin runs.
        emRequisicao = true
        // Maps remaining retries to a 1-based counter: 2 left shows 1/3, 0 left shows 3/3. Values
        // of 3 or more still show 1/3 because of the clamp.
        val mensagem = "Finalizando ativação do teste... tentativa ${(3 - retriesRemaining).coerceIn(1, 3)}/3"
        textStatus.text = mensagem
        mostrarLoading(mensagem)
        loadingProgress.progress = 100
        loadingPercent.text = "100%"

        // Keeps at most one pending retry.
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        val retry = Runnable {
            trialLoginRetryRunnable = null
            // Checked again because the state can change between posting and running.
            if (!jaEntrouHome && !isFinishing && !isDestroyed && attemptId == currentLoginAttemptId) {
                emRequisicao = false
                executarLogin(
                    loginType,
                    user,
                    pass,
                    activationCode,
                    forcedDnsList,
                    forcedDns,
                    forcedNome,
                    forcedWhatsapp,
                    forcedVencimento,
                    forcedRevendedorId
                )
            }
        }
        trialLoginRetryRunnable = retry
        // With a zero delay the retry still runs asynchronously, on a later main-looper pass.
        trialLoginRetryHandler.postDelayed(retry, trialAutoLoginRetryDelayMs)
    }

    /**
     * Zeroes the retry budget and cancels any queued retry before the UI is touched. The UI reset
     * is skipped for stale attempts.
     */
    private fun finalizarTentativaComErro(message: String, attemptId: Long) {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
            cancelarPollingLiberacaoMac()
            setAuthUiLoading(false, message)
        }
    }

    /**
     * NFD plus removing combining marks turns "não" into "nao". This lets the ASCII phrases in
     * deveGerarTesteAutomaticoPorMac match accented panel text. If normalization fails, the raw
     * value is still lowercased.
     */
    private fun textoBusca(valor: String): String {
        val normalizado = try {
            Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
        } catch (_: Exception) {
            valor
        }
        // A fixed locale keeps "I" from lowercasing to a dotless i on Turkish devices.
        return normalizado.lowercase(Locale.US)
    }

    private fun deveGerarTesteAutomaticoPorMac(json: JSONObject): Boolean {
        val status = textoBusca(json.optString("status", "").trim())
        val message = textoBusca(
            listOf(
                json.optString("message", ""),
                json.optString("mensagem", ""),
                json.optString("error", "")
            ).joinToString(" ")
        )

        // Known statuses win over message text. A "blocked" response that mentions an unregistered
        // MAC still returns false.
        val statusJaIdentificaCadastro = status in setOf(
            "ok",
            "success",
            "blocked",
            "device_blocked",
            "disabled",
            "banned",
            "expired"
        )
        if (statusJaIdentificaCadastro) return false

        val painelMarcouMacNaoAchado =
            status in setOf("not_found", "not_registered", "missing") ||
                (
                    "mac" in message && (
                        "nao cadastrado" in message ||
                            "nao autorizado" in message ||
                            "not found" in message ||
                            "not registered" in message
                        )
                    )

        if (painelMarcouMacNaoAchado) return true

        // Se o painel ainda não liberou este MAC após a configuração da trial,
        // tratamos como ausente e avançamos direto para a área de gerar teste.
        return !macRegisteredOnPanel
    }

    private fun inferirMensagemErroLogin(json: JSONObject): String {
        val status = json.optString("status", "").trim().lowercase(Locale.US)
        // Takes the first non-blank of message, mensagem and error, and does not strip accents.
        // That is why both "código" and "codigo" are checked.
        val message = json.optString("message", "").trim()
            .ifBlank { json.optString("mensagem", "").trim() }
            .ifBlank { json.optString("error", "").trim() }
            .lowercase(Locale.US)

        if (status in setOf("ok", "success")) return ""

        // Order matters: an expiry hint is checked before "codigo" and "mac", so an expired
        // message that also mentions the MAC is still reported as found.
        return when {
            status == "expired" -> "Acesso encontrado. Continue com o login."
            status == "not_found" -> "MAC não cadastrado no painel"
            message.contains("vencida") || message.contains("expired") ->
                "Acesso encontrado. Continue com o login."
            message.contains("código") || message.contains("codigo") -> "Código de ativação inválido"
            message.contains("mac") -> "MAC não autorizado no painel"
            status in setOf("invalid", "unauthorized", "forbidden", "denied") || currentLoginType() == "normal" ->
                "Usuário ou senha inválidos"
            else -> "Não foi possível validar seu acesso"
        }
    }

    private fun isConnectionError(error: Exception): Boolean {
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is UnknownHostException ||
            error is SocketException ||
            error is InterruptedIOException
    }

    private fun validarXtreamDireto(
        json: JSONObject?,
        userInformado: String?,
        passInformado: String?,
        forcedDns: String?,
        forcedDnsList: List<String>?
    ): DirectXtreamAccess? {
        // Insertion order is the priority order: forced DNS, forced list, intent prefill, panel
        // credentials, server_info, pending panel servers, selected server, stored servers, saved
        // session. Duplicates after normalization keep their first position.
        val endpoints = LinkedHashSet<String>()
        var preparedPlaylistHint = ""

        fun adicionarEndpoint(raw: String?) {
            val source = raw?.trim().orEmpty()
            if (source.isBlank()) return

            // The first source that parses as a playlist URL is kept as the hint. Later sources
            // never replace it.
            if (preparedPlaylistHint.isBlank() && XtreamPlaylistPreference.parse(source) != null) {
                preparedPlaylistHint = source
            }

            val base = XtreamEndpoint.normalizeBase(source)
            if (!base.isNullOrBlank()) endpoints.add(base)
        }

        adicionarEndpoint(forcedDns)
        forcedDnsList.orEmpty().forEach(::adicionarEndpoint)
        adicionarEndpoint(intent?.getStringExtra("prefill_dns"))

        // A failure while building panel credentials is treated as an empty object, so the other
        // sources are still collected.
        val creds = try {
            json?.let { montarCredenciaisPainel(it) } ?: JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        adicionarEndpoint(creds.optString("dns_raw"))
        adicionarEndpoint(creds.optString("dns"))
        val dnsArray = creds.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until dnsArray.length()) adicionarEndpoint(dnsArray.optString(i))
        try {
            json?.let { extrairDnsList(it).forEach(::adicionarEndpoint) }
        } catch (_: Exception) {
        }
        val serverInfo = json?.optJSONObject("server_info")
            ?: json?.optJSONObject("data")?.optJSONObject("server_info")
            ?: json?.optJSONObject("result")?.optJSONObject("server_info")
        if (serverInfo != null) {
            // Any protocol other than "https" is treated as "http".
            val protocol = serverInfo.optString("server_protocol", "http").trim().lowercase(Locale.US)
                .let { if (it == "https") it else "http" }
            val host = serverInfo.optString("url").ifBlank {
                serverInfo.optString("host")
            }.trim()
            val port = serverInfo.optString(
                if (protocol == "https") "https_port" else "port",
                ""
            ).trim().toIntOrNull()
            if (host.isNotBlank()) {
                val cleanHost = host
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .trimEnd('/')
                    .substringBefore('/')
                    .replace(Regex(":\\d+$"), "")
                val defaultPort = (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
                val base = buildString {
                    append(protocol).append("://").append(cleanHost)
                    if (port != null && port in 1..65535 && !defaultPort) append(':').append(port)
                }
                adicionarEndpoint(base)
            }
        }
        pendingPanelServers.forEach { adicionarEndpoint(it.dns) }

        try {
            MultiServerManager.getSelected(applicationContext)?.let {
                adicionarEndpoint(it.dns)
            }
            MultiServerManager.getServers(applicationContext).forEach {
                adicionarEndpoint(it.dns)
            }
        } catch (_: Exception) {
        }

        val saved = try {
            AuthSessionManager.getSavedCredentials(applicationContext)
        } catch (_: Exception) {
            null
        }
        adicionarEndpoint(saved?.dns)
        saved?.dnsList?.forEach(::adicionarEndpoint)

        if (endpoints.isEmpty()) return null

        // Credentials are tried in order: typed, panel credentials, user_info, saved session. A
        // pair with either side blank is skipped.
        val credentialSet = LinkedHashSet<Pair<String, String>>()
        fun adicionarCredencial(user: String?, pass: String?) {
            val u = user?.trim().orEmpty()
            val p = pass?.trim().orEmpty()
            if (u.isNotBlank() && p.isNotBlank()) credentialSet.add(u to p)
        }

        adicionarCredencial(userInformado, passInformado)
        adicionarCredencial(creds.optString("username"), creds.optString("password"))
        val panelUserInfo = json?.optJSONObject("user_info")
            ?: json?.optJSONObject("data")?.optJSONObject("user_info")
            ?: json?.optJSONObject("result")?.optJSONObject("user_info")
        adicionarCredencial(panelUserInfo?.optString("username"), panelUserInfo?.optString("password"))
        adicionarCredencial(saved?.username, saved?.password)

        if (credentialSet.isEmpty()) return null

        // Every endpoint is tried against every credential pair, one validation call each. The
        // first authenticated, non-expired pair wins.
        for (endpoint in endpoints) {
            for ((user, pass) in credentialSet) {
                val resolved = XtreamEndpoint.resolve(endpoint, user, pass)
                if (!resolved.isComplete) continue

                val validation = try {
                    AuthSessionManager.validateWithPlayerApi(
                        context = applicationContext,
                        dnsBase = resolved.baseUrl,
                        username = resolved.username,
                        password = resolved.password
                    )
                } catch (_: Exception) {
                    // Any exception from a single pair only skips that pair.
                    continue
                }

                if (validation.isAuthenticated && !validation.isExpired) {
                    val validatedDns = validation.resolvedDns
                        ?.takeIf { it.isNotBlank() }
                        ?: resolved.baseUrl

                    // The validated DNS is listed first, then the base it came from, then the
                    // remaining candidates.
                    return DirectXtreamAccess(
                        xtreamDns = validatedDns,
                        xtreamUsername = resolved.username,
                        xtreamPassword = resolved.password,
                        dnsList = XtreamEndpoint.normalizeDnsList(
                            listOf(validatedDns, resolved.baseUrl) + endpoints.toList()
                        ),
                        expirationText = validation.expirationText,
                        playlistUrlHint = preparedPlaylistHint
                    )
                }
            }
        }

        return null
    }

    private fun confirmarXtreamAposLoginDoPainel(
        dns: String?,
        username: String,
        password: String,
        dnsList: List<String>,
        playlistUrlHint: String?
    ): XtreamConfirmation {
        val endpoints = LinkedHashSet<String>()

        fun add(raw: String?) {
            val source = raw?.trim().orEmpty()
            if (source.isBlank()) return
            val base = XtreamEndpoint.normalizeBase(source)
            if (!base.isNullOrBlank()) endpoints.add(base)
        }

        add(playlistUrlHint)
        add(dns)
        dnsList.forEach(::add)

        var lastExpiration = ""
        // Only the first two normalized endpoints are checked. The playlist hint is added first,
        // so it has priority over dns and dnsList.
        for (endpoint in endpoints.take(2)) {
            val resolved = XtreamEndpoint.resolve(endpoint, username, password)
            if (!resolved.isComplete) continue

            val validation = try {
                AuthSessionManager.validateWithPlayerApi(
                    context = applicationContext,
                    dnsBase = resolved.baseUrl,
                    username = resolved.username,
                    password = resolved.password
                )
            } catch (_: Exception) {
                continue
            }

            if (validation.isAuthenticated && !validation.isExpired) {
                val validatedDns = validation.resolvedDns
                    ?.takeIf { it.isNotBlank() }
                    ?: resolved.baseUrl
                return XtreamConfirmation(
                    access = DirectXtreamAccess(
                        xtreamDns = validatedDns,
                        xtreamUsername = resolved.username,
                        xtreamPassword = resolved.password,
                        dnsList = XtreamEndpoint.normalizeDnsList(
                            listOf(validatedDns, resolved.baseUrl) + endpoints.toList()
                        ),
                        expirationText = validation.expirationText,
                        playlistUrlHint = playlistUrlHint
                    )
                )
            }

            // Transient failures never overwrite lastExpiration. The message returned comes from
            // the last definitive rejection, and is empty if every try was transient or skipped.
            if (!validation.isTransientFailure) {
                if (validation.isExpired) {
                    val expirationText = validation.expirationText.trim()
                    lastExpiration = if (expirationText.isNotBlank()) {
                        "Acesso Xtream expirado em $expirationText"
                    } else {
                        "Acesso Xtream expirado"
                    }
                } else {
                    lastExpiration = validation.message.trim().ifBlank {
                        "Usuário ou senha não aceitos pela Xtream"
                    }
                }
            }
        }

        return XtreamConfirmation(userMessage = lastExpiration)
    }

    private fun entrarComXtreamValidadaDiretamente(
        access: DirectXtreamAccess,
        json: JSONObject?,
        attemptId: Long,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ) {
        runOnUiThread {
            // The same stale-attempt guard, applied on the UI thread because this runs after
            // background validation.
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread

            cancelarPollingLiberacaoMac()
            textStatus.text = getString(R.string.home_setting_up)
            mostrarLoading(getString(R.string.home_preparing))
            mostrarPainelCodigoLiberado(
                mensagem = getString(R.string.login_waiting_token),
                encerrarLoading = false
            )

            // Falls back to the single validated DNS when the list is empty.
            val dnsList = access.dnsList.ifEmpty { listOf(access.xtreamDns) }

            val targetPackage = getPreferredPlayerPackage()
            // A premium-home intent, when one is returned, replaces the player intent.
            val playIntent = maybeGotoPremiumHomeFirst(targetPackage)
                ?: buildPlayerIntent(
                    dns = access.xtreamDns,
                    username = access.xtreamUsername,
                    password = access.xtreamPassword,
                    preferredPackage = targetPackage,
                    dnsList = dnsList
                )

            // Saved before startActivity and finish. A forced value is used first, then json
            // fields: nome or else name, and whatsapp and vencimento through the same normalizers.
            // For the reseller id, revendedor_id has non-digits stripped ("R-12" gives 12). Only
            // if that gives nothing is revendedor read, where "0" counts as absent.
            saveCredentialsBlocking(
                AuthSessionManager.Credentials(
                    dns = access.xtreamDns,
                    username = access.xtreamUsername,
                    password = access.xtreamPassword,
                    expirationText = access.expirationText,
                    dnsList = dnsList,
                    activationCode = null,
                    savedClientName = AuthSessionManager.normalizeAppName(forcedNome)
                        .ifBlank {
                            json?.optString("nome", "")
                                ?.trim()
                                ?.ifEmpty { json.optString("name", "")?.trim() }
                                .orEmpty()
                        },
                    savedClientWhatsapp = AuthSessionManager.normalizeWhatsappNumber(forcedWhatsapp)
                        .ifBlank {
                            json?.optString("whatsapp", "")
                                ?.let(AuthSessionManager::normalizeWhatsappNumber)
                                .orEmpty()
                        },
                    savedClientVencimento = AuthSessionManager.normalizeExpirationText(forcedVencimento)
                        .ifBlank {
                            json?.optString("vencimento", "")
                                ?.let(AuthSessionManager::normalizeExpirationText)
                                .orEmpty()
                        },
                    savedRevendedorId = forcedRevendedorId
                        ?: json?.opt("revendedor_id")?.toString()?.replace("\\D".toRegex(), "")?.toIntOrNull()
                        ?: json?.optString("revendedor", "")?.trim()?.takeIf { it.isNotBlank() && it != "0" }?.toIntOrNull(),
                    playlistUrlHint = access.playlistUrlHint
                )
            )

            startActivity(playIntent)
            finish()
        }
    }

}
