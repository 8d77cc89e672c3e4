/*
 * Decides at launch whether the user goes to Home, to the data-loading SplashActivity or to Login.
 * onCreate runs a guard and the update schedulers, then shows a fading splash, and iniciarFluxo
 * starts only after an update check calls back. Guests go straight to Home, users without saved
 * credentials go to Login, and a license state LicenseGate already accepts plus a ready cache
 * skips the network. Otherwise a worker thread fetches a purchase key, validates the license with
 * a signed form and checks the device with the panel, falling back to the local session on
 * temporary failures. The volatile navegou flag lets the first navigation win, while a parallel
 * preload thread warms repository data.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.vellenix.plus.R
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Network work runs on threads started with kotlin's thread, and every screen change goes back to
 * the UI thread through runOnUiThread.
 */
class InitialSplashActivity : Activity() {

    /**
     * revealValue joins these ten parts and reads them two characters at a time, so their combined
     * length must be even or substring throws.
     */
    private val encodedPart01 = ""
    private val encodedPart02 = ""
    private val encodedPart03 = ""
    private val encodedPart04 = ""
    private val encodedPart05 = ""
    private val encodedPart06 = ""
    private val encodedPart07 = ""
    private val encodedPart08 = ""
    private val encodedPart09 = ""
    private val encodedPart10 = "70"

    /**
     * Appended as the last pipe-separated field of the SHA-256 signature input built in
     * validarLicencaNoServidorCentral.
     */
    private val apldata = ""

    private val allowedTimeSkewSec = 180L

    /**
     * One client serves every request here: 6 s to connect and 10 s per read or write, so an
     * unreachable server fails within seconds and the flow falls back to the local session.
     */
    private val client = AppHttp.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var navegou = false

    /**
     * Written by the worker thread after buscarPurchaseKey succeeds.
     * validarLicencaNoServidorCentral and montarRequestAuth read this field rather than taking the
     * key as a parameter, so they depend on that order.
     */
    @Volatile
    private var purchaseKey: String? = null

    /**
     * compareAndSet on lightPreloadStarted starts the preload thread once, and
     * lightPreloadFinished is set in a finally block so aguardarPreloadLeve stops waiting even
     * when the preload throws.
     */
    private val lightPreloadStarted = AtomicBoolean(false)
    private val lightPreloadFinished = AtomicBoolean(false)

    /**
     * Outcome of one validation request. httpCode defaults to 200 and rawStatus to blank, and both
     * the retry rule and isDefinitiveLicenseBlock decide from httpCode, rawStatus and message.
     */
    private data class LicenseValidationResult(
        val ok: Boolean,
        val message: String = "",
        val domain: String = "",
        val rawStatus: String = "",
        val httpCode: Int = 200
    )

    private fun getDeviceCheckUrl() = BaseUrl.deviceCheck()
    private fun getPurchaseKeyUrl() = BaseUrl.purchaseKey()
    private fun getValidationUrl() = BaseUrl.centralValidate()

