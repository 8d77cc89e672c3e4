/*
 * Downloads, installs and launches the external VLC player for the app, then saves the playback
 * position VLC reports when it closes. onCreate reads the intent extras and builds a card UI in
 * code. begin() then either launches VLC at once, prompts to install or update, or starts a
 * download. Download callbacks drive setState, and a finished APK passes the unknown-sources
 * permission check before going to the system installer. Flags for Settings, installer, download
 * and VLC carry state across these round trips, so onResume and onActivityResult can continue with
 * the right step. On return from VLC, progress is written to the mobile or TV continue-watching
 * store, depending on mode.
 */
package com.vellenix.plus.optionalplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.vellenix.plus.mobile.AppAccentManager
import com.vellenix.plus.mobile.ContinueWatchingSyncManager
import com.vellenix.plus.mobile.IPTVRepo

import java.io.File

class VlcBridgeActivity : Activity() {
    companion object {
        /**
         * These request codes let onActivityResult tell an installer return from a VLC playback
         * return. Both values must stay distinct.
         */
        private const val REQUEST_INSTALL = 4102
        private const val REQUEST_PLAYBACK = 4200
    }

    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var percentView: TextView
    private lateinit var sizeView: TextView
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button

    /**
     * Runs the delayed steps on the main thread, so they can touch the views.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Either "tv" or "mobile" in the branches below. It picks the accent colour, the
     * continue-watching store and the mode passed to OptionalPlayerManager.select.
     */
    private var mode = "tv"
    /**
     * When true, a successful install ends on the done screen instead of opening VLC.
     */
    private var installOnly = false
    /**
     * When true, begin skips the installed shortcut and goes straight to startDownload, even if an
     * older VLC is present.
     */
    private var forceUpdate = false
    /**
     * Set by begin once the manifest loads. startDownload and verifyInstallationResult depend on
     * it; while it is null, startDownload restarts begin.
     */
    private var manifest: OptionalPlayerManager.VlcManifest? = null
    /**
     * The downloaded APK. It survives the trip to Settings so that onResume can retry the install.
     */
    private var apkFile: File? = null
    /**
     * True from startDownload until a Ready or Error state arrives. It blocks duplicate downloads
     * and switches the Back key to a confirm dialog.
     */
    private var downloadRunning = false
    /**
     * Set just before the installer opens. Whichever of onActivityResult or onResume sees it first
     * clears it, so the install is verified once.
     */
    private var installerOpened = false
    /**
     * Set while the unknown-sources Settings page is open, so onResume can retry the install on
     * return.
     */
    private var settingsOpened = false
    /**
     * Prevents a second VLC launch while one playback request is pending.
     */
    private var vlcOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Mode must be read before buildUi, because the accent colour depends on it.
        mode = intent.getStringExtra("optional_player_mode")
            ?: "tv"
        installOnly = intent.getBooleanExtra("optional_player_install_only", false)
        forceUpdate = intent.getBooleanExtra("optional_player_force_update", false)
        // buildUi must run before begin, because begin may call setState or a show* method at
        // once. Those methods touch the lateinit views, which would throw if they were not yet
        // assigned.
        buildUi()
        begin()
    }

    override fun onResume() {
        super.onResume()
        // Settings is checked first: on return from the permission page, the install is retried
        // 250 ms later, only if the APK file still exists.
        if (settingsOpened) {
            settingsOpened = false
            apkFile?.takeIf { it.isFile }?.let {
                ui.postDelayed({ requestInstall(it) }, 250L)
            }
        } else if (installerOpened) {
            installerOpened = false
            // If the installer returned without a result, verification runs 900 ms after resume.
            // onActivityResult is delivered before onResume and clears installerOpened, so this
            // path only runs when no result arrived.
            ui.postDelayed({ verifyInstallationResult() }, 900L)
        }
    }

    override fun onDestroy() {
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun begin() {
        // Fast path: if VLC is already installed and neither flag is set, no manifest is loaded
        // and VLC opens directly.
        if (!installOnly && !forceUpdate && OptionalPlayerManager.installedInfo(this) != null) {
            launchVlc()
            return
        }
        setState("Verificando arquivos", 0, 0L, 0L, busy = true)
        OptionalPlayerManager.loadManifest(this) { result ->
            result.onSuccess { currentManifest ->
                manifest = currentManifest
                // The order of the when branches matters. For example, installed 31 with manifest
                // 31 selects VLC. Installed 30 with manifest 31 prompts an update unless forced. A
                // missing install reports a code that fails the first test and, with no
                // installedInfo, falls through to the install prompt.
                val installed = OptionalPlayerManager.installedVersionCode(this)
                when {
                    installed >= currentManifest.versionCode -> {
                        // Only the up-to-date case records VLC as the player for this mode and
                        // clears cached APKs.
                        OptionalPlayerManager.select(this, mode, OptionalPlayerManager.PLAYER_VLC)
                        OptionalPlayerManager.clearCachedApks(this)
                        if (installOnly) {
                            showDone("VLC ${OptionalPlayerManager.installedVersion(this)} instalado e pronto.")
                        } else {
                            launchVlc()
                        }
                    }
                    // An outdated install gets an optional update prompt. forceUpdate skips this
                    // prompt and starts the download right away.
                    OptionalPlayerManager.installedInfo(this) != null && !forceUpdate -> {
                        showInstallPrompt(
                            "Atualização do VLC disponível",
                            "A versão ${currentManifest.version} está disponível para este aparelho.",
                            "Atualizar VLC"
                        )
                    }
                    forceUpdate -> startDownload()
                    else -> showInstallPrompt(
                        "VLC Player",
                        "O componente VLC não está instalado. O app baixará somente o pacote ${currentManifest.selectedFile.abi} (${OptionalPlayerManager.formatBytes(currentManifest.selectedFile.size)}).",
                        "Instalar VLC"
                    )
                }
            }.onFailure { error ->
                showError(error.message ?: "Manifesto do VLC indisponível.")
            }
        }
    }

    /**
     * Shows a confirm screen with a hidden progress bar; the primary button starts the download.
     * Cancelling resets the player choice to "default" only when VLC is not installed, so an
     * existing install stays selected after a declined update.
     */
    private fun showInstallPrompt(title: String, message: String, button: String) {
        titleView.text = title
        statusView.text = message
        progress.visibility = View.INVISIBLE
        percentView.visibility = View.INVISIBLE
        sizeView.visibility = View.INVISIBLE
        primaryButton.text = button
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.setOnClickListener { startDownload() }
        primaryButton.requestFocus()
        secondaryButton.text = "Cancelar"
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.setOnClickListener {
            if (OptionalPlayerManager.installedInfo(this) == null) {
                OptionalPlayerManager.select(this, mode, "default")
            }
            finish()
        }
    }

    private fun startDownload() {
        // If no manifest is loaded yet (for example after a retry from the error screen), this
        // returns through begin, which loads the manifest and prompts again.
        val currentManifest = manifest ?: return begin()
        if (downloadRunning) return
        downloadRunning = true
        primaryButton.visibility = View.GONE
        secondaryButton.text = "Cancelar"
        secondaryButton.visibility = View.VISIBLE
        // Cancel during a download only finishes the activity. It leaves the player selection
        // unchanged.
        secondaryButton.setOnClickListener { finish() }
        OptionalPlayerManager.download(this, currentManifest) { state ->
            if (isFinishing || isDestroyed) return@download
            when (state) {
                is OptionalPlayerManager.DownloadState.Status -> {
                    setState(state.label, 0, 0L, currentManifest.selectedFile.size, busy = true)
                }
                is OptionalPlayerManager.DownloadState.Progress -> {
                    // Worked example: 3,500,000 of 10,000,000 bytes gives 35. An unknown total of
                    // 0 shows 0 rather than dividing by zero. The clamp keeps overshoot at 100.
                    val percent =
                        if (state.total > 0L) (state.downloaded * 100L / state.total).toInt()
                            .coerceIn(0, 100)
                        else 0
                    setState("Baixando componentes do VLC", percent, state.downloaded, state.total, false)
                }
                is OptionalPlayerManager.DownloadState.Ready -> {
                    downloadRunning = false
                    apkFile = state.file
                    setState(
                        "Download concluído. Preparando VLC...",
                        100,
                        state.file.length(),
                        state.manifest.selectedFile.size,
                        false
                    )
                    // The 350 ms delay leaves the "download complete" state on screen briefly
                    // before the permission check or the installer takes over.
                    ui.postDelayed({ ensureInstallPermissionAndInstall() }, 350L)
                }
                is OptionalPlayerManager.DownloadState.Error -> {
                    downloadRunning = false
                    showError(state.message)
                }
                else -> Unit
            }
        }
    }

    /**
     * On API 26 and newer the app needs the per-app install-unknown-apps permission. Without it,
     * this shows a screen that leads to Settings instead of starting the installer.
     */
    private fun ensureInstallPermissionAndInstall() {
        val file = apkFile ?: return showError("O arquivo do VLC não está disponível.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            titleView.text = "Permissão necessária"
            statusView.text =
                "Para instalar o VLC, permita que o ExemploPlay instale componentes opcionais."
            progress.visibility = View.INVISIBLE
            percentView.visibility = View.INVISIBLE
            sizeView.visibility = View.INVISIBLE
            primaryButton.text = "Abrir configurações"
            primaryButton.visibility = View.VISIBLE
            primaryButton.setOnClickListener { openInstallPermission() }
            primaryButton.requestFocus()
            secondaryButton.text = "Cancelar"
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener { finish() }
            return
        }
        requestInstall(file)
    }

    private fun openInstallPermission() {
        try {
            // The flag is set before startActivity so that onResume knows to retry the install. It
            // is reset if no Settings screen can handle the intent.
            settingsOpened = true
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: ActivityNotFoundException) {
            settingsOpened = false
            showError("Não foi possível abrir a permissão de instalação neste aparelho.")
        }
    }

    private fun requestInstall(file: File) {
        // Checked again because onResume calls this directly after Settings. If the user still
        // refused, the permission screen comes back instead of the installer failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            ensureInstallPermissionAndInstall()
            return
        }
        runCatching {
            setState("Instalando", 100, file.length(), file.length(), busy = true)
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the onFailure branch shows an error.
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Set before launching, so the onResume fallback works even when the installer returns
            // no activity result.
            installerOpened = true
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_INSTALL)
        }.onFailure {
            installerOpened = false
            showError("O Android não conseguiu abrir o instalador do VLC.")
        }
    }

    /**
     * Decides success by reading the installed version code again; the installer's result code is
     * not used. Installed 0 always fails. With a manifest of 31, installed 30 fails too, and the
     * APK is kept for another try.
     */
    private fun verifyInstallationResult() {
        val currentManifest = manifest
        val installed = OptionalPlayerManager.installedVersionCode(this)
        if (installed <= 0L || (currentManifest != null && installed < currentManifest.versionCode)) {
            showError(
                "A instalação do VLC foi cancelada ou não foi concluída. O arquivo baixado foi mantido para tentar novamente."
            )
            return
        }
        // On success, this repeats the up-to-date branch of begin: it selects VLC, clears cached
        // APKs, then shows done or launches.
        OptionalPlayerManager.select(this, mode, OptionalPlayerManager.PLAYER_VLC)
        OptionalPlayerManager.clearCachedApks(this)
        if (installOnly) {
            showDone("VLC ${OptionalPlayerManager.installedVersion(this)} instalado e pronto.")
        } else {
            launchVlc()
        }
    }

    private fun launchVlc() {
        // Guards against launching twice, for example if begin and verifyInstallationResult both
        // reach here.
        if (vlcOpened) return
        val installed = OptionalPlayerManager.installedInfo(this)
        if (installed == null) {
            showInstallPrompt("VLC Player", "O componente VLC não está instalado. Deseja instalar novamente?", "Instalar VLC")
            return
        }
        // With no URL, the screen acts as an installer only and stops at the done screen.
        val url = intent.getStringExtra("optional_player_url").orEmpty()
        if (url.isBlank()) {
            showDone("VLC instalado e pronto.")
            return
        }
        runCatching {
            // An absolute path to an existing local file is shared through the FileProvider so VLC
            // can read it. Anything else goes to vlcPlaybackUri together with the raw headers
            // extra.
            val uri = if (url.startsWith("/") && File(url).isFile) {
                FileProvider.getUriForFile(this, "$packageName.provider", File(url))
            } else {
                OptionalPlayerManager.vlcPlaybackUri(
                    url,
                    intent.getStringExtra("optional_player_headers").orEmpty()
                )
            }
            val vlcIntent = Intent(Intent.ACTION_VIEW).apply {
                // Targets the VLC package directly, so no app chooser appears. If VLC cannot
                // resolve the intent, startActivityForResult throws and the onFailure branch runs.
                setPackage("org.videolan.vlc")
                setDataAndType(uri, "video/*")
                putExtra("title", intent.getStringExtra("optional_player_title").orEmpty())
                // Resumes only for positive positions on content that is not live. Live streams
                // and fresh starts send from_start instead.
                val position = intent.getLongExtra("optional_player_position", 0L)
                if (position > 0L &&
                    intent.getStringExtra("optional_player_type") != "live"
                ) {
                    putExtra("position", position)
                } else {
                    putExtra("from_start", true)
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            vlcOpened = true
            @Suppress("DEPRECATION")
            startActivityForResult(vlcIntent, REQUEST_PLAYBACK)
        }.onFailure {
            vlcOpened = false
            showError("Falha ao abrir o VLC. Você pode usar o player padrão ou tentar reinstalar o componente.")
        }
    }

    /**
     * Handles both results. An installer return is verified immediately. A playback return saves
     * the reported progress and closes this screen, which puts the user back in the caller.
     */
    @Deprecated("Activity result mantido por compatibilidade com Android TV e Fire OS antigos")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_INSTALL -> {
                installerOpened = false
                verifyInstallationResult()
            }
            REQUEST_PLAYBACK -> {
                vlcOpened = false
                saveReturnedProgress(data)
                finish()
            }
        }
    }

    /**
     * Turns VLC's returned extra_position and extra_duration into continue-watching state. It
     * skips live content, missing data and non-positive positions; negative values are clamped to
     * 0 first. The title for series prefers the series name and falls back to the episode title.
     */
    private fun saveReturnedProgress(data: Intent?) {
        val type = intent.getStringExtra("optional_player_type").orEmpty()
        if (type == "live") return
        val position = data?.getLongExtra("extra_position", 0L)?.coerceAtLeast(0L) ?: 0L
        val duration = data?.getLongExtra("extra_duration", 0L)?.coerceAtLeast(0L) ?: 0L
        if (position <= 0L) return
        val url = intent.getStringExtra("optional_player_url").orEmpty()
        val title =
            if (type == "series") {
                intent.getStringExtra("optional_player_series_name")
                    .orEmpty()
                    .ifBlank {
                        intent.getStringExtra("optional_player_title")
                            .orEmpty()
                    }
            } else {
                intent.getStringExtra("optional_player_title").orEmpty()
            }
        val logo = intent.getStringExtra("optional_player_logo").orEmpty()
        val category = intent.getStringExtra("optional_player_category").orEmpty()
        // Episodes watched to at least 97% count as finished
        val completed =
            type == "series" &&
                duration > 0L &&
                position >= duration * 97L / 100L
        // A finished episode is stored as position 0. For example, with a duration of 2,400,000
        // ms, any position from 2,328,000 ms on counts as completed; movies never count as
        // completed.
        val storedPosition = if (completed) 0L else position
        // Any storage or sync exception is swallowed here, so a failed save never blocks finish().
        runCatching {
            // Mobile mode writes to the mobile IPTVRepo and also pushes the entry through
            // ContinueWatchingSyncManager with season and episode. Negative season or episode
            // values become 0.
            if (mode == "mobile") {
                val repo = IPTVRepo(applicationContext)
                if (completed) {
                    // A completed item is removed from continue watching instead of being saved
                    // with position 0, and it is not pushed for sync.
                    repo.removeContinueWatching(type, url)
                } else {
                    repo.saveContinueWatching(
                        type,
                        title,
                        logo,
                        url,
                        category,
                        storedPosition
                    )
                    val season = intent
                        .getIntExtra("optional_player_season", 0)
                        .coerceAtLeast(0)
                    val episode = intent
                        .getIntExtra("optional_player_episode", 0)
                        .coerceAtLeast(0)
                    ContinueWatchingSyncManager.push(
                        context = this,
                        tipo = type,
                        nome = title,
                        logo = logo,
                        url = url,
                        category = category,
                        position = storedPosition,
                        duration = duration,
                        episodeTitle = intent
                            .getStringExtra("optional_player_title") ?: "",
                        season = season,
                        episode = episode
                    )
                }
                // The per-URL series cache is written whether or not the episode was completed, so
                // series_done records the finished state for that URL.
                if (type == "series") {
                    getSharedPreferences(
                        "mobile_experience_series_cache",
                        MODE_PRIVATE
                    ).edit()
                        .putLong("series_pos_$url", storedPosition)
                        .putLong("series_dur_$url", duration)
                        .putBoolean("series_done_$url", completed)
                        .apply()
                }
            } else {
                // TV mode uses the other IPTVRepo, whose save also takes the duration, and a
                // separate series_cache preference file with the same key scheme.
                val repo = com.vellenix.plus.IPTVRepo(applicationContext)
                if (completed) {
                    repo.removeContinueWatching(type, url)
                } else {
                    repo.saveContinueWatching(
                        type,
                        title,
                        logo,
                        url,
                        category,
                        storedPosition,
                        duration,
                        true
                    )
                }
                if (type == "series") {
                    getSharedPreferences("series_cache", MODE_PRIVATE).edit()
                        .putLong("series_pos_$url", storedPosition)
                        .putLong("series_dur_$url", duration)
                        .putBoolean("series_done_$url", completed)
                        .apply()
                }
            }
        }
    }

    /**
     * Final screen: a full, determinate bar at 100% with the size line hidden, a single Finish
     * button that closes the activity, and no secondary button.
     */
    private fun showDone(message: String) {
        setState("Concluído", 100, 0L, 0L, busy = false)
        statusView.text = "✓  $message"
        primaryButton.text = "Concluir"
        primaryButton.visibility = View.VISIBLE
        primaryButton.setOnClickListener { finish() }
        primaryButton.requestFocus()
        secondaryButton.visibility = View.GONE
    }

    /**
     * Retry calls begin again, which reloads the manifest. Choosing the default player always
     * resets the selection for this mode, even if VLC is installed.
     */
    private fun showError(message: String) {
        titleView.text = "VLC Player"
        statusView.text = "Erro no download\n$message"
        progress.visibility = View.INVISIBLE
        percentView.visibility = View.INVISIBLE
        sizeView.visibility = View.INVISIBLE
        primaryButton.text = "Tentar novamente"
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.setOnClickListener { begin() }
        primaryButton.requestFocus()
        secondaryButton.text = "Usar player padrão"
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.setOnClickListener {
            OptionalPlayerManager.select(this, mode, "default")
            finish()
        }
    }

    /**
     * Busy states show an indeterminate bar and hide the percent. The bar value is only updated
     * when not busy. The size line appears as soon as either byte count is positive.
     */
    private fun setState(message: String, percent: Int, downloaded: Long, total: Long, busy: Boolean) {
        titleView.text = "VLC Player"
        statusView.text = message
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = busy
        if (!busy) progress.progress = percent
        percentView.visibility = if (busy) View.INVISIBLE else View.VISIBLE
        percentView.text = "$percent%"
        sizeView.visibility = if (downloaded > 0L || total > 0L) View.VISIBLE else View.INVISIBLE
        sizeView.text =
            "${OptionalPlayerManager.formatBytes(downloaded)} / ${OptionalPlayerManager.formatBytes(total)}"
    }

    private fun buildUi() {
        // Only mobile mode asks AppAccentManager for a colour. Any failure falls back to the fixed
        // blue that TV mode always uses.
        val accent =
            if (mode == "mobile") {
                runCatching { AppAccentManager.getAccentColor(this) }
                    .getOrDefault(Color.rgb(50, 123, 255))
            } else {
                Color.rgb(50, 123, 255)
            }
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(5, 9, 18))
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(30), dp(25), dp(30), dp(22))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(22).toFloat()
                setColor(Color.rgb(15, 23, 38))
                setStroke(dp(2), accent)
            }
        }
        titleView = TextView(this).apply {
            text = "VLC Player"
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        statusView = TextView(this).apply {
            setTextColor(Color.rgb(220, 230, 245))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(16))
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
            progressTintList = ColorStateList.valueOf(accent)
            indeterminateTintList = ColorStateList.valueOf(accent)
        }
        percentView = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        }
        sizeView = TextView(this).apply {
            setTextColor(Color.rgb(180, 196, 220))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(4), 0, dp(14))
        }
        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        primaryButton = actionButton(accent)
        secondaryButton = actionButton(accent)
        buttonRow.addView(
            primaryButton,
            LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(8) }
        )
        buttonRow.addView(
            secondaryButton,
            LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(8) }
        )
        card.addView(titleView, LinearLayout.LayoutParams(-1, -2))
        card.addView(statusView, LinearLayout.LayoutParams(-1, -2))
        card.addView(progress, LinearLayout.LayoutParams(-1, dp(12)))
        card.addView(percentView, LinearLayout.LayoutParams(-1, -2))
        card.addView(sizeView, LinearLayout.LayoutParams(-1, -2))
        card.addView(buttonRow, LinearLayout.LayoutParams(-1, -2))
        // The card width depends on screen width: 520 dp below 700 dp wide, 620 dp otherwise, with
        // 20 dp side margins. The card is centred in the root.
        root.addView(
            card,
            FrameLayout.LayoutParams(
                if (resources.configuration.screenWidthDp < 700) dp(520) else dp(620),
                -2,
                Gravity.CENTER
            ).apply {
                leftMargin = dp(20)
                rightMargin = dp(20)
            }
        )
        setContentView(root)
    }

    /**
     * Buttons are focusable for D-pad navigation but not in touch mode, so a tap clicks at once
     * instead of first taking focus.
     */
    private fun actionButton(accent: Int): Button {
        return Button(this).apply {
            isAllCaps = false
            textSize = 15f
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = false
            background = focusDrawable(accent)
            // Resets the state drawable on every focus change so the focused or default look is
            // redrawn.
            setOnFocusChangeListener { _, _ -> background = focusDrawable(accent) }
        }
    }

    /**
     * A StateListDrawable uses the first state that matches, so the empty default state must be
     * added last or it would hide the focused and pressed looks.
     */
    private fun focusDrawable(accent: Int) = StateListDrawable().apply {
        fun state(fill: Int, stroke: Int, width: Int) = GradientDrawable().apply {
            cornerRadius = dp(13).toFloat()
            setColor(fill)
            setStroke(dp(width), stroke)
        }
        addState(intArrayOf(android.R.attr.state_focused), state(accent, Color.WHITE, 2))
        addState(intArrayOf(android.R.attr.state_pressed), state(accent, Color.WHITE, 2))
        addState(intArrayOf(), state(Color.rgb(28, 40, 60), accent, 1))
    }

    /**
     * Converts dp to pixels by truncating. For example, 22 dp at density 1.5 gives 33 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Back during a download asks for confirmation and consumes the key. Otherwise, Back resets
     * the selection to "default" when VLC is not installed, then continues with normal handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_BACK &&
            downloadRunning
        ) {
            // Confirming only finishes the activity. The dialog text says the partial download is
            // kept, and nothing here deletes it.
            AlertDialog.Builder(this)
                .setTitle("Cancelar download?")
                .setMessage("O download parcial será mantido para continuar depois.")
                .setPositiveButton("Cancelar download") { _, _ -> finish() }
                .setNegativeButton("Continuar", null)
                .show()
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (OptionalPlayerManager.installedInfo(this) == null) {
                OptionalPlayerManager.select(this, mode, "default")
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
