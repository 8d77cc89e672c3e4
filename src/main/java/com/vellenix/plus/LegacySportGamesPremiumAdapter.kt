/*
 * Renders a RecyclerView of football match cards, each with competition, both teams and logos, a
 * date line plus a live-minute, countdown or status line, and channel names, with a focus-driven
 * accent border for D-pad navigation. Every time-based value comes from parseInicioJogo, which
 * turns the item's horario and dataJogo text into São Paulo epoch millis. classificarStatus, the
 * sort keys, the labels and the click decisions all derive from that value and the current clock.
 * The private list stays sorted by resortItems, which runs at construction, in atualizarLista and
 * every 30 seconds from a main-thread runnable that loops only while the adapter is attached. A
 * click or center/enter key either opens the player through the hosting activity or shows a
 * code-built dialog that can add or remove a schedule entry.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.comparisons.thenBy
import kotlin.math.max

class LegacySportGamesPremiumAdapter(
    private val activity: Activity,
    items: List<SportGameItem>
) : RecyclerView.Adapter<LegacySportGamesPremiumAdapter.VH>() {

    /**
     * Every Calendar and formatter here uses this zone, so "today", the parsed kick-off and the
     * shown HH:mm are São Paulo wall-clock values whatever the device zone is.
     */
    private val tzSP: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    /**
     * Bound to the main looper, so the refresh runnable and its notify calls always run on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The constructor list is copied into a private mutable list, so later changes to the caller's
     * list never reach the adapter; atualizarLista is the way to replace the contents.
     */
    private val items = items.toMutableList()

    /**
     * Re-sorts and rebinds on a timer so live minutes, countdowns and status labels advance
     * without new data arriving. The re-post sits in finally, so the loop keeps going even when
     * sorting or notifying throws; removeCallbacks in onDetachedFromRecyclerView stops it, and so
     * does the hosting activity finishing or being destroyed.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            val listaAtual = this@LegacySportGamesPremiumAdapter.items
            try {
                if (listaAtual.isNotEmpty()) {
                    resortItems()
                    // Both bounds read the same list, so the range covers every row. The rows are
                    // marked changed rather than moved, so each position rebinds with whatever
                    // item the sort has just put there.
                    notifyItemRangeChanged(0, listaAtual.size.coerceAtMost(itemCount))
                }
            } catch (_: Exception) {
            } finally {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    mainHandler.postDelayed(this, REFRESH_INTERVAL_MS)
                }
            }
        }
    }

    init {
        // Stable ids come from getItemId's hash of the item's text fields, which lets RecyclerView
        // keep views matched to games across the refresh rebinds.
        setHasStableIds(true)
        // Sorting before any bind means the very first layout already shows the final order.
        resortItems()
    }

    /**
     * Caches the card's child views once per holder. Its init sets the rounded background a first
     * time, and onBindViewHolder repeats the same two calls on every bind.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {

        val imgCardBg: ImageView = v.findViewById(R.id.imgCardBg)
        val imgCompeticao: ImageView = v.findViewById(R.id.imgCompeticao)
        val txtCompeticao: TextView = v.findViewById(R.id.txtCompeticao)

        val imgTime1: ImageView = v.findViewById(R.id.imgTime1)
        val txtTime1: TextView = v.findViewById(R.id.txtTime1)

        val imgTime2: ImageView = v.findViewById(R.id.imgTime2)
        val txtTime2: TextView = v.findViewById(R.id.txtTime2)

        val txtHora: TextView = v.findViewById(R.id.txtHora)
        val txtOndeAssistir: TextView = v.findViewById(R.id.txtOndeAssistir)

        init {
            RoundedViewHelper.apply(imgCardBg, 18)
            carregarFundoCard(imgCardBg)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_game_premium2_legacy, parent, false)

        // Any failure while sizing is swallowed, and the card keeps the size from its XML layout.
        try {
            val density = activity.resources.displayMetrics.density.coerceAtLeast(1f)
            val parentWidth = parent.width
            // Aims for about 3.7 cards across the parent. Example: parent 1920 px at density 2
            // gives 1920 / 3.7 = 518 px, inside the 380..560 px clamp, so it stays 518. A parent
            // not yet measured (width 0) falls back to 240 dp, which is 480 px at that density.
            val estimatedWidth = when {
                parentWidth > 0 -> (parentWidth / 3.7f).toInt()
                else -> (240 * density).toInt()
            }

            val minWidth = (190 * density).toInt()
            val maxWidth = (280 * density).toInt()
            val finalWidth = estimatedWidth.coerceIn(minWidth, maxWidth)

            val lp = view.layoutParams
            lp.width = finalWidth
            // The height always fills the parent; only the width is computed.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = lp
        } catch (_: Exception) {
        }

        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Builds the id from competition, both teams, date text and time joined with '|', then widens
     * the String hash to Long. A position outside the list yields the text
     * "null|null|null|null|null" rather than an exception.
     */
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        val id =
            "${item?.competicao}|${item?.time1}|${item?.time2}|${item?.dataJogo}|${item?.horario}"
        return id.hashCode().toLong()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Repeated on each bind, so a recycled holder always ends up with the same rounded
        // background image.
        RoundedViewHelper.apply(holder.imgCardBg, 18)
        carregarFundoCard(holder.imgCardBg)

        val density = activity.resources.displayMetrics.density
        val cornerPx = (12f * density).toInt()

        // The competition logo view is always hidden; the competition is shown only as centred
        // text sized by name length.
        holder.imgCompeticao.visibility = View.GONE
        holder.txtCompeticao.text = item.competicao
        holder.txtCompeticao.textAlignment = View.TEXT_ALIGNMENT_CENTER
        holder.txtCompeticao.textSize = tamanhoFonteCompeticao(item.competicao)

        holder.txtTime1.text = item.time1
        holder.txtTime1.textSize = tamanhoFonteNomeTime(item.time1)

        holder.txtTime2.text = item.time2
        // Both team names get font padding, so their text boxes keep the same vertical metrics
        // whatever the font size chosen below.
        holder.txtTime1.includeFontPadding = true
        holder.txtTime2.includeFontPadding = true
        holder.txtTime2.textSize = tamanhoFonteNomeTime(item.time2)

        // Two lines: the date label ("Hoje", "Amanhã", "Ontem" or dd/MM) and then the kick-off
        // time, live minute or status word.
        holder.txtHora.text = formatarInfoCentralJogo(item)

        // Channel names are trimmed, blanks dropped and duplicates removed before joining.
        // Example: ["A ", "", "A", "B"] becomes "A • B". An empty result shows "Não informado".
        val canaisTexto = item.canais
            .map { it.nome.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
            .let { if (it.isBlank()) "Não informado" else canaisTextoSeguro(it) }

        // A single light-grey span covers the whole text, so the colour holds even if the
        // TextView's own colour differs.
        val canaisSpannable = SpannableString(canaisTexto).apply {
            setSpan(
                ForegroundColorSpan(0xFFD8D8D8.toInt()),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        holder.txtOndeAssistir.text = canaisSpannable

        // Both logos share the default channel drawable as fallback and use 12 dp rounded corners.
        carregarImagemComFallback(holder.imgTime1, item.imgTime1Url, R.drawable.ic_channel_default, cornerPx)
        carregarImagemComFallback(holder.imgTime2, item.imgTime2Url, R.drawable.ic_channel_default, cornerPx)

        holder.itemView.isFocusable = true
        holder.itemView.isClickable = true
        // Paints the border for the view's current focus state, because a recycled view may
        // already hold focus when it is rebound.
        aplicarFocoVermelhoCard(holder.itemView, holder.itemView.hasFocus())

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            try {
                // Cancels any running animation and resets the scale before repainting, so focus
                // changes only swap the background and never leave the card scaled.
                v.animate().cancel()
                v.scaleX = 1.0f
                v.scaleY = 1.0f
                aplicarFocoVermelhoCard(v, hasFocus)
            } catch (_: Exception) {
            }
        }

        // The click, focus and key listeners capture this bind's item; rebinding replaces them, so
        // a recycled view never acts on an old game.
        holder.itemView.setOnClickListener { handleGameClick(item) }

        holder.itemView.setOnKeyListener { _, keyCode, event ->
            val isCenter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            // Only ACTION_DOWN of center or enter is consumed and treated as a click; every other
            // key event returns false and continues through normal handling.
            if (event.action == KeyEvent.ACTION_DOWN && isCenter) {
                handleGameClick(item)
                true
            } else {
                false
            }
        }
    }

    /**
     * Chooses between opening the player, a Toast and an info dialog, based on the computed status
     * and on minutes relative to the parsed start.
     */
    private fun handleGameClick(item: SportGameItem) {

        val status = classificarStatus(item)
        val nowMs = System.currentTimeMillis()
        val startMs = parseInicioJogo(item)

        when (status) {
            STATUS_AO_VIVO -> openGame(item)
            STATUS_AGENDADO -> {

                // Integer division truncates, so a start 60 min 59 s away counts as 60 and opens
                // directly, while 61 minutes shows the waiting dialog. With no parsable start the
                // value is Int.MAX_VALUE, so the waiting dialog is always shown.
                val minutosRestantes = if (startMs != null)
                    ((startMs - nowMs) / 60000L).toInt()
                else Int.MAX_VALUE

                if (minutosRestantes > 60) {
                    // AGUARDANDO (> 60 min)
                    mostrarDialogEvento(
                        titulo = "⏰ Evento ainda não começou",
                        mensagem = buildMensagemAguardando(item, minutosRestantes),
                        item = item
                    )
                } else {
                    // Está dentro dos 60 minutos → abre normal
                    openGame(item)
                }
            }
            STATUS_INDISPONIVEL -> {
                Toast.makeText(activity, "Evento indisponível", Toast.LENGTH_SHORT).show()
            }
            STATUS_ENCERRADO -> {
                // verificar se já passou mais de 60 min do encerramento
                // Jogo dura ~108 min; use inicio + 108min como referência de fim
                val fimEvento = if (startMs != null) startMs + (108L * 60_000L) else 0L
                val minutosDesdeFim = if (fimEvento > 0L) ((nowMs - fimEvento) / 60000L).toInt() else 120

                if (minutosDesdeFim < 60) {
                    mostrarDialogEvento(
                        titulo = "🏁 Evento encerrado",
                        mensagem = "Este evento foi encerrado. O conteúdo pode não estar mais disponível.",
                        item = item
                    )
                } else {
                    mostrarDialogEvento(
                        titulo = "🏁 Evento encerrado",
                        mensagem = "Este evento foi encerrado.\nPossíveis transmissões ao vivo foram encerradas.",
                        item = item
                    )
                }
            }
            else -> openGame(item)
        }
    }

    private fun openGame(item: SportGameItem) {
        // Dispatches on the runtime type of the activity passed to the constructor; any other host
        // only gets a Toast.
        when (activity) {
            is HomeActivity -> activity.abrirPlayerDoJogo(item)
            is VxLauncherBridgeActivity -> activity.abrirPlayerDoJogo(item)
            else -> Toast.makeText(activity, "Não foi possível abrir o jogo", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * DIALOG — AGUARDANDO
     */
    private fun buildMensagemAguardando(item: SportGameItem, minutosRestantes: Int): String {

        // The time shown comes from the parsed start formatted in São Paulo time, so
        // "amanhã"-style inputs still show a clean HH:mm. Only an unparsable start falls back to
        // the raw horario text, or to nothing if that is blank.
        val startAt = parseInicioJogo(item)

        val horarioFmt = if (startAt != null) {
            val sdf = java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR"))
            sdf.timeZone = tzSP
            val hhmm = sdf.format(startAt)
            " às $hhmm"
        } else {
            if (item.horario.isNotBlank()) " às ${item.horario}" else ""
        }

        // Switches to hours at 120 minutes. Example: 135 gives "2h 15min", 120 gives "2h", and 90
        // stays "90min".
        val faltando = if (minutosRestantes == Int.MAX_VALUE) {
            "indefinido"
        } else if (minutosRestantes >= 120) {
            val horas = minutosRestantes / 60
            val min = minutosRestantes % 60
            if (min > 0) "${horas}h ${min}min" else "${horas}h"
        } else {
            "${minutosRestantes}min"
        }

        return "${item.time1} × ${item.time2}\n\n" +
            "Este evento começa$horarioFmt.\n\n" +
            "Falta: $faltando\n\n" +
            "Volte quando o evento estiver próximo de começar."
    }

    private fun mostrarDialogEvento(
        titulo: String,
        mensagem: String,
        item: SportGameItem
    ) {
        // Se o modal falhar, mostra apenas o título num Toast
        try {
            // Any exception while building or showing the modal is caught here, and the user then
            // sees only the title in a long Toast.
            mostrarModalModernoJogo(titulo, mensagem, item)
        } catch (e: Exception) {
            android.widget.Toast.makeText(activity, titulo, android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the whole dialog in code: a team row with logos and "×", the competition, a title in
     * the accent colour, the message, a divider and a button row, on a translucent rounded window.
     */
    private fun mostrarModalModernoJogo(
        titulo: String,
        mensagem: String,
        item: SportGameItem
    ) {
        val context = activity
        val ac = AppAccentManager.getAccentColor(context)
        // Density used to turn every dp size below into pixels; for example 56 dp logos are 112 px
        // at density 2.
        val d = activity.resources.displayMetrics.density

        // Each team becomes a vertical stack of a 56 dp logo and a name of up to two lines. The
        // logo is circle-cropped by Glide when a URL is present, otherwise it is the default
        // drawable.
        fun makeTeamView(name: String?, imgUrl: String?): android.widget.LinearLayout {
            val ll = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding((8f * d).toInt(), 0, (8f * d).toInt(), 0)
            }
            val logo = android.widget.ImageView(activity).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams((56f*d).toInt(), (56f*d).toInt())
                if (!imgUrl.isNullOrBlank()) {
                    val circ = com.bumptech.glide.request.RequestOptions().circleCrop()
                        .placeholder(R.drawable.ic_channel_default)
                    com.bumptech.glide.Glide.with(activity).load(imgUrl).apply(circ).into(this)
                } else setImageResource(R.drawable.ic_channel_default)
            }
            val tv = android.widget.TextView(activity).apply {
                text = name
                setTextColor(android.graphics.Color.WHITE)
                textSize = 12f
                gravity = android.view.Gravity.CENTER
                maxLines = 2
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.topMargin = (6f*d).toInt() }
            }
            ll.addView(logo); ll.addView(tv); return ll
        }

        // Buttons have zero width and weight 1, so however many are added they split the row
        // equally, each with an 8 dp end margin.
        fun makeBtn(texto: String, bgColor: Int, onClick: () -> Unit) =
            android.widget.Button(activity).apply {
                text = texto; setTextColor(android.graphics.Color.WHITE); textSize = 13f
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 20f*d; setColor(bgColor)
                }
                layoutParams = android.widget.LinearLayout.LayoutParams(0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.marginEnd = (8f*d).toInt() }
                setOnClickListener { onClick() }
            }

        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding((24f*d).toInt(), (20f*d).toInt(), (24f*d).toInt(), (16f*d).toInt())
        }
        val teamRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }
        val vsTv = android.widget.TextView(context).apply {
            text = "×"; setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
            textSize = 22f; gravity = android.view.Gravity.CENTER
            setPadding((12f*d).toInt(), 0, (12f*d).toInt(), 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        teamRow.addView(makeTeamView(item.time1, item.imgTime1Url))
        teamRow.addView(vsTv)
        teamRow.addView(makeTeamView(item.time2, item.imgTime2Url))

        val compTv = android.widget.TextView(context).apply {
            text = item.competicao; setTextColor(android.graphics.Color.parseColor("#CCFFFFFF"))
            textSize = 12f; gravity = android.view.Gravity.CENTER
            setPadding(0, (8f*d).toInt(), 0, 0)
        }
        val titleTv = android.widget.TextView(context).apply {
            text = titulo; setTextColor(ac); textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD); gravity = android.view.Gravity.CENTER
            setPadding(0, (12f*d).toInt(), 0, (4f*d).toInt())
        }
        val msgTv = android.widget.TextView(context).apply {
            text = mensagem; setTextColor(android.graphics.Color.parseColor("#CCFFFFFF"))
            textSize = 13f; gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, (12f*d).toInt())
        }
        val divider = android.view.View(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (1f*d).toInt()).also {
                it.bottomMargin = (12f*d).toInt()
            }
            setBackgroundColor(android.graphics.Color.parseColor("#33FFFFFF"))
        }
        layout.addView(teamRow); layout.addView(compTv); layout.addView(titleTv)
        layout.addView(msgTv); layout.addView(divider)

        val btnRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }

        // The dialog is created before the buttons, so the OK button's lambda can dismiss it.
        val dlg = AlertDialog.Builder(context).setView(layout).setCancelable(true).create()

        // ── Botão AGENDAR (se o jogo tem horário futuro e canais) ──
        val inicioMs = parseInicioJogo(item)
        // The scheduled state is read once when the dialog is built, so the button's label and
        // action stay as computed here until the dialog is opened again.
        val jaAgendado = GameScheduleManager.isScheduled(context, item)
        // Scheduling is offered only for a parsable start still in the future and at least one
        // channel, so ended, live or unparsable games show only OK.
        val podeAgendar = inicioMs != null && inicioMs > System.currentTimeMillis() && item.canais.isNotEmpty()

        if (podeAgendar) {
            val labelAgendar = if (jaAgendado) "✓ Agendado" else "🔔 Agendar"
            val corAgendar   = if (jaAgendado) android.graphics.Color.parseColor("#336633") else ac
            btnRow.addView(makeBtn(labelAgendar, corAgendar) {
                if (jaAgendado) {
                    // The removal key joins competition, both teams and the date text with '|',
                    // without the time.
                    val key = "${item.competicao}|${item.time1}|${item.time2}|${item.dataJogo}"
                    GameScheduleManager.remove(context, key)
                    android.widget.Toast.makeText(context, "Agendamento removido", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    // A new schedule always uses the first listed channel and the parsed start
                    // time.
                    val canal = item.canais.first()
                    GameScheduleManager.add(context, item, canal, inicioMs)
                    android.widget.Toast.makeText(context,
                        "Jogo agendado! Você será notificado antes de começar.",
                        android.widget.Toast.LENGTH_LONG).show()
                }
            })
        }

        // OK is always added last, so it sits after the schedule button when both are present.
        btnRow.addView(makeBtn("OK", android.graphics.Color.parseColor("#444444")) { dlg.dismiss() })
        layout.addView(btnRow)
        // The window background is set before show(): a dark translucent rounded rectangle with a
        // thin light stroke.
        dlg.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 18f*d; setColor(android.graphics.Color.parseColor("#CC1A1A2E"))
                setStroke((1f*d).toInt(), android.graphics.Color.parseColor("#55FFFFFF"))
            })
        }
        dlg.show()
    }

    /**
     * Thresholds are checked from longest down, so the first match wins. Example: a 18-character
     * name falls to len >= 16 and gets 8.5 sp, and names under 12 characters get 9.5 sp.
     */
    private fun tamanhoFonteNomeTime(nome: String): Float {
        val len = nome.trim().length
        return when {
            len >= 28 -> 7.5f
            len >= 22 -> 8f
            len >= 16 -> 8.5f
            len >= 12 -> 9f
            else -> 9.5f
        }
    }

    /**
     * Same approach with three steps: 30 or more characters get 7.5 sp, 22 to 29 get 8 sp, and
     * anything shorter gets 9 sp.
     */
    private fun tamanhoFonteCompeticao(nome: String): Float {
        val len = nome.trim().length
        return when {
            len >= 30 -> 7.5f
            len >= 22 -> 8f
            else -> 9f
        }
    }

    private fun formatarInfoCentralJogo(item: SportGameItem): String {
        val labelData = formatarRotuloData(item)
        val labelHora = formatarDetalheHorario(item)
        // The detail line is appended after a newline only when it is not blank.
        return if (labelHora.isNotBlank()) "$labelData\n$labelHora" else labelData
    }

    /**
     * Live games show the running minute or interval text, unavailable and ended games show a
     * fixed word, and scheduled games show the start as HH:mm in São Paulo time. Any exception
     * falls back to the trimmed raw horario, or to "00:00" if it is blank.
     */
    private fun formatarDetalheHorario(item: SportGameItem): String {
        return try {
            val startAt = parseInicioJogo(item)

            when (classificarStatus(item)) {
                STATUS_AO_VIVO -> buildStatusTempo(item)
                STATUS_INDISPONIVEL -> "Indisponível"
                STATUS_ENCERRADO -> "Encerrado"
                else -> {
                    if (startAt != null) {
                        val sdf = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
                        sdf.timeZone = tzSP
                        sdf.format(startAt)
                    } else {
                        item.horario.trim().ifBlank { "00:00" }
                    }
                }
            }
        } catch (_: Exception) {
            item.horario.trim().ifBlank { "00:00" }
        }
    }

    /**
     * Example at density 2: 40 px corner radius and a 4 px stroke when focused, 2 px when not.
     * Focused cards fill with the focus colour at alpha 220, unfocused ones with black at alpha
     * 190 and a faint white stroke at alpha 105.
     */
    private fun aplicarFocoVermelhoCard(view: View, hasFocus: Boolean) {
        val density = activity.resources.displayMetrics.density.coerceAtLeast(1f)

        val radius = 20f * density
        val strokePx =
            ((if (hasFocus) 2f else 1f) * density).toInt().coerceAtLeast(1)

        val accentColor = AppAccentManager.getFocusColor(activity)

        val strokeColor =
            if (hasFocus) accentColor
            else Color.argb(105, 255, 255, 255)

        val fillColor =
            if (hasFocus) Color.argb(220,
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor))
            else Color.argb(190, 0, 0, 0)

        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fillColor)
            setStroke(strokePx, strokeColor)
        }

        view.background = drawable
        view.invalidate()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        try {
            // Removing before posting keeps a single loop running even if the adapter is attached
            // again. post runs the first refresh right away, and the runnable then repeats every
            // 30 seconds.
            mainHandler.removeCallbacks(refreshRunnable)
            mainHandler.post(refreshRunnable)
        } catch (_: Exception) {
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        try {
            // Stops the refresh loop, so no rebinds are posted to a detached adapter.
            mainHandler.removeCallbacks(refreshRunnable)
        } catch (_: Exception) {
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Replaces the whole list, sorts it, and redraws everything. Any exception is swallowed and
     * nothing is reported to the caller.
     */
    fun atualizarLista(novosItens: List<SportGameItem>) {
        try {
            items.clear()
            items.addAll(novosItens)
            resortItems()
            notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }

    /**
     * Sort keys in priority order: competition rank, then day bucket, then
     * live/scheduled/unavailable/ended, then start time, then competition and team names in
     * lowercase. So, for example, all rank-0 competition games from today come before any of that
     * competition's games from tomorrow.
     */
    private fun resortItems() {
        items.sortWith(
            compareBy<SportGameItem> { prioridadeCompeticao(it.competicao) }
                .thenBy { prioridadeData(it) }
                .thenBy { prioridadeOrdenacao(it) }
                .thenBy { horarioOrdenacao(it) }
                .thenBy { it.competicao.lowercase(Locale.getDefault()) }
                .thenBy { it.time1.lowercase(Locale.getDefault()) }
                .thenBy { it.time2.lowercase(Locale.getDefault()) }
        )
    }

    private fun prioridadeCompeticao(nome: String): Int {
        // Lowercases, strips accents through NFD decomposition plus removal of combining marks,
        // turns '-' and '_' into spaces and collapses whitespace. Example: "Brasileirão_Série-A"
        // becomes "brasileirao serie a".
        val valor = nome.lowercase(Locale.getDefault())
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "") }
            .replace('-', ' ')
            .replace('_', ' ')
            .replace("\\s+".toRegex(), " ")
            .trim()

        val ehBrasil = valor.contains("brasil") || valor.contains("brasileir") || valor.contains("brazil")
        val ehItalia = valor.contains("ital") || valor.contains("italian")

        // Branches are tested in order, so the first match sets the rank. Example: "Serie A
        // Italiana" is not Brazilian, so it skips rank 0 and reaches the Italian check, rank 4.
        // "Campeonato Brasileiro Série B" matches no branch and gets 100, which sorts after every
        // listed league.
        return when {
            (valor.contains("brasileirao") && !valor.contains("serie b") && !valor.contains("brasileirao b")) ||
            (ehBrasil && valor.contains("serie a")) -> 0

            valor.contains("la liga") || valor.contains("laliga") || valor.contains("spanish la liga") -> 1
            valor.contains("premier league") || valor.contains("english premier") -> 2
            valor.contains("ligue 1") || valor.contains("campeonato frances") || valor.contains("france ligue 1") -> 3
            ehItalia && (valor.contains("serie a") || valor.contains("liga italiana") || valor.contains("campeonato italiano")) -> 4
            valor.contains("champions league") || valor.contains("liga dos campeoes") || valor.contains("uefa champions") -> 5
            valor.contains("europa league") || valor.contains("uefa europa") || valor.contains("uefa league") || valor.contains("uefa legue") -> 6
            else -> 100
        }
    }

    /**
     * Buckets by calendar day in São Paulo: today 0, tomorrow 1, later 2, any past day 3, and an
     * unparsable start 4, so games without a time sink to the end of their competition.
     */
    private fun prioridadeData(item: SportGameItem): Int {
        val startAt = parseInicioJogo(item)
        return if (startAt != null) {
            val hoje = Calendar.getInstance(tzSP)
            val jogo = Calendar.getInstance(tzSP).apply { timeInMillis = startAt }
            val dias = diferencaDias(hoje, jogo)
            when {
                dias == 0 -> 0
                dias == 1 -> 1
                dias > 1 -> 2
                else -> 3
            }
        } else {
            4
        }
    }

    /**
     * The day words and dd/MM come from the parsed start. The raw date text is read only when
     * parseInicioJogo returns null, which happens only for a blank or malformed time; then blank
     * gives "Em breve", a keyword gives its word, and anything else is shown as it is.
     */
    private fun formatarRotuloData(item: SportGameItem): String {
        val startAt = parseInicioJogo(item)
        if (startAt != null) {
            val hoje = Calendar.getInstance(tzSP)
            val jogo = Calendar.getInstance(tzSP).apply { timeInMillis = startAt }
            val dias = diferencaDias(hoje, jogo)
            return when (dias) {
                0 -> "Hoje"
                1 -> "Amanhã"
                -1 -> "Ontem"
                else -> {
                    val fmt = SimpleDateFormat("dd/MM", Locale("pt", "BR"))
                    fmt.timeZone = tzSP
                    fmt.format(startAt)
                }
            }
        }

        val bruto = item.dataJogo.trim()
        if (bruto.isBlank()) return "Em breve"

        val normalizado = bruto.lowercase(Locale.getDefault())
        return when {
            normalizado.contains("hoje") -> "Hoje"
            normalizado.contains("amanh") -> "Amanhã"
            normalizado.contains("ontem") -> "Ontem"
            else -> bruto
        }
    }

    /**
     * Truncates both calendars to midnight before subtracting, so only the day matters. Example:
     * today at 23:00 against tomorrow at 01:00 gives 1, not 0. Integer division truncates toward
     * zero.
     */
    private fun diferencaDias(base: Calendar, alvo: Calendar): Int {
        val baseMeia = (base.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val alvoMeia = (alvo.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return ((alvoMeia.timeInMillis - baseMeia.timeInMillis) / 86_400_000L).toInt()
    }

    /**
     * Ranks in the same order as the STATUS constants, so live games come first within a day
     * bucket and ended ones last.
     */
    private fun prioridadeOrdenacao(item: SportGameItem): Int {
        return when (classificarStatus(item)) {
            STATUS_AO_VIVO -> 0
            STATUS_AGENDADO -> 1
            STATUS_INDISPONIVEL -> 2
            STATUS_ENCERRADO -> 3
            else -> 4
        }
    }

    /**
     * Ended games and games with no parsable start get Long.MAX_VALUE, so within their group they
     * keep the order of the name keys that follow.
     */
    private fun horarioOrdenacao(item: SportGameItem): Long {
        val startAt = parseInicioJogo(item)
        val status = classificarStatus(item)
        return when {
            status == STATUS_ENCERRADO -> Long.MAX_VALUE
            startAt != null -> startAt
            else -> Long.MAX_VALUE
        }
    }

    private fun classificarStatus(item: SportGameItem): Int {
        // The text is trimmed and uppercased before matching, so "Adiado" and "adiado" both hit
        // "ADIADO".
        val status = item.status.trim().uppercase(Locale.getDefault())

        // Unavailability words are checked before end words, so a status containing both, such as
        // a cancelled game marked finished, counts as unavailable.
        if (status.contains("ADIADO") ||
            status.contains("CANCEL") ||
            status.contains("SUSPENS") ||
            status.contains("INTERROMP") ||
            status.contains("ABANDON")) {
            return STATUS_INDISPONIVEL
        }

        // "FT" must match exactly, while the other words only need to be contained, so for example
        // "FIM DE JOGO" matches through "FIM".
        if (status == "FT" ||
            status.contains("FIM") ||
            status.contains("ENCERR") ||
            status.contains("FINALIZADO") ||
            status.contains("TERMINADO")) {
            return STATUS_ENCERRADO
        }

        val startAt = parseInicioJogo(item)
        if (startAt != null) {
            val now = System.currentTimeMillis()
            // Time-based fallback: before the start the game is scheduled, from 0 to 107 minutes
            // after it is live, and from 108 on it is ended. Example: start 14:00 and now 15:50 is
            // 110 minutes, so ended.
            val minutoJogo = (((now - startAt) / 60000L)).toInt()
            return if (now < startAt || minutoJogo < 0) {
                STATUS_AGENDADO
            } else if (minutoJogo >= 108) {
                STATUS_ENCERRADO
            } else {
                STATUS_AO_VIVO
            }
        }

        // Only a game with no recognised status text and no parsable start reaches this line, and
        // it is treated as scheduled.
        return STATUS_AGENDADO
    }

    /**
     * Sets the background drawable at once, so the card is never blank. Glide then replaces it
     * with a center-cropped, rounded 520×308 copy, using a resource disk cache and no fade.
     */
    private fun carregarFundoCard(imageView: ImageView) {
        try {
            imageView.setImageResource(R.drawable.fut)
        } catch (_: Exception) {
        }

        // The radius matches the 18 passed to RoundedViewHelper; at density 2 that is 36 px, and
        // never less than 1.
        val radius = (18f * activity.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val rounded = RequestOptions.bitmapTransform(
            MultiTransformation(CenterCrop(), RoundedCorners(radius))
        )

        try {
            Glide.with(activity)
                .load(R.drawable.fut)
                .apply(rounded)
                .override(520, 308)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .into(imageView)
        } catch (_: Exception) {
            try {
                imageView.setImageResource(R.drawable.fut)
            } catch (_: Exception) {
            }
        }
    }

    private fun carregarImagemComFallback(
        imageView: ImageView,
        url: String?,
        fallbackRes: Int,
        cornerRadiusPx: Int
    ) {
        // An empty normalised URL, whether blank, bare-relative or unknown scheme, takes the
        // fallback branch and never starts a network load.
        val finalUrl = normalizarUrlImagem(url)

        val rounded = RequestOptions.bitmapTransform(
            MultiTransformation(CenterCrop(), RoundedCorners(cornerRadiusPx))
        )

        // The fallback still goes through Glide with the same rounding, so default logos match
        // loaded ones. Direct setImageResource is the last resort when Glide throws.
        if (finalUrl.isBlank()) {
            try {
                Glide.with(activity)
                    .load(fallbackRes)
                    .apply(rounded)
                    .dontAnimate()
                    .into(imageView)
            } catch (_: Exception) {
                try {
                    imageView.setImageResource(fallbackRes)
                } catch (_: Exception) {
                }
            }
            return
        }

        // Placeholder and error both use the fallback, so a slow or failed download shows the
        // default logo. DiskCacheStrategy.ALL caches both the source and the transformed result.
        try {
            Glide.with(activity)
                .load(finalUrl)
                .apply(rounded)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(imageView)
        } catch (_: Exception) {
            // If building the remote request throws, the same rounded fallback load is tried, and
            // then a plain resource set.
            try {
                Glide.with(activity)
                    .load(fallbackRes)
                    .apply(rounded)
                    .dontAnimate()
                    .into(imageView)
            } catch (_: Exception) {
                try {
                    imageView.setImageResource(fallbackRes)
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun normalizarUrlImagem(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return try {
            val limpo = url.trim()
            if (limpo.isBlank()) return ""
            val codificado = limpo.replace(" ", "%20")

            when {
                codificado.startsWith("https://", ignoreCase = true) ||
                        codificado.startsWith("http://", ignoreCase = true) -> codificado
                codificado.startsWith("//") -> "https:$codificado"
                codificado.startsWith("/") -> BaseUrl.BASE.trim().trimEnd('/') + codificado
                codificado.contains("://") -> codificado
                else -> ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Collapses any whitespace run, including tabs and newlines inside channel names, into one
     * space; if that throws, the input comes back as it is.
     */
    private fun canaisTextoSeguro(texto: String): String {
        return try {
            texto
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            texto
        }
    }

    /**
     * Maps elapsed minutes onto match time with a 15-minute interval. 0 to 45 is the first half,
     * 46 to 60 shows the interval minute (minute - 45, clamped to 1..15), and 61 to 107 is the
     * second half as minute - 15. Example: 50 gives "Intervalo • 5 min", 70 gives "55'", and 106
     * gives 91, shown as "90+1'".
     */
    private fun buildStatusTempo(item: SportGameItem): String {
        return when (classificarStatus(item)) {
            STATUS_AO_VIVO -> {
                // The live branch is reached only when classificarStatus found a start, but the
                // null check still returns a plain "Passando agora" if the parse yields nothing.
                val startAt = parseInicioJogo(item) ?: return "Passando agora"
                val nowMs = System.currentTimeMillis()
                val minutoJogo = ((nowMs - startAt) / 60000L)
                    .toInt()
                    .coerceAtLeast(0)

                when {
                    minutoJogo < 46 -> {
                        "Passando agora • ${formatarMinutoPrimeiroTempo(minutoJogo)}"
                    }

                    minutoJogo < 61 -> {
                        val intervalo = (minutoJogo - 45).coerceIn(1, 15)
                        "Intervalo • ${intervalo} min"
                    }

                    minutoJogo < 108 -> {
                        val minutoSegundoTempo = minutoJogo - 15
                        "Passando agora • ${formatarMinutoSegundoTempo(minutoSegundoTempo)}"
                    }

                    else -> {
                        "Encerrado"
                    }
                }
            }

            STATUS_INDISPONIVEL -> "Indisponível"

            STATUS_AGENDADO -> {
                val startAt = parseInicioJogo(item)
                if (startAt != null) {
                    val diffMs = startAt - System.currentTimeMillis()
                    if (diffMs <= 0L) {
                        "Passando agora"
                    } else {
                        formatarTempoFaltando(diffMs)
                    }
                } else {
                    item.horario.ifBlank { "Em breve" }
                }
            }

            STATUS_ENCERRADO -> "Encerrado"

            else -> item.horario.ifBlank { "Em breve" }
        }
    }

    private fun formatarTempoFaltando(diffMs: Long): String {
        // Any positive gap shows at least one minute. Example: 150 min gives "Falta 2h 30min", 120
        // gives "Falta 2h", and 30 seconds becomes max(1, 0) = 1, giving "Faltam 1min".
        val totalMin = max(1, (diffMs / 60000L).toInt())
        val h = totalMin / 60
        val m = totalMin % 60
        return when {
            h > 0 && m > 0 -> "Falta ${h}h ${m}min"
            h > 0 -> "Falta ${h}h"
            else -> "Faltam ${m}min"
        }
    }

    private fun formatarMinutoPrimeiroTempo(minutoDecorrido: Int): String {
        // Minute 0, right at kick-off, is shown as 1'. Values above 45 would be shown as added
        // time, such as 47 becoming "45+2'".
        val minuto = minutoDecorrido.coerceAtLeast(1)
        return if (minuto <= 45) {
            "${minuto}'"
        } else {
            val acrescimo = (minuto - 45).coerceAtLeast(1)
            "45+${acrescimo}'"
        }
    }

    private fun formatarMinutoSegundoTempo(minutoJogo: Int): String {
        // Clamped to at least 46, so the second half never shows a first-half minute. Above 90 it
        // becomes added time, for example 93 gives "90+3'".
        val minuto = minutoJogo.coerceAtLeast(46)
        return if (minuto <= 90) {
            "${minuto}'"
        } else {
            val acrescimo = (minuto - 90).coerceAtLeast(1)
            "90+${acrescimo}'"
        }
    }

    /**
     * Needs the time as exactly two colon-separated integers ("19:30"); "19h30" or "19:30:00"
     * returns null. The base calendar is today in São Paulo at that time. Calendar is lenient by
     * default, so an out-of-range hour such as 25 rolls into the next day.
     */
    private fun parseInicioJogo(item: SportGameItem): Long? {
        val hora = item.horario.trim()
        val dataTxt = item.dataJogo.trim()
        if (hora.isBlank()) return null

        val pedacos = hora.split(":")
        if (pedacos.size != 2) return null

        val h = pedacos[0].toIntOrNull() ?: return null
        val min = pedacos[1].toIntOrNull() ?: return null

        val cal = Calendar.getInstance(tzSP).apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, min)
        }

        val dataLower = dataTxt.lowercase(Locale.getDefault())
        // Relative words are checked first and shift the base by one day. Blank date text or
        // "hoje" uses today.
        when {
            dataLower.contains("amanh") -> {
                cal.add(Calendar.DAY_OF_MONTH, 1)
                return cal.timeInMillis
            }
            dataLower.contains("ontem") -> {
                cal.add(Calendar.DAY_OF_MONTH, -1)
                return cal.timeInMillis
            }
            dataLower.contains("hoje") || dataTxt.isBlank() -> return cal.timeInMillis
        }

        // Full patterns parse the date and time together, non-lenient, in São Paulo time. A date
        // text in a format not listed falls through to the date-only patterns.
        val padroesCompletos = listOf(
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm",
            "dd-MM-yyyy HH:mm"
        )

        for (pattern in padroesCompletos) {
            try {
                val sdf = java.text.SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                    timeZone = tzSP
                    isLenient = false
                }
                // A failed parse throws and is caught, so the loop simply tries the next pattern.
                val parsed = sdf.parse("$dataTxt $hora") ?: continue
                return parsed.time
            } catch (_: Exception) {
            }
        }

        val padroesData = listOf("yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy")
        for (pattern in padroesData) {
            try {
                val sdf = java.text.SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                    timeZone = tzSP
                    isLenient = false
                }
                val parsed = sdf.parse(dataTxt) ?: continue
                // A date-only parse sets the hour and minute from horario on that day, again in
                // São Paulo time.
                val calData = Calendar.getInstance(tzSP).apply {
                    timeInMillis = parsed.time
                    set(Calendar.HOUR_OF_DAY, h)
                    set(Calendar.MINUTE, min)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                return calData.timeInMillis
            } catch (_: Exception) {
            }
        }

        // Unrecognised date text is not rejected: the game is treated as today at the given time.
        return cal.timeInMillis
    }

    /**
     * Cancels pending Glide loads on the logo and competition views, so a late result does not
     * land on a holder that has been rebound. The card background is reloaded on every bind
     * instead.
     */
    override fun onViewRecycled(holder: VH) {
        try {
            Glide.with(activity).clear(holder.imgCompeticao)
            Glide.with(activity).clear(holder.imgTime1)
            Glide.with(activity).clear(holder.imgTime2)
        } catch (_: Exception) {
        }
        super.onViewRecycled(holder)
    }

    companion object {
        /**
         * The numeric order of these codes is the order prioridadeOrdenacao sorts by.
         */
        private const val STATUS_AO_VIVO = 0
        private const val STATUS_AGENDADO = 1
        private const val STATUS_INDISPONIVEL = 2
        private const val STATUS_ENCERRADO = 3
        /**
         * The refresh period between re-sorts and rebinds while the adapter is attached, 30
         * seconds.
         */
        private const val REFRESH_INTERVAL_MS = 30_000L
    }
}