    /**
     * If RetroEndpointGuard.enforce returns false, onCreate returns before any layout is set.
     * BaseUrl.init runs before the splash, which reads BaseUrl.Assets and later BaseUrl.BASE.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val licencaComPlantao = RetroEndpointGuard.enforce(this)
        if (!licencaComPlantao) return

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.setBackgroundColor(Color.BLACK)

        BaseUrl.init(this)

        // Both scheduler calls catch Throwable, so a failure in background database updates cannot
        // stop startup.
        try {
            MobileDbAutoUpdateScheduler.ensureScheduled(applicationContext)
        } catch (_: Throwable) {
        }

        try {
            MobileDbAutoUpdateScheduler.triggerIfDue(applicationContext)
        } catch (_: Throwable) {
        }

        montarSplashInicialLeve()
    }

    /**
     * The content root starts fully transparent and fades in over 150 ms. Theming is applied to
     * the root and the loader before the fade starts.
     */
    private fun montarSplashInicialLeve() {
        if (isFinishing || isDestroyed) return

        setContentView(R.layout.mobile_initial_splash)

        val root = findViewById<View>(android.R.id.content)
        val bg = findViewById<ImageView>(R.id.mobile_splashBg)
        val logo = findViewById<ImageView>(R.id.mobile_splashLogo)
        val loader = findViewById<ProgressBar>(R.id.mobile_splashLoader)

        root.alpha = 0f
        bg.setBackgroundColor(Color.BLACK)

        AuthAssetLoader.loadPremium3Background(this, bg)
        AuthAssetLoader.loadLogo(this, logo, BaseUrl.Assets.LOGO, 140)
        AppAccentManager.applyLoginOrSplashTheme(this, root, loader)

        root.animate().alpha(1f).setDuration(150).start()

        // Verificação de atualização do app roda antes do fluxo, com a activity visível
        // e 600ms de atraso.
        val activityAtual = this
        // The flow continues only from inside the update manager's callback, so the decision logic
        // below waits on MobileAppUpdateManager.check.
        Handler(Looper.getMainLooper()).postDelayed({
            MobileAppUpdateManager.check(activityAtual) {
                activityAtual.iniciarFluxo()
            }
        }, 600L)
    }

