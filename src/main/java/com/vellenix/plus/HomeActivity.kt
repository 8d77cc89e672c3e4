package com.vellenix.plus

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.EpgManager.EpgEntry
import java.util.Locale

/**
 * Home da TV aberta pela ponte (VxLauncherBridgeActivity) e pelo login: o painel principal e, no
 * tema premium_2, a fileira "Canais agora" (canais do Premium2NowPrefetch com o programa atual da
 * EPG e a arte do TMDB).
 */
class HomeActivity : VxCorePanelActivity() {

    data class Premium2ChannelTarget(
        val key: String,
        val displayName: String
    )

    data class Premium2NowItem(
        val target: Premium2ChannelTarget,
        val channel: LiveItem,
        val epg: EpgEntry?,
        val tmdb: Premium2NowPrefetch.CachedTmdbInfo?,
        val epgChecked: Boolean
    )

    /**
     * Cada carga da fileira ganha um número novo; retornos de cargas antigas são descartados.
     */
    internal var premium2NowGeneration: Int = 0
    internal val premium2NowItems = LinkedHashMap<String, Premium2NowItem>()
    private var premium2NowRow: RecyclerView? = null
    private var modalAberto = false

    override fun montarHome() {
        super.montarHome()
        // Jogos só aqui: o adaptador dos jogos abre o canal pela HomeActivity (abrirPlayerDoJogo).
        val gen = currentGeneration()
        io.execute {
            val continuar = try { repo.listContinueWatchingMovies() } catch (_: Exception) { emptyList() }
            val jogos = try { HomeMemoryCache.getJogosPremium2OrNull().orEmpty() } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (isHomeGeneration(gen) && continuar.isNotEmpty()) addHomeRow("Continuar assistindo", Top10Adapter(this, continuar, showRank = false))
                if (isHomeGeneration(gen) && jogos.isNotEmpty()) addHomeRow("Jogos de hoje", LegacySportGamesPremiumAdapter(this, jogos))
            }
        }
        val theme = try { ThemeModeResolver.currentTheme(this) } catch (_: Exception) { "" }.trim().lowercase(Locale.US)
        if (theme == "premium_2") carregarCanaisAgoraPremium2()
    }

    private fun carregarCanaisAgoraPremium2() {
        val generation = ++premium2NowGeneration
        premium2NowItems.clear()
        premium2NowRow = null
        val cached = try { Premium2NowPrefetch.readCached(this) } catch (_: Exception) { emptyMap() }
        if (cached.isEmpty()) return
        cached.values.forEach { item ->
            val target = Premium2ChannelTarget(item.key, item.displayName.ifBlank { item.channel.nome })
            premium2NowItems[item.key] = Premium2NowItem(target, item.channel, item.epg, item.tmdb, item.epg?.currentProgram?.isNotBlank() == true)
        }
        renderCanaisAgoraPremium2()

        val creds = try { AuthSessionManager.getSavedCredentials(this) } catch (_: Exception) { null } ?: return
        if (!creds.isComplete()) return
        cached.values.forEach { item ->
            val target = premium2NowItems[item.key]?.target ?: return@forEach
            val callback = Premium2EpgCallback(this, generation, target, item.channel, false)
            EpgManager.fetchEpgAsync(item.channel, creds.dns, creds.username, creds.password) { entry -> callback.invoke(entry) }
        }
    }

    internal fun renderCanaisAgoraPremium2() {
        if (!activityAtiva || isFinishing || isDestroyed) return
        val items = premium2NowItems.values.toList()
        val row = premium2NowRow
        if (row == null) {
            if (items.isNotEmpty()) premium2NowRow = addHomeRow("Canais agora", NowAdapter(items))
        } else {
            row.adapter = NowAdapter(items)
        }
    }

    /**
     * Arte do TMDB para o programa atual, em segundo plano. O resultado só entra se a geração
     * ainda for a mesma e o programa do canal não tiver mudado.
     */
    internal fun carregarTmdbProgramaPremium2(
        generation: Int,
        target: Premium2ChannelTarget,
        channel: LiveItem,
        epg: EpgEntry?,
        program: String,
        forceRefresh: Boolean
    ) {
        val current = premium2NowItems[target.key]
        if (!forceRefresh && current?.tmdb != null && current.tmdb.programTitle.equals(program, ignoreCase = true)) return
        if (io.isShutdown) return
        io.execute {
            val tmdb = try { Premium2NowPrefetch.fetchTmdbForProgram(applicationContext, program) } catch (_: Exception) { null }
            Premium2NowPrefetch.updateRuntime(applicationContext, target.key, channel, epg, tmdb)
            runOnUiThread {
                if (generation != premium2NowGeneration) return@runOnUiThread
                val item = premium2NowItems[target.key] ?: return@runOnUiThread
                if (item.epg?.currentProgram?.trim().orEmpty() != program) return@runOnUiThread
                premium2NowItems[target.key] = item.copy(tmdb = tmdb, epgChecked = true)
                renderCanaisAgoraPremium2()
            }
        }
    }

    private fun abrirCanal(channel: LiveItem) {
        startActivity(Intent(this, PlayerActivityTv::class.java)
            .putExtra("url", channel.url)
            .putExtra("canal_nome", channel.nome)
            .putExtra("canal_logo", channel.logo)
            .putExtra("from_premium2_now_channel", true))
    }

    /** Jogo da fileira da home: abre o primeiro canal do jogo que tenha transmissão. */
    fun abrirPlayerDoJogo(item: SportGameItem) {
        val canal = item.canais.firstOrNull { it.liveItem != null || it.streamUrl.isNotBlank() }
        if (canal == null) {
            val nome = item.canais.firstOrNull()?.nome.orEmpty()
            if (io.isShutdown) return
            io.execute {
                val live = if (nome.isBlank()) null else try { repo.searchLiveCandidatesByName(nome, 1).firstOrNull() } catch (_: Exception) { null }
                runOnUiThread {
                    if (live != null) abrirCanal(live)
                    else Toast.makeText(this, "Canal do jogo não encontrado", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        abrirCanal(canal.liveItem ?: LiveItem(canal.nome, canal.imgUrl, canal.streamUrl, canal.epg, "Jogos"))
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

    private inner class NowAdapter(private val items: List<Premium2NowItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val box = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                isClickable = true
                setPadding(dp(6), dp(6), dp(6), dp(6))
                setOnFocusChangeListener { v, f -> v.background = if (f) focusBackground(true) else null }
                layoutParams = RecyclerView.LayoutParams(dp(240), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            box.addView(ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(128))
            })
            box.addView(TextView(parent.context).apply {
                textSize = 14f
                setTextColor(Color.WHITE)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            box.addView(TextView(parent.context).apply {
                textSize = 12f
                setTextColor(Color.argb(200, 255, 255, 255))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.START
            })
            return object : RecyclerView.ViewHolder(box) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val box = holder.itemView as LinearLayout
            val img = box.getChildAt(0) as ImageView
            RoundedViewHelper.apply(img, 12)
            // Arte do programa quando houver; senão a logo do canal.
            val art = item.tmdb?.backdropUrl.orEmpty().ifBlank { ChannelLogoResolver.resolve(this@HomeActivity, item.channel.logo) }
            try {
                Glide.with(img).load(art.ifBlank { null }).placeholder(R.drawable.ic_channel_default)
                    .error(R.drawable.ic_channel_default).into(img)
            } catch (_: Exception) {
            }
            (box.getChildAt(1) as TextView).text = item.target.displayName.ifBlank { item.channel.nome }
            (box.getChildAt(2) as TextView).text = item.epg?.currentProgram?.trim().orEmpty()
                .ifBlank { if (item.epgChecked) "" else "Carregando programação..." }
            box.setOnClickListener { abrirCanal(item.channel) }
        }

        override fun getItemCount(): Int = items.size
    }
}
