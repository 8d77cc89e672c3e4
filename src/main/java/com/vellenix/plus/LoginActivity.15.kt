package com.vellenix.plus

import android.os.Build
import android.provider.Settings
import android.widget.TextView
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    lateinit var textStatus: TextView

    private var macAtual: String = ""
    @Volatile
    private var autoLoginDisparado = false
    @Volatile
    var currentLoginAttemptId = 0L
    @Volatile
    private var jaEntrouHome = false

    private fun buildLoginRequest(
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        mac: String,
        dnsSelected: String? = null
    ): Request {
        val normalizedDnsSelected = XtreamEndpoint.normalizeBase(dnsSelected)
        val brand = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Identical brand and model collapse to one word, e.g. "Acme"/"Acme" gives "Acme", while
        // "Acme"/"X1" gives "Acme X1"; both blank gives "Android TV".
        val deviceName = listOf(brand, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
        // A lookup failure sends an empty string rather than aborting the request.
        val appVersion = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        val androidId = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")

        return Request.Builder()
            .url(getLoginUrl())
            .post(FormBody.Builder().apply {
                add("login_type", loginType)
                add("mac", mac)
                add("device_type", panelDeviceType())
                add("device_name", deviceName)
                add("device_brand", brand)
                add("device_model", model)
                add("android_version", Build.VERSION.RELEASE.orEmpty())
                add("app_version", appVersion)
                add("android_id", androidId)
                // Blank optional values are left out of the form entirely instead of being sent as
                // empty fields.
                if (!user.isNullOrBlank()) add("username", user)
                if (!pass.isNullOrBlank()) add("password", pass)
                if (!activationCode.isNullOrBlank()) add("activation_code", activationCode)
                if (normalizedDnsSelected.isNotBlank()) add("dns_selected", normalizedDnsSelected)
            }.build())
            .build()
    }


    private fun aplicarPrefillSeVeioDaSplash() {
        val prefillUser = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val prefillPass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()
        // Values that look like JSON objects or arrays are discarded
        val safeUser = prefillUser.takeIf {
            !(it.startsWith("{") && it.endsWith("}")) && !(it.startsWith("[") && it.endsWith("]"))
        }.orEmpty()
        val safePass = prefillPass.takeIf {
            !(it.startsWith("{") && it.endsWith("}")) && !(it.startsWith("[") && it.endsWith("]"))
        }.orEmpty()
        autoLoginDisparado = false
        if (intent.getBooleanExtra("session_expired", false)) {
            textStatus.setText("Faça login para continuar.")
        }

        // This runs after the session-expired message, so a prefill replaces it when both apply.
        if (safeUser.isNotBlank() || safePass.isNotBlank()) {
            textStatus.setText("Acesso encontrado. Toque em Login para continuar.")
        }
    }

    // Runs once a direct Xtream validation succeeded; ignored if a newer login attempt started
    private fun onXtreamValidadaDiretamente(
        loginAttemptId: Long,
        json: JSONObject?,
        revendedorIdArg: Int?,
        access: DirectXtreamAccess,
        nome: String?,
        whatsapp: String?,
        vencimento: String?
    ) {
        // A reply from an older attempt returns here, so a superseded login cannot save its
        // session over the current one.
        if (loginAttemptId != currentLoginAttemptId) return
        // Guards against entering home twice and against acting on an activity that is closing.
        if (jaEntrouHome || isFinishing || isDestroyed) return

        val safeJson = json ?: JSONObject()
        // If panel credentials cannot be built, an empty object makes every field below fall back
        // to the raw response or to the access values.
        val credenciais = try {
            montarCredenciaisPainel(safeJson)
        } catch (_: Exception) {
            JSONObject()
        }

        // Precedence is the argument, then credenciais, then the raw response, then 0; negative
        // ids are clamped to 0.
        val revendedorId = (
            revendedorIdArg
                ?: credenciais.optInt("revendedor_id", safeJson.optInt("revendedor_id", 0))
            ).coerceAtLeast(0)

        aplicarBrandingDaResposta(safeJson, revendedorId)

        textStatus.setText("Xtream validada. Preparando catálogo...")

        salvarSessaoEEntrar(
            mac = macAtual,
            user = access.username,
            pass = access.password,
            dnsFinal = access.dns,
            dnsList = access.dnsList,
            nome = nome?.takeIf { it.isNotBlank() }
                ?: credenciais.optString("nome").ifBlank { safeJson.optString("nome_cliente") },
            whatsapp = whatsapp?.takeIf { it.isNotBlank() }
                ?: sanitizarWhatsapp(
                    credenciais.optString("whatsapp").ifBlank { safeJson.optString("whatsapp") }
                ),
            vencimento = vencimento?.takeIf { it.isNotBlank() }
                ?: credenciais.optString("vencimento").ifBlank { access.expirationText },
            revendedorId = (
                revendedorIdArg
                    ?: credenciais.optInt("revendedor_id", safeJson.optInt("revendedor_id", 0))
                ).coerceAtLeast(0),
            sessionToken = safeJson.optString("session_token"),
            playlistUrlHint = access.playlistUrlHint
        )
    }

}