    /**
     * Checks run in a fixed order: guest, then saved credentials, then the cached license state,
     * then background validation. An earlier match returns before the later checks.
     */
    private fun iniciarFluxo() {
        try {
            SharedPanelStateBridge.syncTvAccountIntoMobile(this)
        } catch (_: Throwable) {
        }

        val prefs = mobileSharedPreferences("", MODE_PRIVATE)

        // Guest mode skips credential, license and device checks entirely.
        if (GuestMode.isGuest(this)) {
            irHomeUI()
            return
        }

        // cache_pronto is passed to every seguirComSessaoLocal call and chooses Home (true) or
        // SplashActivity (false).
        val arquivosProntos = prefs.getBoolean("cache_pronto", false)
        val hostSalvo = prefs.getString("host", "")
            .orEmpty()
            .trim()
            .trimEnd(*charArrayOf())

        val userSalvo = prefs.getString("user", "").orEmpty().trim()
        val passSalvo = prefs.getString("pass", "").orEmpty().trim()
        // All three saved fields must be non-blank and UserDB must also report a user. For
        // example, a saved host and user with a blank password sends the user to Login.
        val credenciaisLocaisValidas = hostSalvo.isNotBlank() && userSalvo.isNotBlank() && passSalvo.isNotBlank()
        val possuiUsuarioSalvo = credenciaisLocaisValidas && temUsuarioSalvo()

        // Both values are computed before branching. The MAC is used only in the device check and
        // the host in the license calls.
        val macAddress = getDeviceMacFormatted().lowercase(Locale.US)
        val hostAtual = extrairHostPainel()

        if (!possuiUsuarioSalvo) {
            irLoginUI()
            return
        }

        // Starts only for users who have saved credentials, and before any network check, so
        // warming overlaps with validation.
        iniciarPreloadLeveSegundoAcesso()

        // No network traffic when LicenseGate accepts the state for this host and the files are
        // ready. A valid state with files not ready still takes the network path.
        if (LicenseGate.isRuntimeStateValid(this, hostAtual) && arquivosProntos) {
            seguirComSessaoLocal(arquivosProntos)
            return
        }

        // The outer catch covers the key fetch and license validation, and the inner catch covers
        // the device check. Both fall back to the local session.
        thread {
            try {
                val key = buscarPurchaseKey()

                // A missing key is treated as temporary: the user continues on the saved session
                // instead of being blocked.
                if (key.isNullOrBlank()) {
                    Log.w("InitialSplash", "Falha temporaria ao obter purchase key; seguindo com sessao local.")
                    seguirComSessaoLocal(arquivosProntos)
                    return@thread
                }

                purchaseKey = key

                val validacao = validarLicencaNoServidorCentral(hostAtual)
                // Only a definitive failure clears LicenseGate and shows the block dialog.
                // Anything else logs and continues locally.
                if (!validacao.ok) {
                    if (isDefinitiveLicenseBlock(validacao)) {
                        LicenseGate.clear(this)
                        bloquearPorLicenca(
                            validacao.message.ifBlank { "Licença inválida ou expirada." }
                        )
                    } else {
                        Log.w("InitialSplash", "Validacao temporariamente indisponivel: ${validacao.message}")
                        seguirComSessaoLocal(arquivosProntos)
                    }
                    return@thread
                }
                // Stores the validated host and key in LicenseGate, whose isRuntimeStateValid is
                // the fast-path check above.
                LicenseGate.markValidated(this, hostAtual, key)

                try {
                    val deviceType = DeviceFormFactor.type(this)
                    val deviceCheckRequest = Request.Builder()
                        .url(getDeviceCheckUrl())
                        .post(
                            FormBody.Builder()
                                .add("mac", macAddress)
                                .add("device_type", deviceType)
                                .build()
                        )
                        .build()

                    // A non-2xx device check is not treated as a logout. The response is closed
                    // before navigating.
                    val deviceResponse = client.newCall(deviceCheckRequest).execute()
                    if (!deviceResponse.isSuccessful) {
                        deviceResponse.close()
                        seguirComSessaoLocal(arquivosProntos)
                        return@thread
                    }

                    // A missing body becomes an empty JSON object, so the optional fields below
                    // read as blank or false.
                    val deviceBody = deviceResponse.body?.string() ?: "{}"
                    val deviceData = JSONObject(deviceBody)
                    deviceResponse.close()

                    // A verificação do dispositivo também renova o token de sessão local.
                    PanelSessionState.updateToken(this, deviceData.optString("session_token"))

                    val deviceStatus = deviceData.optString("status").trim().lowercase(Locale.US)
                    // The device is refused when the status is waiting or not_registered, or when
                    // either force_login or logout is true. For example,
                    // {"status":"active","logout":true} forces a logout.
                    val devicePermite = (
                        deviceStatus != "waiting" &&
                        deviceStatus != "not_registered" &&
                        !deviceData.optBoolean("force_login", false) &&
                        !deviceData.optBoolean("logout", false)
                    )
                    if (!devicePermite) {
                        val motivo = deviceData.optString("message")
                            .ifBlank { "Conta removida ou credenciais apagadas no painel." }
                        val reason = deviceData.optString("reason")
                            .ifBlank { "startup_panel_check" }
                        // forcarLogout receives the panel's message and reason, with local
                        // defaults when either is blank.
                        MacPanelSync.forcarLogout(this, motivo, reason)
                        return@thread
                    }

                    if (deviceStatus != "") {
                        seguirComSessaoLocal(arquivosProntos)
                        return@thread
                    }

                    val hostPanel = deviceData.optString("dns").trim().trimEnd(*charArrayOf())
                    val userPanel = deviceData.optString("username").trim()
                    val passPanel = deviceData.optString("password").trim()

                    // A panel record missing any of dns, username or password forces a logout
                    // instead of falling back.
                    if (hostPanel.isBlank() || userPanel.isBlank() || passPanel.isBlank()) {
                        MacPanelSync.forcarLogout(
                            this,
                            "DNS, usuário ou senha removidos do painel.",
                            "credentials_removed"
                        )
                        return@thread
                    }

                    // Credenciais do painel diferentes das locais não substituem a sessão local.
                    if (hostPanel != hostSalvo || userPanel != userSalvo || passPanel != passSalvo) {
                        seguirComSessaoLocal(arquivosProntos)
                        return@thread
                    }

                    // On this path the panel values equal the trimmed saved values, so saved
                    // values with surrounding spaces are written back trimmed.
                    prefs.edit()
                        .putString("host", hostPanel)
                        .putString("user", userPanel)
                        .putString("pass", passPanel)
                        .apply()

                    seguirComSessaoLocal(arquivosProntos)
                } catch (_: Exception) {
                    seguirComSessaoLocal(arquivosProntos)
                }

            } catch (_: Exception) {
                seguirComSessaoLocal(arquivosProntos)
            }
        }
    }

