package com.vellenix.plus

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledFuture

class VxLauncherBridgeActivity : LocalizedActivity() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())

    private var activityAtiva = false
    private var userTask: ScheduledFuture<*>? = null
    private var remoteCmdTask: ScheduledFuture<*>? = null
    private val REQ_UNKNOWN_SOURCES: Int
    private var pendingInstallFile: File? = null

    private var updateListHandler: Handler? = null
    private var modalAberto = false

    /**
     * Matching is case-insensitive because the whole string is lowercased first, including any URL
     * after "open:" or "play:". Blank input does nothing, and any exception from the target screen
     * is swallowed.
     */
    private fun executarCmd(cmd: String) {
        try {
            val c = cmd.trim().lowercase(Locale.getDefault())
            if (c.isBlank()) return

            when (c) {
                "live" -> {
                    ChannelScreenRouter.open(this)
                }
                "movies" -> {
                    startActivity(Intent(this, MoviesActivity::class.java))
                }
                "series" -> {
                    startActivity(Intent(this, SeriesActivity::class.java))
                }
                "kids" -> {
                    startActivity(Intent(this, KidsActivity::class.java))
                }
                "games", "jogos" -> {
                    RetroPanelAccessManager.ensureAllowed(this) {
                        startActivity(Intent(this, TFA17::class.java))
                    }
                }
                "renew", "renovar" -> RenewFeatureGate.openTv(this)
                "config", "settings" -> {
                    startActivity(Intent(this, GoogleTvSettingsActivity::class.java))
                }
                "update" -> atualizarListaCompleta()
                "logout", "sair" -> confirmarSairParaLogin()

                else -> {
                    // Both prefixes are checked with startsWith, so removePrefix and
                    // substringAfter give the same remainder here. A command that matches nothing
                    // is ignored.
                    if (c.startsWith("open:")) abrirUrlExterna(c.removePrefix("open:").trim())
                    else if (c.startsWith("play:")) abrirUrlNoPlayer(c.substringAfter("play:").trim())
                }
            }
        } catch (_: Exception) {}
    }

    private fun abrirUrlExterna(url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } catch (_: Exception) {}
    }

    private fun abrirUrlNoPlayer(url: String) {
        try {
            val i = Intent(this, PlayerActivityTv::class.java)
            i.putExtra("url", url)
            i.putExtra("canal_nome", "")
            i.putExtra("canal_logo", "")
            startActivity(i)
        } catch (_: Exception) {}
    }

    private fun abrirPlayerLiveDireto() {
        try {
            ChannelScreenRouter.open(this)
        } catch (e: Exception) {
            try {
                Toast.makeText(this, "Erro ao abrir canais", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    private fun confirmarSairParaLogin() {

        AlertDialog.Builder(this)
            .setTitle("Confirmar")
            .setMessage("Deseja realmente sair e voltar para o login?")
            .setPositiveButton("Sim") { _, _ -> irParaLogin() }
            .setNegativeButton("Não", null)
            .show()
    }

    /**
     * Timers, scheduled tasks and the shared player stop before credentials are cleared, so
     * nothing keeps polling or playing while the session is torn down.
     */
    private fun irParaLogin() {
        try {
            activityAtiva = false
            try { userTask?.cancel(true) } catch (_: Exception) {}
            try { remoteCmdTask?.cancel(true) } catch (_: Exception) {}
            try { mainHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { clockHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { updateListHandler?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}

            // The wipe and the jump to login run only inside this callback, after the panel
            // credentials are cleared.
            MacPanelSync.clearPanelCredentialsOnLogout(this) {
                limparTudoAntesDeIrProLogin()

                val i = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK plus finishAffinity leaves login as the only screen, so
                // back cannot return to a logged-out home.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.putExtra("force_clean_login", true)
                i.putExtra("session_expired", false)
                i.putExtra("logged_out", true)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finishAffinity()
            }
        } catch (_: Exception) {}
    }

    private fun limparTudoAntesDeIrProLogin() {
        // Cache services are stopped before their files are deleted, so they are not running while
        // the data is removed.
        try { pararServicosDeCache() } catch (_: Exception) {}
        try { UserDB.getInstance(this).limpar() } catch (_: Exception) {}
        try { IPTVRepo(this).apagarTudo() } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(this, true) } catch (_: Exception) {}

        try { getSharedPreferences("iptv", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { getSharedPreferences("player", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { getSharedPreferences("home_cache", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { getSharedPreferences("app_settings", MODE_PRIVATE).edit().remove("last_auto_login").apply() } catch (_: Exception) {}

        try { File(filesDir, "lista.m3u").delete() } catch (_: Exception) {}
        try { File(filesDir, "epg.xml").delete() } catch (_: Exception) {}
        try { EPGCacheService.epgDir(this).deleteRecursively() } catch (_: Exception) {}
        try { cacheDir?.deleteRecursively() } catch (_: Exception) {}
        try { externalCacheDir?.deleteRecursively() } catch (_: Exception) {}
        // Everything under filesDir is deleted except an entry named "lib". Each entry fails on
        // its own without stopping the rest.
        try {
            val dir = filesDir
            if (dir != null) {
                dir.listFiles()?.forEach { f ->
                    if (f.name != "lib") {
                        try { f.deleteRecursively() } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) {}
    }

    private fun pararServicosDeCache() {
        val cs = arrayOf(
            M3UCacheService::class.java,
            M3UIndexForegroundService::class.java,
            M3UIndexService::class.java,
            EPGCacheService::class.java,
            EpgIndexService::class.java,
            ClearAndCacheService::class.java,
            DBCleanService::class.java
        )
        for (c in cs) {
            try { stopService(Intent(this, c)) } catch (_: Exception) {}
        }
    }

    /**
     * Detecta pistas comuns de "LEG/LEGENDADO/[L]/(L)" no nome.
     */
    private fun isLegendado(nome: String): Boolean {
        // These are substring checks, not word checks. "LEG" alone already matches LEGENDADO,
        // [LEG] and (LEG).
        val n = nome.uppercase(Locale.getDefault())
        return n.contains("LEG") ||
                n.contains("LEGENDADO") ||
                n.contains("[L]") ||
                n.contains("(L)") ||
                n.contains("[LEG]") ||
                n.contains("(LEG)")
    }

    /**
     * Remove marcadores de idioma e trechos entre colchetes/parênteses do nome.
     */
    private fun limparSufixosIdioma(nome: String): String {
        return try {
            var s = nome
            // Bracketed and parenthesised spans go first, non-greedy, so "[A] x [B]" drops each
            // pair and keeps " x ". For example, "Filme [L] (2020) LEG" becomes "Filme".
            s = s.replace(Regex("\\[.*?\\]"), "")
            s = s.replace(Regex("\\(.*?\\)"), "")
            s = s.replace(Regex("\\bLEGENDADO\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bDUBLADO\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bLEG\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bDUB\\b", RegexOption.IGNORE_CASE), "")
            s = s.replace(Regex("\\bL\\b", RegexOption.IGNORE_CASE), "")
            s.replace(Regex("\\s+"), " ").trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    private val JOGOS_CACHE_PREF: String
    private val JOGOS_CACHE_TTL_MS: Long

    private fun salvarCacheJogos(chaveJson: String, chaveTempo: String, json: String) {
        try {
            val p = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            p.edit()
                .putString(chaveJson, json)
                .putLong(chaveTempo, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Returns null when the entry is blank or older than ttlMs. A missing timestamp reads as 0L,
     * so any entry without one counts as expired.
     */
    private fun carregarCacheJogos(chaveJson: String, chaveTempo: String, ttlMs: Long = JOGOS_CACHE_TTL_MS): String? {
        return try {
            val p = getSharedPreferences(JOGOS_CACHE_PREF, MODE_PRIVATE)
            val json = p.getString(chaveJson, null)
            val ts = p.getLong(chaveTempo, 0L)
            if (json.isNullOrBlank()) return null
            if (System.currentTimeMillis() - ts > ttlMs) return null
            json
        } catch (_: Exception) {
            null
        }
    }

    // DEVICE
    private fun getDeviceMacOrId(): String {
        // wlan0 is tried before eth0. Interfaces without a hardware address are skipped, and bytes
        // print as uppercase hex joined by ":", such as "0A:1B:2C:3D:4E:5F".
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            val candidates = listOf("wlan0", "eth0")
            for (name in candidates) {
                val nif = all.firstOrNull { it.name.equals(name, ignoreCase = true) }
                val mac = nif?.hardwareAddress
                if (mac != null && mac.isNotEmpty()) {
                    return mac.joinToString(":") { b -> "%02X".format(b) }
                }
            }
        } catch (_: Exception) {}
        // If no MAC is found, this falls back to ANDROID_ID, then to the fixed "UNKNOWN_DEVICE".
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            androidId ?: "UNKNOWN_DEVICE"
        } catch (_: Exception) {
            "UNKNOWN_DEVICE"
        }
    }

    /**
     * Strips both separator styles and uppercases, so "0a:1b-2c" becomes "0A1B2C".
     */
    private fun macSemPontos(mac: String): String =
        mac.replace(":", "").replace("-", "").uppercase(Locale.US)

    private fun <T : View> findViewByIdOrNull(id: Int): T? {
        return try { findViewById(id) } catch (_: Exception) { null }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The VPN UI gets first claim on every result. If it handles the request, nothing below
        // runs.
        if (getHomeVpnUi().handleActivityResult(requestCode, resultCode)) return

        if (requestCode == REQ_UNKNOWN_SOURCES) {
            // With no pending file there is nothing to install, whatever the user chose.
            val pending = pendingInstallFile ?: return

            // Android 8+: libera instalação
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O+ the permission is re-read here rather than trusting resultCode.
                if (packageManager.canRequestPackageInstalls()) {
                    // Se liberou, instala
                    instalarAPK(pending)
                } else {
                    try { Toast.makeText(this, "Permissão negada para instalar", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
                }
            } else {
                // Android antigos: depois do ok, instala
                instalarAPK(pending)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        mostrarModalSairApp()
    }

    private fun mostrarModalSairApp() {
        // The modalAberto guard stops repeated back presses from stacking dialogs. It is reset
        // only in the dismiss listener, which also fires on cancel.
        if (!activityAtiva || modalAberto) return
        modalAberto = true

        val dlg = Dialog(this)
        dlg.setContentView(R.layout.dialog_home_exit)
        AppAccentManager.applyToView(dlg.window?.decorView)
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnNo = dlg.findViewById<Button>(R.id.btnExitNo)
        val btnYes = dlg.findViewById<Button>(R.id.btnExitYes)

        btnNo?.setOnClickListener { dlg.dismiss() }
        btnYes?.setOnClickListener {
            dlg.dismiss()
            finish()
        }

        // foco orientado pro controle (D-Pad)
        if (btnNo != null && btnYes != null) {
            btnNo.nextFocusRightId = R.id.btnExitYes
            btnYes.nextFocusLeftId = R.id.btnExitNo

            // Only ACTION_DOWN is handled. Other keys return false, so OK and back keep their
            // default behaviour.
            btnNo.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnYes.requestFocus()
                        true
                    }
                    else -> false
                }
            }

            btnYes.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnNo.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }

        dlg.setOnDismissListener { modalAberto = false }
        dlg.show()

        // Background and width are applied again after show(). Here the width is 42% of the
        // screen, for example 1920 px gives 806 px.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val w = (resources.displayMetrics.widthPixels * 0.42f).toInt()
        dlg.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)

        // foco inicial no "Não"
        btnNo?.post { btnNo.requestFocus() }
    }

    fun abrirPlayer(url: String, nome: String, logo: String) {
        try {
            val intent = Intent(this, PlayerActivityTv::class.java)

            intent.putExtra("url", url)
            intent.putExtra("canal_nome", nome)
            intent.putExtra("canal_logo", logo)

            // These flags go to PlayerActivityTv. The call always reports that no live parent
            // screen is present.
            intent.putExtra("return_to_live_activity", true)
            intent.putExtra("live_activity_parent_present", false)
            intent.putExtra("from_premium2_now_channel", true)

            startActivity(intent)

        } catch (_: Exception) {
            try {
                Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    private fun montarUrlFinal(urlOriginal: String): String {
        return try {
            val prefs = getSharedPreferences("iptv_player", MODE_PRIVATE)

            val dns = (prefs.getString("dns_selected", "") ?: "")
                .trim()
                .trimEnd('/')

            if (dns.isBlank()) {
                return urlOriginal
            }

            val uri = Uri.parse(urlOriginal)
            val path = uri.encodedPath ?: return urlOriginal

            "$dns$path"

        } catch (_: Exception) {
            urlOriginal
        }
    }

    /**
     * Accents are removed first so the word lists match plain ASCII. Bracket spans go before the
     * word lists. For example, "Esporte FHD [ALT] 1080p --" becomes "Esporte". Null or blank input
     * returns "".
     */
    private fun limparQualidadeHomeDireto(nome: String?): String {

        var t = nome

        if (t.isNullOrBlank()) return ""

        // remove acentos
        t = java.text.Normalizer.normalize(t, java.text.Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        // [ ... ]
        t = t.replace("\\[[^\\]]+\\]".toRegex(), " ")

        // ( ... )
        t = t.replace("\\(([^)]+)\\)".toRegex(), " ")

        // qualidade padrão (4K / UHD / FHD / HD...)
        t = t.replace(
            "(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(),
            " "
        )

        // resoluções
        t = t.replace(
            "(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(),
            " "
        )

        // codecs
        t = t.replace(
            "(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(),
            " "
        )

        // áudio
        t = t.replace(
            "(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(),
            " "
        )

        // idiomas
        t = t.replace(
            "(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(),
            " "
        )

        // palavras inúteis
        t = t.replace(
            "(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(),
            " "
        )

        // símbolos
        t = t.replace("[|•·_\\-]{2,}".toRegex(), " ")

        // espaços
        t = t.replace("\\s+".toRegex(), " ").trim()

        return t
    }



}
