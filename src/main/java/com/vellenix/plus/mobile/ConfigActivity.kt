/*
 * Builds the phone settings screens in code inside one vertical LinearLayout within a ScrollView.
 * Each screen clears content through start and then adds rows. start also sets showingDetail,
 * which makes back return from a detail view to the section list instead of closing. Values are
 * read from the "iptv" and "player" preferences on every redraw, and each toggle redraws its
 * detail view after saving so the subtitles show the new value. Profile saving and server
 * switching run on new threads; server switching posts its toast back with runOnUiThread.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.vellenix.plus.AppLanguageManager
import com.vellenix.plus.DeviceExperienceManager
import com.vellenix.plus.escolherIdioma
import com.vellenix.plus.profileFields
import com.vellenix.plus.optionalplayer.OptionalPlayerManager

/**
 * Perfil e configurações do celular: lista de seções; cada seção abre o detalhe na mesma tela
 * e o voltar retorna à lista.
 */
class ConfigActivity : Activity() {

    /**
     * Assigned in onCreate; since it is lateinit, reading it before that throws.
     */
    lateinit var iptvPrefs: SharedPreferences
    private lateinit var playerPrefs: SharedPreferences
    private lateinit var content: LinearLayout

    /**
     * start overwrites both fields on every redraw; showingDetail is true while a detail view is
     * on screen.
     */
    var showingDetail = false
    var currentDetailTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iptvPrefs = mobileSharedPreferences("iptv", MODE_PRIVATE)
        playerPrefs = mobileSharedPreferences("player", MODE_PRIVATE)

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(24), dp(18), dp(96))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0B0B12"))
            addView(content)
        })
        showSections()
        MobileBottomNav.bind(this, MobileBottomNav.Item.PROFILE)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From a detail view, back redraws the section list; from the list, it falls through to
        // the default behavior.
        if (showingDetail) {
            showSections()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /**
     * Truncates toward zero: at density 2.75, 18 dp gives 49.5 and becomes 49 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Any failure reading UserDB becomes null, so the screens show blank or "-" values instead of
     * crashing.
     */
    private fun userRow(): Map<String, String>? = runCatching { UserDB(this).get() }.getOrNull()

    /**
     * A null title marks the section list, which gets the "Configurações" heading.
     */
    private fun start(title: String?, detail: Boolean) {
        showingDetail = detail
        currentDetailTitle = title
        content.removeAllViews()
        content.addView(TextView(this).apply {
            text = title ?: "Configurações"
            textSize = 24f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, dp(12))
        })
    }

    private fun addText(text: String) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = 15f
            setTextColor(Color.parseColor("#E6FFFFFF"))
            setPadding(0, dp(4), 0, dp(4))
        })
    }

    private fun addRow(title: String, subtitle: String, onClick: () -> Unit) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#161620"))
            }
            setOnClickListener { onClick() }
        }
        row.addView(TextView(this).apply {
            text = title
            textSize = 16f
            setTextColor(Color.WHITE)
        })
        if (subtitle.isNotBlank()) {
            row.addView(TextView(this).apply {
                text = subtitle
                textSize = 13f
                setTextColor(Color.parseColor("#B3FFFFFF"))
            })
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    /** Linha liga/desliga: o toque entrega o valor invertido a onChanged. */
    private fun addToggleRow(title: String, checked: Boolean, onChanged: (Boolean) -> Unit) {
        val action = AddToggleRowAction(onChanged, checked)
        // The subtitle shows the value at draw time, which is why each toggle handler calls
        // showPlayerDetail again after saving.
        addRow(title, if (checked) "Ligado" else "Desligado") { action() }
    }

    private fun showSections() {
        start(null, false)
        // Subtitles are read when the list is drawn, so they change only when showSections runs
        // again.
        val row = userRow()
        addRow("Perfil", row?.get("nome_cliente").orEmpty()) { showProfileDetail() }
        addRow("Player", if (OptionalPlayerManager.isVlcSelected(this, OptionalPlayerManager.MODE_MOBILE)) "VLC" else "Player do app", ShowPlayerDetailAction(this))
        addRow("Servidor", MultiServerManager.selectedName(this)) { escolherServidor() }
        addRow("Atualizar lista", "Baixa o catálogo de novo") { atualizarLista() }
        addRow("Idioma", AppLanguageManager.displayName(this)) { escolherIdioma(this) }
        addRow("Tipo de dispositivo", DeviceExperienceManager.currentLabel(this)) {
            DeviceExperienceManager.showChooserDialog(this)
        }
    }

    fun showProfileDetail() {
        start("Perfil", true)
        val row = userRow()
        // The MAC comes from the stored row first, then from DeviceIdentity, and becomes "-" when
        // both are blank.
        addText("MAC: ${row?.get("mac").orEmpty().ifBlank { DeviceIdentity.normalizedMac(applicationContext) }.ifBlank { "-" }}")
        addText("Validade: ${row?.get("vencimento").orEmpty().ifBlank { "-" }}")
        // profileFields returns two views that go straight into content; their text is read when
        // save is tapped, not when the screen is drawn.
        val (name, whatsapp) = profileFields(this, row)
        content.addView(name)
        content.addView(whatsapp)
        addRow("Salvar perfil", "") {
            val nome = name.text?.toString()?.trim()
            val numero = whatsapp.text?.toString()?.trim()
            // The save runs off the UI thread, and runCatching swallows any exception, so a failed
            // save shows no message.
            Thread { runCatching { EditProfileFieldAction(row, this, nome, numero)() } }.start()
        }
    }

    fun showPlayerDetail() {
        start("Player", true)
        // Autoplay and fullscreen both default to true when the preference has never been set.
        addToggleRow("Reprodução automática", playerPrefs.getBoolean("autoplay", true)) {
            playerPrefs.edit().putBoolean("autoplay", it).apply()
            showPlayerDetail()
        }
        addToggleRow("Tela cheia", playerPrefs.getBoolean("fullscreen", true)) {
            playerPrefs.edit().putBoolean("fullscreen", it).apply()
            showPlayerDetail()
        }
        addToggleRow("Usar o VLC", OptionalPlayerManager.isVlcSelected(this, OptionalPlayerManager.MODE_MOBILE)) {
            OptionalPlayerManager.select(
                this,
                OptionalPlayerManager.MODE_MOBILE,
                if (it) OptionalPlayerManager.PLAYER_VLC else OptionalPlayerManager.PLAYER_DEFAULT
            )
            showPlayerDetail()
        }
    }

    private fun escolherServidor() {
        val servidores = MultiServerManager.getServers(this)
        if (servidores.isEmpty()) {
            Toast.makeText(this, "Nenhum servidor liberado para esta conta.", Toast.LENGTH_LONG).show()
            return
        }
        // indexOfFirst returns -1 when the selected key is not in the list, which leaves no item
        // checked.
        val atual = MultiServerManager.getSelected(this)?.key
        AlertDialog.Builder(this)
            .setTitle("Servidor")
            .setSingleChoiceItems(servidores.map { it.name }.toTypedArray(), servidores.indexOfFirst { it.key == atual }) { dialog, which ->
                dialog.dismiss()
                val alvo = servidores[which]
                Thread {
                    // Activation runs on a new thread; a thrown exception becomes null and shows
                    // the "could not switch" toast.
                    val result = runCatching { MultiServerManager.activate(applicationContext, alvo, true) }.getOrNull()
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            when {
                                result == null -> "Não foi possível trocar o servidor."
                                result.dnsChanged -> "Servidor alterado. O catálogo anterior foi limpo e está sendo atualizado."
                                else -> "Servidor alterado. Atualizando o catálogo..."
                            },
                            Toast.LENGTH_LONG
                        ).show()
                        // The list is redrawn only if it is still on screen, so its Servidor
                        // subtitle picks up the new name; an open detail view is left as it is.
                        if (!showingDetail) showSections()
                    }
                }.start()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun atualizarLista() {
        // The generation, namespace and selected server are captured before the request and handed
        // to UpdateListStartedAction.
        val generation = iptvPrefs.getLong("server_generation", 0L)
        val namespace = iptvPrefs.getString("active_server_namespace", null)
        val selected = MultiServerManager.getSelected(this)
        val started = M3UCacheService.requestStart(this, true, UpdateListStartedAction(generation, namespace, selected, this))
        // The toast reads a false result from requestStart as an update that is already running.
        Toast.makeText(
            this,
            if (started) "Atualizando lista..." else "A lista já está sendo atualizada.",
            Toast.LENGTH_SHORT
        ).show()
    }

}