    /**
     * Each repository call has its own try, so one failing list does not skip the rest. The random
     * lists ask for 12 items each.
     */
    private fun iniciarPreloadLeveSegundoAcesso() {
        if (!lightPreloadStarted.compareAndSet(false, true)) return

        thread {
            try {
                val repo = IPTVRepo(this)

                try { repo.warmLiveFastAccess() } catch (_: Exception) {}
                try { repo.listMovieCategories() } catch (_: Exception) {}
                try { repo.listSeriesCategories() } catch (_: Exception) {}
                try { repo.listContinueWatchingMovies() } catch (_: Exception) {}
                try { repo.listContinueWatchingSeries() } catch (_: Exception) {}
                try { repo.listRandomMovies(12) } catch (_: Exception) {}
                try { repo.listRandomSeries(12) } catch (_: Exception) {}

                AuthAssetLoader.preload(this, BaseUrl.Assets.LOGO)
            } catch (_: Exception) {
            } finally {
                lightPreloadFinished.set(true)
            }
        }
    }

    /**
     * Polls every 25 ms for up to maxWaitMs, which gives about nine polls at the default of 220
     * ms. It returns at once if the preload never started or has already finished, and an
     * interrupt ends the wait early.
     */
    private fun aguardarPreloadLeve(maxWaitMs: Long = 220L) {
        if (!lightPreloadStarted.get() || lightPreloadFinished.get()) return
        val inicio = SystemClock.elapsedRealtime()
        while (!lightPreloadFinished.get()) {
            val decorrido = SystemClock.elapsedRealtime() - inicio
            if (decorrido >= maxWaitMs) return
            try {
                Thread.sleep(25L)
            } catch (_: Exception) {
                return
            }
        }
    }

