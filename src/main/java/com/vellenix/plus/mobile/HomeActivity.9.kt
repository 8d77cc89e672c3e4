package com.vellenix.plus.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.vellenix.plus.R
import com.vellenix.plus.RenewFeatureGate
import java.util.concurrent.Executors
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class HomeActivity : FragmentActivity() {

    private val exec = Executors.newFixedThreadPool(10)

    private var modalVencimentoAberto = false
    private var modalAviso3DiasAberto = false

    private var heroMovieTitle: String = ""

    private var homeClock: TextView? = null
    
    // Conta / bloqueio
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This polls the account every 60 s on the main looper. It stops rescheduling once the
     * activity is finishing or destroyed; the network work itself runs on `exec`.
     */
    private val contaRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            buscarUsuario()
            mainHandler.postDelayed(this, 60_000L)
        }
    }
    private var monitoramentoContaIniciado = false
    private var homeLogo: ImageView? = null

    private fun resolveHeroImageSource(title: String, remoteUrl: String, isLogo: Boolean): Any? {
        // Every character outside a-z and 0-9 becomes "_", so different titles can map to the same
        // cache file.
        val safe = title.lowercase(java.util.Locale.US).replace(Regex("[^a-z0-9]"), "_")

        val cached = java.io.File(heroCacheDir(), if (isLogo) "lg_$safe.png" else "bd_$safe.jpg")
        // Files of 5,000 bytes or less are treated as incomplete and skipped. The lookup order is
        // this activity's own cache, then the repo cache, then the remote URL. The result is a
        // File, a URL string, or null when all three are unusable.
        if (cached.exists() && cached.length() > 5_000L) return cached

        try {
            val repo = IPTVRepo(this)
            val paths = repo.getHeroCacheLike(title)
            val localPath = if (isLogo) paths?.second else paths?.first
            if (!localPath.isNullOrBlank()) {
                val file = java.io.File(localPath)
                if (file.exists() && file.length() > 5_000L) return file
            }
        } catch (_: Exception) { }

        return remoteUrl.takeIf { it.isNotBlank() }
    }

    private fun restaurarHeroAnterior() {
        try {
            val title = heroPrefs.getString("title", "")?.trim().orEmpty()
            val overview = heroPrefs.getString("overview", "")?.trim().orEmpty()
            val year = heroPrefs.getString("year", "")?.trim().orEmpty()
            val rating = heroPrefs.getFloat("rating", 0f).toDouble()
            val category = heroPrefs.getString("category", "")?.trim().orEmpty()
            val classification = heroPrefs.getString("classification", "")?.trim().orEmpty()
            val backdrop = heroPrefs.getString("backdrop", "")?.trim().orEmpty()
            val logo = heroPrefs.getString("logo", "")?.trim().orEmpty()
            // Nothing is restored when neither a title nor a backdrop was saved.
            if (title.isBlank() && backdrop.isBlank()) return

            atualizarHero(
                JSONObject().apply {
                    put("title", title)
                    put("overview", overview)
                    put("year", year)
                    put("rating", rating)
                    put("category", category)
                    put("classification", classification)
                    put("backdrop", backdrop)
                    put("logo", logo)
                }
            )
        } catch (_: Exception) { }
    }

    private fun salvarEstadoHero(
        title: String,
        overview: String,
        rating: Double,
        year: String,
        category: String,
        classification: String,
        backdropUrl: String,
        logoUrl: String
    ) {
        // The keys here must match those read in restaurarHeroAnterior. The rating is stored as a
        // Float, so it comes back with Float precision.
        heroPrefs.edit()
            .putString("title", title)
            .putString("overview", overview)
            .putString("year", year)
            .putString("category", category)
            .putString("classification", classification)
            .putFloat("rating", rating.toFloat())
            .putString("backdrop", backdropUrl)
            .putString("logo", logoUrl)
            .apply()
    }

    private fun abrirHeroFilme() {
        exec.execute {
            try {
                // The database lookup runs off the main thread. The activity is checked again
                // after posting back, because it may have closed meanwhile.
                val movie = iptvRepo.getMovieByNameLike(heroMovieTitle) ?: return@execute
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    val intent = Intent(this, MovieDetailsActivity::class.java)
                    intent.putExtra("title", movie.nome)
                    intent.putExtra("url", movie.url)
                    intent.putExtra("logo", movie.logo)
                    intent.putExtra("category", movie.category)
                    intent.putExtra("guest_free", GuestMode.isPublicCategory(movie.category))
                    GuestMode.openOrBlock(this, intent)
                }
            } catch (_: Exception) { }
        }
    }

    private fun atualizarVencimentoTopo(raw: String) {
        // This does nothing until homeLogo is set or once the activity is closing.
        if (homeLogo == null || isFinishing || isDestroyed) return

        val data = formatarVencimentoTopo(raw)
        homeClock?.text = if (data.isBlank()) "Vence: --" else "Vence: $data"
    }

    private fun formatarVencimentoTopo(raw: String): String {
        val txt = raw.trim()
        if (txt.isBlank()) return ""

        runCatching {
            if (txt.all { it.isDigit() }) {
                val epochMillis = txt.toLongOrNull() ?: 0L
                if (epochMillis > 0L) {
                    // Values below 100,000,000,000 are read as epoch seconds and scaled to millis,
                    // so 1700000000 becomes 1700000000000; anything larger is taken as millis
                    // already. The `return` inside `runCatching` exits the whole function, since
                    // `runCatching` is inline.
                    val millis = if (epochMillis < 100_000_000_000L) epochMillis * 1000L else epochMillis
                    return java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).format(java.util.Date(millis))
                }
            }
        }

        val patterns = arrayOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy"
        )

        // Patterns are tried in order with strict parsing, and the first that parses wins. Output
        // is always reduced to dd/MM/yyyy.
        for (p in patterns) {
            runCatching {
                val input = java.text.SimpleDateFormat(p, java.util.Locale("pt", "BR")).apply {
                    isLenient = false
                }
                val date = input.parse(txt) ?: return@runCatching
                return java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).format(date)
            }
        }

        // For text that fits no pattern, it keeps what comes before the first space, capped at 18
        // characters, so the top bar still shows something short.
        return txt.substringBefore(' ').take(18)
    }

    private fun iniciarMonitoramentoConta() {
        // This guard keeps a second call from starting a parallel polling loop, which would double
        // the request rate.
        if (monitoramentoContaIniciado) return
        monitoramentoContaIniciado = true

        mainHandler.post(contaRunnable)
    }

    private fun buscarUsuario() {
        exec.execute {
            try {
                val userSalvo = try { UserDB(this).get() } catch (_: Exception) { null }

                val macSalvo = userSalvo?.get("mac").orEmpty()
                val macRaw = if (macSalvo.isNotBlank()) {
                    macSalvo
                } else {
                    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                }
                val mac = DeviceIdentity.normalizeMac(macRaw)

                if (mac.isBlank()) return@execute

                val form = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceFormFactor.type(this))
                    .build()

                val request = Request.Builder()
                    .url(BaseUrl.usuario)
                    .post(form)
                    .header("Cache-Control", "no-cache")
                    .build()

                val response = http.newCall(request).execute()
                val body = response.body?.string()
                response.close()

                if (body.isNullOrEmpty()) return@execute

                val json = JSONObject(body)
                if (json.optString("status") != "ok") return@execute

                // A missing "ativo" field counts as active, so only an explicit false opens the
                // expired modal.
                val ativo = json.optBoolean("ativo", true)
                val vencimento = json.optString("vencimento", "")

                if (vencimento.isNotBlank()) {
                    mainHandler.post { atualizarVencimentoTopo(vencimento) }
                }

                if (!ativo) {
                    mainHandler.post { mostrarModalVencido() }
                    return@execute
                }

                val cfg = consultarVencimentoConfig(mac)
                if (cfg?.optString("status") == "ok") {
                    val renewEnabled = cfg.optBoolean("renew_button_enabled", true)
                    // "owner_id" is preferred and "revendedor_id" is the fallback. Negative ids
                    // are clamped to 0.
                    val ownerIdForRenew = cfg.optInt("owner_id", cfg.optInt("revendedor_id", 0)).coerceAtLeast(0)
                    RenewFeatureGate.setEnabled(this, renewEnabled, ownerIdForRenew)
                    mainHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            findViewById<android.view.View>(R.id.mobile_homeActionRenew)?.visibility = if (renewEnabled) View.VISIBLE else View.GONE
                        }
                    }
                }
                if (cfg?.optString("status") == "ok" && cfg.optBoolean("ativo", false)) {
                    val txt = cfg.optString("vencimento_text", vencimento).ifBlank { vencimento }
                    if (txt.isNotBlank()) mainHandler.post { atualizarVencimentoTopo(txt) }

                    if (cfg.optBoolean("expired", false)) {
                        mainHandler.post { mostrarModalVencido() }
                        return@execute
                    }

                    if (cfg.optBoolean("show_modal", false)) {
                        val diasApi = cfg.optInt("dias_restantes", 0).coerceAtLeast(0)
                        val vencTxt = cfg.optString("vencimento_text", vencimento).ifBlank { vencimento }
                        val tituloPainel = cfg.optString("titulo", "Plano vencendo")
                        val mensagemPainel = cfg.optString("mensagem", "Faça login novamente ou fale com seu revendedor para renovar.")
                        val mostrarQr = cfg.optBoolean("mostrar_qrcode", false)
                        val qrPayload = cfg.optString("qrcode_payload", cfg.optString("support_url", "")).trim()
                        val qrImage = cfg.optString("qrcode_image_url", cfg.optString("qrcode_url", "")).trim()
                        val renewEnabledModal = cfg.optBoolean("renew_button_enabled", true)
                        mainHandler.post {
                            mostrarAvisoVencimentoPainel(
                                diasRestantes = diasApi,
                                vencimentoTexto = vencTxt,
                                titulo = tituloPainel,
                                mensagem = mensagemPainel,
                                mostrarQr = mostrarQr,
                                renovarHabilitado = renewEnabledModal,
                                qrPayload = qrPayload,
                                qrImageUrl = qrImage
                            )
                        }
                    }
                    return@execute
                }

                if (vencimento.isBlank()) return@execute

                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale("pt", "BR"))
                // Only "yyyy-MM-dd HH:mm:ss" is accepted here. Any other format throws, the outer
                // catch swallows it, and no warning is shown.
                val venc = fmt.parse(vencimento) ?: return@execute

                val diff = venc.time - System.currentTimeMillis()

                if (diff <= 0) {
                    mainHandler.post { mostrarModalVencido() }
                    return@execute
                }

                // 3 days is 259,200,000 ms. This local check runs only when the config call
                // failed, had a non-ok status or reported the account inactive, because the config
                // branch above always returns.
                val tresDiasMs = 3L * 24L * 60L * 60L * 1000L
                if (diff <= tresDiasMs) {
                    // Partial days round up, so 36 hours left gives ceil(1.5) = 2. The floor of 1
                    // covers very small positive differences.
                    val dias = Math.ceil(diff / (1000.0 * 60.0 * 60.0 * 24.0)).toInt().coerceAtLeast(1)
                    mainHandler.post { mostrarAvisoVencimento3Dias(dias, vencimento) }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * It returns null on a non-2xx status, a blank body, a network failure or bad JSON. `use`
     * closes the response on every path.
     */
    private fun consultarVencimentoConfig(mac: String): JSONObject? {
        return try {
            val form = FormBody.Builder()
                .add("mac", mac)
                .add("device_type", DeviceFormFactor.type(this))
                .build()

            val req = Request.Builder()
                .url(BaseUrl.Api.VENCIMENTO_CONFIG)
                .post(form)
                .header("Cache-Control", "no-cache")
                .build()

            val resp = http.newCall(req).execute()
            resp.use {
                val body = it.body?.string().orEmpty()
                if (!it.isSuccessful || body.isBlank()) null else JSONObject(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun mostrarAvisoVencimentoPainel(
        diasRestantes: Int,
        vencimentoTexto: String,
        titulo: String,
        mensagem: String,
        mostrarQr: Boolean,
        renovarHabilitado: Boolean,
        qrPayload: String,
        qrImageUrl: String
    ) {
        // This shares its open flag with the 3-day warning, so at most one expiry dialog is up at
        // a time. Every minute's poll would otherwise stack new dialogs.
        if (modalVencimentoAberto || modalAviso3DiasAberto) return
        if (isFinishing || isDestroyed) return

        val prefs = mobileSharedPreferences(this, "home_alerts", MODE_PRIVATE)
        // The key combines the due date and the days left, so confirming once hides the panel only
        // until either value changes. Only the "Entendi" button stores the key. Closing the dialog
        // by cancelling leaves it unset, so the panel can return on the next poll.
        val chaveAviso = "alerta_painel_${vencimentoTexto}_$diasRestantes"
        if (prefs.getBoolean(chaveAviso, false)) return

        val finalMsg = buildString {
            append(if (mensagem.isBlank()) "Fale com seu revendedor para renovar." else mensagem)
            if (vencimentoTexto.isNotBlank()) append("\nVencimento: $vencimentoTexto")
            if (diasRestantes > 0) append("\nRestam $diasRestantes ${if (diasRestantes == 1) "dia." else "dias."}")
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }

        val tv = TextView(this).apply {
            text = finalMsg
            textSize = 16f
        }
        root.addView(tv)

        val qrPayloadClean = qrPayload.trim()

        if (mostrarQr && (qrPayloadClean.isNotBlank() || qrImageUrl.isNotBlank())) {
            val imageSize = (210 * resources.displayMetrics.density).toInt()
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                layoutParams = LinearLayout.LayoutParams(imageSize, imageSize).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = (18)
                }
                contentDescription = "QR Code para renovação"
            }

            // A bitmap built locally from the payload takes priority. The image URL is used when
            // the payload is blank or the bitmap could not be made.
            val qrBitmap = if (qrPayloadClean.isNotBlank()) QrCodeHelper.createBlackOnWhite(qrPayloadClean, 520) else null

            if (qrBitmap != null) {
                iv.setImageBitmap(qrBitmap)
            } else {
                ImageLoader.load(iv, qrImageUrl)
            }

            root.addView(iv)
        }

        // The flag is set before showing and cleared on dismiss. If the show is refused, it is
        // cleared right away so later polls can try again.
        modalAviso3DiasAberto = true

        val dlg = AlertDialog.Builder(this)
            .setTitle(if (titulo.isBlank()) "Plano vencendo" else titulo)
            .setView(root)
            .setCancelable(true)

            .setNegativeButton("Entendi") { d, _ ->
                prefs.edit().putBoolean(chaveAviso, true).apply()
                d.dismiss()
            }
            .apply {
                if (renovarHabilitado) {
                    setPositiveButton("Renovar") { _, _ -> abrirPagamentoMovel() }
                }
            }
            .create()

        dlg.setOnDismissListener {
            modalAviso3DiasAberto = false
        }

        if (!safeShowHomeDialog(dlg)) {
            modalAviso3DiasAberto = false
        }
    }

    /**
     * This returns false instead of throwing when the activity is closing, unfocused or has no
     * window token. Callers must undo any "open" flag they set.
     */
    private fun safeShowHomeDialog(dialog: Dialog): Boolean {
        if (isFinishing || isDestroyed || !hasWindowFocus()) return false
        val tokenOk = try { window?.decorView?.windowToken != null } catch (_: Throwable) { false }
        if (!tokenOk) return false
        return try {
            dialog.show()
            true
        } catch (_: Throwable) {
            false
        }
    }

}