    /**
     * Clears the user DB, the main preferences and continue_sync_state independently, so a failure
     * in one step does not skip the others. Called before returning to Login from a license block.
     */
    private fun limparSessaoLocalSilenciosa() {
        try {
            UserDB(this).limpar()
        } catch (_: Exception) {
        }

        try {
            mobileSharedPreferences("", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }

        try {
            mobileSharedPreferences("continue_sync_state", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }
    }

    /**
     * A database error counts as no saved user, which sends the user to Login.
     */
    private fun temUsuarioSalvo(): Boolean {
        return try {
            UserDB(this).temUsuario()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The same fallback serves both a successful validation and a temporary failure. Only the
     * cache flag picks the destination.
     */
    private fun seguirComSessaoLocal(arquivosProntos: Boolean) {
        if (arquivosProntos) {
            irHomeUI()
        } else {
            irSplashUI()
        }
    }


    /**
     * Returns null on a non-2xx response, a blank body, an unexpected status, a blank key or any
     * exception. The body is read inside use, so the response is closed on every path.
     */
    private fun buscarPurchaseKey(): String? {
        return try {
            val req = Request.Builder()
                .url(getPurchaseKeyUrl())
                .get()
                .build()

            client.newCall(req).execute().use { resp ->
                val responseBody = resp.body?.string().orEmpty()

                if (!resp.isSuccessful || responseBody.isBlank()) return null

                val obj = JSONObject(responseBody)

                if (obj.optString("status") != "") return null

                obj.optString("key")
                    .trim()
                    .takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds a Unix timestamp in seconds and a 32-hex-character nonce (a 36-character UUID minus 4
     * dashes), then hashes the pipe-joined fields. A signing digest that cannot be read enters
     * both the hash and the form as blank.
     */
    private fun validarLicencaNoServidorCentral(hostPainel: String): LicenseValidationResult {
    return try {
        if (hostPainel.isBlank()) return LicenseValidationResult(false, "Host do painel vazio.")

        val licenca = purchaseKey?.trim().orEmpty()
        if (licenca.isBlank()) return LicenseValidationResult(false, "Chave de licença vazia.")

        // A validação usa host do painel, chave e assinatura do app; o MAC não entra.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val currentSigningSha256 = getCurrentSigningDigestSha256()

        val signature = sha256(
            "$packageName|$currentSigningSha256|$hostPainel|$licenca|$timestamp|$nonce|$apldata"
        )
        val payloadCompleto = FormBody.Builder()
            .add("host", hostPainel)
            .add("license_key", licenca)
            .add("package_name", packageName)
            .add("signing_sha256", currentSigningSha256)
            .add("", timestamp)
            .add("nonce", nonce)
            .add("", signature)
            .build()

        val primeiraTentativa = executeLicenseValidationRequest(payloadCompleto)
        if (primeiraTentativa.ok) return primeiraTentativa

        // Só repete com o payload simples (host + chave) em HTTP 401/405/422 ou status "error".
        if (primeiraTentativa.httpCode != 401 &&
            primeiraTentativa.httpCode != 405 &&
            primeiraTentativa.httpCode != 422 &&
            !primeiraTentativa.rawStatus.equals("error", ignoreCase = true)
        ) {
            // For example, HTTP 500 returns the first result unchanged, and
            // isDefinitiveLicenseBlock then treats it as not definitive.
            return primeiraTentativa
        }

        // The retry sends only host and key. The first attempt's message is passed along and is
        // used if the retry's error body carries no message.
        val payloadAntigo = FormBody.Builder()
            .add("host", hostPainel)
            .add("license_key", licenca)
            .build()

        executeLicenseValidationRequest(payloadAntigo, primeiraTentativa.message)
    } catch (e: Exception) {
        // An exception yields httpCode 200 and a blank rawStatus, so isDefinitiveLicenseBlock
        // decides from the message text alone.
        LicenseValidationResult(false, e.message ?: "Erro ao validar licença.")
    }
}

/**
 * A non-2xx response becomes rawStatus http_error, with its message taken from the server's JSON
 * message, then from allowHttpErrorMessage, then from the HTTP code. Exceptions from execute
 * propagate to the caller's catch.
 */
private fun executeLicenseValidationRequest(
    body: FormBody,
    allowHttpErrorMessage: String = ""
): LicenseValidationResult {
    val req = Request.Builder()
        .url(getValidationUrl())
        .post(body)
        .build()

    client.newCall(req).execute().use { resp ->
        val responseBody = resp.body?.string().orEmpty()

        if (!resp.isSuccessful) {
            val msg = parseLicenseErrorMessage(responseBody).ifBlank {
                allowHttpErrorMessage.ifBlank { "HTTP ${resp.code} ao validar licença." }
            }
            return LicenseValidationResult(
                ok = false,
                message = msg,
                rawStatus = "http_error",
                httpCode = resp.code
            )
        }

        // A blank 2xx body is a failure with a blank rawStatus, so isDefinitiveLicenseBlock judges
        // it by the message wording alone.
        if (responseBody.isBlank()) {
            return LicenseValidationResult(
                ok = false,
                message = "Resposta vazia do servidor de licença.",
                httpCode = resp.code
            )
        }

        // A 2xx body that is not JSON throws here and is caught in
        // validarLicencaNoServidorCentral.
        val obj = JSONObject(responseBody)
        val status = obj.optString("status").trim()
        val domain = obj.optString("domain").trim()
        val message = obj.optString("message").trim()

        // Corpo com HTTP 200 mas com status preenchido conta como falha.
        return if (status != "") {
            LicenseValidationResult(
                ok = false,
                message = message.ifBlank { "Servidor retornou status: $status" },
                domain = domain,
                rawStatus = status,
                httpCode = resp.code
            )
        } else {
            LicenseValidationResult(
                ok = true,
                message = message,
                domain = domain,
                rawStatus = status,
                httpCode = resp.code
            )
        }
    }
}

/**
 * Returns blank for an empty or non-JSON body, so the caller's fallback message is used instead.
 */
private fun parseLicenseErrorMessage(responseBody: String): String {
    if (responseBody.isBlank()) return ""
    return try {
        JSONObject(responseBody).optString("message").trim()
    } catch (_: Exception) {
        ""
    }
}

/**
 * HTTP 5xx and any http_error result are never definitive. Otherwise a known status word or a
 * Portuguese or English keyword in the message blocks. For example, status "expired" blocks, while
 * a blank status with message "Host do painel vazio." does not.
 */
private fun isDefinitiveLicenseBlock(result: LicenseValidationResult): Boolean {
    if (result.httpCode >= 500 || result.rawStatus == "http_error") return false
    val status = result.rawStatus.trim().lowercase(Locale.US)
    val message = result.message.trim().lowercase(Locale.US)
    if (status.isBlank() && message.isBlank()) return false
    return status in setOf("invalid", "blocked", "expired", "denied", "unauthorized", "license_invalid") ||
        message.contains("inválida") ||
        message.contains("invalida") ||
        message.contains("invalid") ||
        message.contains("expirada") ||
        message.contains("expired") ||
        message.contains("bloqueada") ||
        message.contains("blocked")
}

/**
 * Joins host, key (blank when null), package name, timestamp and nonce with pipes. For example,
 * host h, key k, package p, ts 100 and nonce n give "h|k|p|100|n".
 */
private fun montarRequestAuth(
    hostPainel: String,
    packageNameValue: String,
    ts: Long,
    nonce: String
): String {
    val key = purchaseKey?.trim()
    return listOf(
        hostPainel,
        key ?: "",
        packageNameValue,
        ts.toString(),
        nonce
    ).joinToString("|")
}

/**
 * Four pipe-joined fields in a fixed order: status, domain, timestamp, nonce.
 */
private fun montarResponseAuth(status: String, domain: String, ts: Long, nonce: String): String {
    return listOf(
        status,
        domain,
        ts.toString(),
        nonce
    ).joinToString("|")
}

/**
 * Uses the UTF-8 bytes of secret as the HMAC-SHA256 key. The 32-byte MAC is Base64-encoded without
 * line breaks, giving 44 characters.
 */
private fun hmacSha256Base64(secret: String, data: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val result = mac.doFinal(data.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(result, Base64.NO_WRAP)
}

/**
 * ORs together the XOR of every byte pair, so the loop always visits every byte instead of
 * stopping at the first difference. Only a length mismatch returns early.
 */
private fun timingSafeEquals(expected: String, actual: String): Boolean {
    val expectedBytes = expected.toByteArray(Charsets.UTF_8)
    val actualBytes = actual.toByteArray(Charsets.UTF_8)

    if (expectedBytes.size != actualBytes.size) return false

    var diff = 0
    for (i in expectedBytes.indices) {
        diff = diff or (expectedBytes[i].toInt() xor actualBytes[i].toInt())
    }
    return diff == 0
}

    /**
     * Takes the lowercased host of BaseUrl.BASE. A parse failure or URL without a host yields
     * blank, which makes validation fail with "Host do painel vazio.", a non-definitive result.
     */
    private fun extrairHostPainel(): String {
        return try {
            var host = ""
            val url = BaseUrl.BASE.trim().trimEnd(*charArrayOf())

            try {
                host = Uri.parse(url).host.orEmpty().trim().lowercase(Locale.US)
            } catch (_: Exception) {
            }

            host.removePrefix("")
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * On API 28 and later, the first apkContentsSigners entry is used when there are multiple
     * signers, otherwise the first signingCertificateHistory entry. Older versions use the
     * deprecated signatures array, and any failure or empty certificate returns blank.
     */
    private fun getCurrentSigningDigestSha256(): String {
        return try {
            val cert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = packageInfo.signingInfo
                when {
                    signingInfo == null -> null
                    signingInfo.hasMultipleSigners() ->
                        signingInfo.apkContentsSigners.firstOrNull()?.toByteArray()
                    else -> signingInfo.signingCertificateHistory?.firstOrNull()?.toByteArray()
                }
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures
                    ?.firstOrNull()
                    ?.toByteArray()
            }

            cert?.takeIf { it.isNotEmpty() }?.let { sha256(it) } ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns the first interface with a non-empty hardware address. Otherwise it uses ANDROID_ID
     * with colons removed and uppercased, split into pairs from its first 12 characters:
     * a1b2c3d4e5f60718 gives A1:B2:C3:D4:E5:F6. Shorter IDs are returned as they are.
     */
    private fun getDeviceMacFormatted(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())

            for (ni in all) {
                val hw = ni.hardwareAddress ?: continue
                if (hw.isEmpty()) continue

                val mac = hw.joinToString(":") { String.format("", it) }
                if (mac.isNotBlank()) return mac
            }
        } catch (_: Exception) {
        }

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            .replace(":", "")
            .trim()
            .uppercase(Locale.US)

        return if (androidId.length >= 12) {
            androidId.take(12).chunked(2).joinToString(":")
        } else {
            androidId
        }
    }

    /**
     * Digests the UTF-8 bytes of text, then formats each of the 32 digest bytes and concatenates
     * them.
     */
    private fun sha256(text: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { String.format("", it) }
    }

    /**
     * Same per-byte formatting as the String overload, applied directly to raw bytes such as a
     * certificate.
     */
    private fun sha256(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(bytes).joinToString("") { String.format("", it) }
    }

    /**
     * Each pair of characters is parsed as a base-16 byte and turned into a Char. For example,
     * "4142" gives 0x41 and 0x42, which is "AB".
     */
    private fun revealValue(): String {
        val parts = listOf(
            encodedPart01,
            encodedPart02,
            encodedPart03,
            encodedPart04,
            encodedPart05,
            encodedPart06,
            encodedPart07,
            encodedPart08,
            encodedPart09,
            encodedPart10
        )

        val joined = parts.joinToString("")
        val bytes = mutableListOf<Int>()

        var i = 0
        while (i < joined.length) {
            bytes.add(joined.substring(i, i + 2).toInt(16))
            i += 2
        }

        return bytes.map { it.toChar() }.joinToString("")
    }

    /**
     * Claims navegou so no other navigation follows. The dialog cannot be cancelled, and its only
     * button clears the session and opens Login. If the dialog cannot be shown, the same cleanup
     * and navigation run at once.
     */
    private fun bloquearPorLicenca(
        motivo: String = "Falha na validação da licença."
    ) {
        if (navegou) return
        navegou = true

        val activity = this

        runOnUiThread {
            try {
                AlertDialog.Builder(activity)
                    .setTitle("Acesso bloqueado")
                    .setMessage(
                        motivo.ifBlank {
                            "LicenÃ§a invÃ¡lida ou expirada."
                        }
                    )
                    .setCancelable(false)
                    .setPositiveButton("") { _, _ ->
                        activity.limparSessaoLocalSilenciosa()
                        val login = Intent(activity, LoginActivity::class.java)
                        login.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        activity.startActivity(login)
                        activity.finish()
                    }
                    .show()
            } catch (_: Exception) {
                activity.limparSessaoLocalSilenciosa()
                val login = Intent(activity, LoginActivity::class.java)
                login.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                activity.startActivity(login)
                activity.finish()
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP plus finish keeps this splash out of the back stack.
     */
    private fun irLoginUI() {
        if (navegou) return
        navegou = true
        val activity = this
        runOnUiThread {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Reached when the cache is not ready, so SplashActivity can load data before Home.
     */
    private fun irSplashUI() {
        if (navegou) return
        navegou = true
        val activity = this
        runOnUiThread {
            val intent = Intent(activity, SplashActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * navegou is checked before the wait and set after it. The wait runs only off the main thread,
     * because sleeping there would freeze the UI, so the guest path from the main thread goes to
     * Home without waiting.
     */
    private fun irHomeUI() {
        if (navegou) return

        // Não prende tela para sempre. Se o precache demorar demais, vai para Home mesmo assim.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            aguardarPreloadLeve()
        }

        navegou = true
        val activity = this

        runOnUiThread {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
