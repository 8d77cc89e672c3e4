/*
 * Shows football matches as a RecyclerView of cards, each with the competition, both teams and
 * their logos, a central date/time/score line and the channels, and reacts to clicks or D-pad
 * center/Enter on a card. classificarStatus sorts every match into live, scheduled, unavailable or
 * finished. It reads the status text and the route field first, and otherwise falls back to the
 * kick-off instant that parseInicioJogo builds from dataJogo and horario in São Paulo time.
 * Sorting, the central text, the text colours and the click outcome all depend on that status. The
 * adapter keeps its own mutable copy of the items and reorders it in resortItems at construction,
 * in atualizarLista and every 30 seconds while attached, using a main-looper Handler loop that
 * starts in onAttachedToRecyclerView and stops in onDetachedFromRecyclerView. When onOpenGame is
 * given, every click goes straight to it; otherwise the status chooses between opening the player,
 * a waiting or finished message, or a toast.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max

/**
 * fillParent makes every card match its parent, wins over the fixed sizes, and shortens the live
 * and finished detail lines. fixedCardWidthDp and fixedCardHeightDp are in dp and are converted to
 * pixels when views are created. dashboardStyle only changes font sizes and colours. A non-null
 * onOpenGame skips all status checks on click.
 */
class SportGamesPremiumAdapter(
    private val activity: Activity,
    items: List<SportGameItem>,
    private val fillParent: Boolean = false,
    private val fixedCardWidthDp: Int? = null,
    private val fixedCardHeightDp: Int? = null,
    private val dashboardStyle: Boolean = false,
    private val onOpenGame: ((SportGameItem) -> Unit)? = null
) : RecyclerView.Adapter<SportGamesPremiumAdapter.VH>() {
    /**
     * Every translated string passes its Portuguese, English and Spanish forms to
     * AppLanguageManager.text, and the returned string is the one shown.
     */
    private fun uiText(portuguese: String, english: String, spanish: String): String {
        return AppLanguageManager.text(activity, portuguese, english, spanish)
    }


    /**
     * The four status codes double as sort ranks, because prioridadeOrdenacao maps each one to the
     * same number. REFRESH_INTERVAL_MS sets how often the list is re-sorted and rebound.
     */
    companion object {
        private const val STATUS_AO_VIVO = 0
        private const val STATUS_AGENDADO = 1
        private const val STATUS_INDISPONIVEL = 2
        private const val STATUS_ENCERRADO = 3
        private const val REFRESH_INTERVAL_MS = 30_000L
    }

    /**
     * All date math, parsing and HH:mm or dd/MM formatting uses this zone. As a result, "today",
     * "tomorrow" and kick-off times are judged on São Paulo dates whatever the device zone is.
     */
    private val tzSP: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    /**
     * The refresh loop posts here, so resorting and adapter notifications run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is a private copy, so the caller's list is never reordered by resortItems or cleared by
     * atualizarLista.
     */
    private val items = items.toMutableList()

    /**
     * Status and the minute clock depend on the current time, so this loop re-sorts and rebinds
     * every row each interval to move cards between live, scheduled and finished and to advance
     * their labels.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (activity.isDestroyed) return
            try {
                if (items.isNotEmpty()) {
                    resortItems()
                    // This rebinds positions 0 to size-1. With an empty list nothing is notified,
                    // but the loop still reschedules itself.
                    notifyItemRangeChanged(
                        0,
                        minOf(items.size, itemCount)
                    )
                }
            } catch (_: Exception) {
            } finally {
                // Rescheduling sits in finally, so an exception during sort or notify cannot end
                // the loop. Only removeCallbacks in onDetachedFromRecyclerView, or the activity
                // being destroyed, stops it.
                mainHandler.postDelayed(this, REFRESH_INTERVAL_MS)
            }
        }
    }

    init {
        // Ids come from getItemId, a hash of the match fields, so a card keeps its id when
        // resortItems moves it. This must be set before any observer registers, which is why it
        // happens in init.
        setHasStableIds(true)
        // The list is sorted once here, so the first bind already sees the final order.
        resortItems()
    }

    /**
     * Returns true for a non-TV UI mode whose smallest width is under 700dp. If reading the
     * configuration throws, it falls back to comparing raw width pixels with 1100dp, e.g. 1080px
     * at density 2 is below 2200 and counts as a phone.
     */
    private fun isPhoneUi(): Boolean {
        return try {
            val uiModeType = activity.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_TYPE_MASK
            uiModeType != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION &&
                    activity.resources.configuration.smallestScreenWidthDp < 700
        } catch (_: Exception) {
            activity.resources.displayMetrics.widthPixels <
                    (activity.resources.displayMetrics.density * 1100f).toInt()
        }
    }

    /**
     * Inflates one card and, depending on the constructor flags, overrides its layout params. With
     * neither flag set, the inflated params are kept unchanged.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_game_premium2, parent, false)

        // fillParent is checked first, so the fixed sizes are ignored when it is set. Padding is
        // cleared so the card fills the whole cell.
        if (fillParent) {
            v.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            v.setPadding(0, 0, 0, 0)
        } else if (fixedCardWidthDp != null || fixedCardHeightDp != null) {
            val dm = parent.resources.displayMetrics
            // Converts dp to pixels, but never below the dp number itself, e.g. 160dp at density
            // 0.75 gives 120px, raised to 160. A missing dimension keeps the inflated value or
            // WRAP_CONTENT.
            val width = fixedCardWidthDp?.let { (it * dm.density).toInt().coerceAtLeast(it) }
                ?: (v.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            val height = fixedCardHeightDp?.let { (it * dm.density).toInt().coerceAtLeast(it) }
                ?: (v.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)

            // Fixed-size cards get an 8dp end margin and a 4dp bottom margin to space neighbouring
            // cards.
            v.layoutParams = RecyclerView.LayoutParams(width, height).apply {
                marginEnd = (8 * dm.density).toInt()
                bottomMargin = (4 * dm.density).toInt()
            }
        }

        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The id is the hash of competition, both teams, date and time joined by "|", so the same
     * match keeps the same id across refreshes and atualizarLista. An out-of-range position hashes
     * the text "null|null|null|null|null".
     */
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        return "${item?.competicao}|${item?.time1}|${item?.time2}|${item?.dataJogo}|${item?.horario}"
            .hashCode()
            .toLong()
    }

    /**
     * Fills a card from the item at this position. The size and colour choices depend on
     * dashboardStyle and on isPhoneUi, which is evaluated again on every bind.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // The background is loaded again on every bind as well as in VH's init.
        carregarFundoCard(holder.imgCardBg)

        val density = activity.resources.displayMetrics.density
        val phoneUi = isPhoneUi()
        holder.txtCompeticao.textSize = if (dashboardStyle) {
            if (phoneUi) 9f else 10.5f
        } else {
            if (phoneUi) 8.5f else 10f
        }

        // The competition icon is always hidden, and the competition is shown as centred text
        // only.
        holder.imgCompeticao.visibility = View.GONE
        holder.txtCompeticao.text = formatarCompeticao(item)
        holder.txtCompeticao.setTextColor(if (dashboardStyle) 0xFF3C8EFF.toInt() else android.graphics.Color.WHITE)
        holder.txtOndeAssistirLabel.text = uiText("Aonde Assistir:", "Where to watch:", "Dónde ver:")
        // Outside the dashboard style the label colour is set to its current value, so it keeps
        // whatever colour the layout gave it.
        holder.txtOndeAssistirLabel.setTextColor(if (dashboardStyle) 0xFFA5FFB5.toInt() else holder.txtOndeAssistirLabel.currentTextColor)
        holder.txtCompeticao.textAlignment = View.TEXT_ALIGNMENT_CENTER
        holder.txtTime1.text = item.time1
        holder.txtTime2.text = item.time2
        holder.txtTime1.includeFontPadding = true
        holder.txtTime2.includeFontPadding = true
        holder.txtTime1.textSize = if (dashboardStyle) {
            if (phoneUi) 9.5f else 10.5f
        } else {
            if (phoneUi) 9.5f else 11f
        }
        holder.txtTime2.textSize = if (dashboardStyle) {
            if (phoneUi) 9.5f else 10.5f
        } else {
            if (phoneUi) 9.5f else 11f
        }
        // Date label plus status detail, joined by a line break when the detail is not blank (see
        // formatarInfoCentralJogo).
        holder.txtHora.text = formatarInfoCentralJogo(item)
        holder.txtHora.textSize = if (dashboardStyle) {
            if (phoneUi) 8.5f else 9.5f
        } else {
            if (phoneUi) 8.5f else 10f
        }
        holder.txtOndeAssistir.textSize = if (dashboardStyle) {
            if (phoneUi) 8f else 9f
        } else {
            if (phoneUi) 8.5f else 10f
        }
        // Outside the dashboard style the label keeps the size from the layout.
        if (dashboardStyle) {
            holder.txtOndeAssistirLabel.textSize = if (phoneUi) 8f else 8.5f
        }
        // Only matches classified as live get the highlight colour. Every other status is white.
        holder.txtHora.setTextColor(
            if (classificarStatus(item) == STATUS_AO_VIVO) {
                0xFF7CFFB2.toInt()
            } else {
                android.graphics.Color.WHITE
            }
        )

        // Channel names are trimmed, blanks are dropped and exact duplicates are removed before
        // joining, e.g. ["A ", "", "A", "B"] becomes "A • B". When nothing is left, the "not
        // provided" text is shown. Otherwise inner whitespace runs are collapsed by
        // canaisTextoSeguro.
        val canaisTexto = item.canais
            .map { it.nome.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
            .let { canais: String -> if (canais.isBlank()) uiText("Não informado", "Not provided", "No informado") else canaisTextoSeguro(canais) }

        // One span colours the whole channels text.
        holder.txtOndeAssistir.text = SpannableString(canaisTexto).apply {
            setSpan(
                ForegroundColorSpan(0xFFD8D8D8.toInt()),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Both team logos use 12dp rounded corners, and the default channel icon serves as
        // placeholder, error image and blank-URL image.
        carregarImagemComFallback(holder.imgTime1, item.imgTime1Url, R.drawable.ic_channel_default, (12 * density).toInt())
        carregarImagemComFallback(holder.imgTime2, item.imgTime2Url, R.drawable.ic_channel_default, (12 * density).toInt())

        // Cards can take D-pad focus but not touch-mode focus, so a touch tap fires the click
        // straight away instead of first moving focus.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = false
        holder.itemView.isClickable = true
        // The border is redrawn from the view's current focus because a recycled view may still
        // carry the previous row's border.
        aplicarFocoVermelhoCard(holder.itemView, holder.itemView.hasFocus())

        // Any running animation is cancelled and the scale reset to 1, so focus changes only the
        // border and never leaves a card enlarged.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            try {
                v.animate().cancel()
                v.scaleX = 1f
                v.scaleY = 1f
                aplicarFocoVermelhoCard(v, hasFocus)
            } catch (_: Exception) {
            }
        }

        // The item is captured at bind time. The periodic rebind replaces these listeners, so
        // after a re-sort each card again points at the item now at its position.
        holder.itemView.setOnClickListener {
            handleGameClick(item)
        }

        // Only ACTION_DOWN of D-pad center or Enter is consumed. Every other key and every
        // ACTION_UP returns false so normal focus navigation keeps working.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                handleGameClick(item)
                true
            } else {
                false
            }
        }
    }

    /**
     * Decides what a card activation does, based on the status and the minutes to or since
     * kick-off.
     */
    private fun handleGameClick(item: SportGameItem) {
        // An external callback skips every status check, so even finished or unavailable matches
        // are passed to it.
        if (onOpenGame != null) {
            openGame(item)
            return
        }

        val status = classificarStatus(item)
        val agora = System.currentTimeMillis()
        val inicioMs = parseInicioJogo(item)

        when (status) {
            STATUS_AO_VIVO -> openGame(item)

            STATUS_AGENDADO -> {
                // Minutes until kick-off, truncated toward zero. With no parsed start the value is
                // Int.MAX_VALUE, so the waiting dialog is shown. Example: kick-off 18:00 at 16:30
                // gives 90 and shows the dialog; at 17:10 it gives 50 and opens the match.
                val minutosRestantes = if (inicioMs != null) {
                    ((inicioMs - agora) / 60_000L).toInt()
                } else {
                    Int.MAX_VALUE
                }

                if (minutosRestantes > 60) {
                    val mensagem = buildMensagemAguardando(item, minutosRestantes)
                    mostrarDialogEvento(
                        uiText("⏰ Evento ainda não começou", "⏰ Event has not started yet", "⏰ El evento aún no ha comenzado"),
                        mensagem,
                        item
                    )
                } else {
                    openGame(item)
                }
            }

            // Unavailable matches only show a short toast; nothing is opened.
            STATUS_INDISPONIVEL -> Toast.makeText(
                activity,
                uiText("Evento indisponível", "Event unavailable", "Evento no disponible"),
                Toast.LENGTH_SHORT
            ).show()

            STATUS_ENCERRADO -> {
                // The approximate end is kick-off plus 108 minutes, the same limit
                // classificarStatus uses to switch from live to finished.
                val fimAprox = if (inicioMs != null) inicioMs + (108 * 60_000L) else 0L
                val minutosEncerrado = if (fimAprox > 0L) {
                    ((agora - fimAprox) / 60_000L).toInt()
                } else {
                    // With no parsed start, the match is treated as ended 120 minutes ago, which
                    // picks the second message.
                    120
                }

                // Up to 59 minutes after the approximate end, the first wording is used, and after
                // that the second. Neither call passes an item, so mostrarDialogEvento shows only
                // the title as a long toast.
                if (minutosEncerrado < 60) {
                    mostrarDialogEvento(
                        uiText("🏁 Evento encerrado", "🏁 Event finished", "🏁 Evento finalizado"),
                        uiText("Este evento foi encerrado. O conteúdo pode não estar mais disponível.", "This event has finished. The content may no longer be available.", "Este evento ha finalizado. Es posible que el contenido ya no esté disponible.")
                    )
                } else {
                    mostrarDialogEvento(
                        uiText("🏁 Evento encerrado", "🏁 Event finished", "🏁 Evento finalizado"),
                        uiText("Este evento foi encerrado.\nPossíveis transmissões ao vivo foram encerradas.", "This event has finished.\nAny live broadcasts may have ended.", "Este evento ha finalizado.\nLas posibles transmisiones en vivo pueden haber terminado.")
                    )
                }
            }

            else -> openGame(item)
        }
    }

    /**
     * A callback takes precedence. Otherwise the player opens only when the host activity is a
     * VxLauncherBridgeActivity, and any other activity gets the failure toast.
     */
    private fun openGame(item: SportGameItem) {
        onOpenGame?.let {
            it.invoke(item)
            return
        }

        (activity as? VxLauncherBridgeActivity)?.also { bridge ->
            bridge.abrirPlayerDoJogo(item)
        }
            ?: Toast.makeText(
                activity,
                uiText("Não foi possível abrir o jogo", "Unable to open the match", "No se pudo abrir el partido"),
                Toast.LENGTH_SHORT
            ).show()
    }

    /**
     * Builds the body of the "not started yet" dialog: the teams, the kick-off hour and the time
     * left.
     */
    private fun buildMensagemAguardando(
        item: SportGameItem,
        minutosRestantes: Int
    ): String {
        val inicioMs = parseInicioJogo(item)

        // The hour comes from the parsed kick-off formatted in São Paulo time, or from the raw
        // horario when parsing failed.
        val horaTexto = if (inicioMs != null) {
            java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR")).apply {
                timeZone = tzSP
            }.format(java.util.Date(inicioMs))
        } else {
            item.horario
        }

        // From 120 minutes up, the time is written in hours and minutes, e.g. 150 gives "2h 30min"
        // and 180 gives "2h". Below that it is plain minutes, e.g. 95 gives "95min".
        val tempoTexto = if (inicioMs == null) {
            ""
        } else if (minutosRestantes >= 120) {
            val h = minutosRestantes / 60
            val m = minutosRestantes % 60
            if (m > 0) "${h}h ${m}min" else "${h}h"
        } else {
            "${minutosRestantes}min"
        }

        // The " às HH:mm" part is dropped when there is no hour text.
        val horaFormatada = if (horaTexto.isNotBlank()) " às $horaTexto" else ""

        return "${item.time1} × ${item.time2}\n\n" +
                "Este evento começa$horaFormatada.\n\n" +
                (if (tempoTexto.isNotBlank()) "Falta: $tempoTexto\n\n" else "") +
                "Volte quando o evento estiver próximo de começar."
    }

    /**
     * Builds a custom dialog in code for one match, with the teams, competition, title, message
     * and a row of buttons. Without an item, and whenever an exception is thrown while building,
     * only the title is shown as a long toast.
     */
    private fun mostrarDialogEvento(
        titulo: String,
        mensagem: String,
        item: SportGameItem? = null
    ) {
        try {
            if (item == null) {
                Toast.makeText(activity, titulo, Toast.LENGTH_LONG).show()
                return
            }

            val ctx = activity
            val accentColor = AppAccentManager.getAccentColor(ctx)
            val dp = activity.resources.displayMetrics.density

            // Vertical container whose children are added in display order: teams row,
            // competition, title, message, divider, buttons.
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((24 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt(), (16 * dp).toInt())
            }

            val teamsRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }

            val dividerX = TextView(ctx).apply {
                text = "×"
                setTextColor(0xFFAAAAAA.toInt())
                textSize = 22f
                gravity = Gravity.CENTER
                setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
                setTypeface(null, Typeface.BOLD)
            }

            // Each team is a logo-over-name column (see makeTeamView), separated by a bold "×".
            teamsRow.addView(makeTeamView(activity, dp, item.time1, item.imgTime1Url))
            teamsRow.addView(dividerX)
            teamsRow.addView(makeTeamView(activity, dp, item.time2, item.imgTime2Url))

            val tvCompeticao = TextView(ctx).apply {
                text = item.competicao
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 12f
                gravity = Gravity.CENTER
                setPadding(0, (8 * dp).toInt(), 0, 0)
            }

            val tvTitulo = TextView(ctx).apply {
                text = titulo
                setTextColor(accentColor)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, (12 * dp).toInt(), 0, (4 * dp).toInt())
            }

            val tvMensagem = TextView(ctx).apply {
                text = mensagem
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, (12 * dp).toInt())
            }

            // A 1dp full-width line with 12dp below it separates the text from the buttons.
            val divider = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (1 * dp).toInt()
                ).apply { bottomMargin = (12 * dp).toInt() }
                setBackgroundColor(0x33FFFFFF)
            }

            root.addView(teamsRow)
            root.addView(tvCompeticao)
            root.addView(tvTitulo)
            root.addView(tvMensagem)
            root.addView(divider)

            val btnRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }

            // Kick-off and scheduled state are read once here. The schedule button's label and
            // action don't change while the dialog stays open.
            val inicioMs = parseInicioJogo(item)
            val jaAgendado = com.vellenix.plus.GameScheduleManager.isScheduled(ctx, item)

            // Each button gets a generated id so the focus-neighbour ids below can refer to it.
            // The button takes an equal share of the row width. Its rounded background uses the
            // accent colour with alpha 0x88 as the stroke. stateListAnimator is cleared so
            // pressing doesn't animate elevation.
            fun makeBtn(txt: String, bgColor: Int, onClick: () -> Unit) = Button(ctx).apply {
                id = View.generateViewId()
                text = txt
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 12f
                isFocusable = true
                isFocusableInTouchMode = true
                isAllCaps = false
                stateListAnimator = null
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 20f * dp
                    setColor(bgColor)
                    setStroke(
                        (1f * dp).toInt().coerceAtLeast(1),
                        Color.argb(
                            0x88,
                            Color.red(accentColor),
                            Color.green(accentColor),
                            Color.blue(accentColor)
                        )
                    )
                }
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginEnd = (8 * dp).toInt() }

                // Focus repaints the whole background: the accent fill and a 2dp accent stroke
                // when focused, and the original fill with the faint 1dp stroke when not.
                setOnFocusChangeListener { v, focused ->
                    val fillColor = if (focused) accentColor else bgColor
                    val strokeWidth = if (focused) 2f else 1f
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 20f * dp
                        setColor(fillColor)
                        setStroke(
                            (strokeWidth * dp).toInt().coerceAtLeast(1),
                            if (focused) accentColor else Color.argb(
                                0x88,
                                Color.red(accentColor),
                                Color.green(accentColor),
                                Color.blue(accentColor)
                            )
                        )
                    }
                }

                setOnClickListener { onClick() }
            }

            // The schedule button appears only when the kick-off is known and still in the future
            // and the match has at least one channel, because scheduling uses the first channel.
            val btnAgendar: Button? = if (inicioMs != null &&
                inicioMs > System.currentTimeMillis() &&
                item.canais.isNotEmpty()
            ) {
                makeBtn(
                    if (jaAgendado) {
                        uiText("✓ Agendado", "✓ Scheduled", "✓ Programado")
                    } else {
                        uiText("🔔 Agendar", "🔔 Schedule", "🔔 Programar")
                    },
                    if (jaAgendado) 0xFF336633.toInt() else accentColor
                ) {
                    // Toggles the schedule. Removal is keyed by competition, teams and date joined
                    // with "|"; the time is not part of the key.
                    if (jaAgendado) {
                        com.vellenix.plus.GameScheduleManager.remove(
                            ctx,
                            "${item.competicao}|${item.time1}|${item.time2}|${item.dataJogo}"
                        )
                        Toast.makeText(
                            ctx,
                            uiText("Agendamento removido", "Schedule removed", "Programación eliminada"),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // first() cannot throw here, because the button exists only when canais is
                        // not empty. inicioMs is non-null by the same condition.
                        val canal = item.canais.first()
                        com.vellenix.plus.GameScheduleManager.add(ctx, item, canal, inicioMs)
                        Toast.makeText(
                            ctx,
                            uiText("Jogo agendado! Você será notificado antes de começar.", "Match scheduled! You will be notified before it starts.", "¡Partido programado! Recibirás una notificación antes de que comience."),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else null

            // This click handler is replaced after the dialog is created, so the dialog can be
            // dismissed before navigating.
            val btnFutebol = makeBtn(
                uiText("⚽ Futebol", "⚽ Football", "⚽ Fútbol"),
                0xFF1F4D2B.toInt()
            ) {
                try {
                    activity.startActivity(Intent(activity, ClassificacaoActivity::class.java))
                } catch (_: Exception) {
                    Toast.makeText(
                        ctx,
                        uiText("Não foi possível abrir a tela do futebol", "Unable to open the football screen", "No se pudo abrir la pantalla de fútbol"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // The empty handler is replaced once the dialog exists, so OK can dismiss it.
            val btnOk = makeBtn("OK", 0xFF444444.toInt()) {}

            if (btnAgendar != null) btnRow.addView(btnAgendar)
            btnRow.addView(btnFutebol)
            btnRow.addView(btnOk)
            root.addView(btnRow)

            // Focus wraps around the row. With three buttons, left from the first goes to OK and
            // right from OK goes back to the first. With two buttons, left and right from either
            // one go to the other.
            val buttons = listOfNotNull(btnAgendar, btnFutebol, btnOk)
            buttons.forEachIndexed { index, button ->
                button.nextFocusLeftId = (buttons.getOrNull(index - 1) ?: buttons.last()).id
                button.nextFocusRightId = (buttons.getOrNull(index + 1) ?: buttons.first()).id

                // Arrow keys are handled here instead of relying on default focus search, so the
                // wrap-around always applies. Center and Enter trigger performClick on the focused
                // button.
                button.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            val target = buttons.getOrNull(index - 1) ?: buttons.last()
                            target.requestFocus()
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            val target = buttons.getOrNull(index + 1) ?: buttons.first()
                            target.requestFocus()
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            button.performClick()
                            true
                        }

                        else -> false
                    }
                }
            }

            // The dialog can be cancelled with back or an outside touch, which dismisses it
            // without any action.
            val dialog = AlertDialog.Builder(ctx)
                .setView(root)
                .setCancelable(true)
                .create()

            // Rounded, translucent dark window background with a faint 1dp outline, replacing the
            // default dialog frame.
            dialog.window?.setBackgroundDrawable(
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 18f * dp
                    setColor(0xCC1A1A2E.toInt())
                    setStroke((1f * dp).toInt(), 0x55FFFFFF)
                }
            )

            // These handlers are set only now because they need the dialog reference to dismiss
            // it.
            btnOk.setOnClickListener { dialog.dismiss() }
            btnFutebol.setOnClickListener {
                try {
                    dialog.dismiss()
                    activity.startActivity(Intent(activity, ClassificacaoActivity::class.java))
                } catch (_: Exception) {
                    Toast.makeText(
                        ctx,
                        uiText("Não foi possível abrir a tela do futebol", "Unable to open the football screen", "No se pudo abrir la pantalla de fútbol"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            dialog.show()

            try {
                // Width is 72% of the screen, capped at 420dp and at least 300dp. Example at
                // density 2: a 1920px screen gives 1382, capped to 840; a 720px screen gives 518,
                // raised to 600.
                val targetWidth = (activity.resources.displayMetrics.widthPixels * 0.72f)
                    .toInt()
                    .coerceAtMost((420 * dp).toInt())
                    .coerceAtLeast((300 * dp).toInt())

                dialog.window?.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            } catch (_: Exception) {
            }

            // Posted to the decor view so focus is requested after the dialog's views are
            // attached. The schedule button is preferred, and the football button is used when
            // there is none.
            dialog.window?.decorView?.post {
                try {
                    (btnAgendar ?: btnFutebol).requestFocus()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
            // Any failure while building or showing the dialog falls back to a toast with just the
            // title.
            Toast.makeText(activity, titulo, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * One team column for the dialog: a 56dp circular logo above the name, which wraps to at most
     * two lines.
     */
    private fun makeTeamView(
        activity: Activity,
        dp: Float,
        nome: String,
        logoUrl: String
    ): LinearLayout {
        val ctx = activity
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
        }

        val iv = SafeImageView(ctx).apply {
            val size = (56 * dp).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
        }

        // The logo URL is used as given, without normalizarUrlImagem. A blank URL sets the default
        // icon directly without Glide.
        if (logoUrl.isNotBlank()) {
            Glide.with(activity)
                .load(logoUrl)
                .apply(
                    RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.ic_channel_default)
                )
                .into(iv)
        } else {
            iv.setImageResource(R.drawable.ic_channel_default)
        }

        val tv = TextView(ctx).apply {
            text = nome
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            maxLines = 2
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (6 * dp).toInt() }
        }

        layout.addView(iv)
        layout.addView(tv)
        return layout
    }

    /**
     * Existing callbacks are removed before posting, so attaching again never runs two refresh
     * loops at once. The first run happens immediately, not after 30 seconds.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        try {
            mainHandler.removeCallbacks(refreshRunnable)
            mainHandler.post(refreshRunnable)
        } catch (_: Exception) {
        }
    }

    /**
     * Removing the pending callback ends the refresh loop. It stays stopped until the adapter is
     * attached again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        try {
            mainHandler.removeCallbacks(refreshRunnable)
        } catch (_: Exception) {
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Replaces every item, re-sorts, and rebinds the whole list. Exceptions are swallowed, so
     * callers get no error signal.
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
     * Sort key, from strongest to weakest: date group, status rank, kick-off instant, then
     * competition and team names compared in lowercase. Example: a live match today sorts before a
     * scheduled match today, and both sort before any match tomorrow.
     */
    private fun resortItems() {
        items.sortWith(
            compareBy<SportGameItem> { prioridadeData(it) }
                .thenBy { prioridadeOrdenacao(it) }
                .thenBy { horarioOrdenacao(it) }
                .thenBy { it.competicao.lowercase(Locale.getDefault()) }
                .thenBy { it.time1.lowercase(Locale.getDefault()) }
                .thenBy { it.time2.lowercase(Locale.getDefault()) }
        )
    }

    /**
     * Date group: 0 today, 1 tomorrow, 2 later, 3 past days, 4 when no kick-off can be parsed.
     * Because parseInicioJogo treats an unknown or blank date as today, group 4 only happens when
     * horario is missing or not in H:M form.
     */
    private fun prioridadeData(item: SportGameItem): Int {
        val inicioMs = parseInicioJogo(item) ?: return 4

        val hojeCal = Calendar.getInstance(tzSP)
        val itemCal = Calendar.getInstance(tzSP).apply { timeInMillis = inicioMs }

        val diff = diferencaDias(hojeCal, itemCal)
        return when {
            diff == 0 -> 0
            diff == 1 -> 1
            diff > 1 -> 2
            else -> 3
        }
    }

    /**
     * Date label for the card: Today, Tomorrow or Yesterday relative to São Paulo's current date,
     * or dd/MM for any other day.
     */
    private fun formatarRotuloData(item: SportGameItem): String {
        val inicioMs = parseInicioJogo(item)
        if (inicioMs != null) {
            val hoje = Calendar.getInstance(tzSP)
            val data = Calendar.getInstance(tzSP).apply { timeInMillis = inicioMs }
            return when (diferencaDias(hoje, data)) {
                0 -> uiText("Hoje", "Today", "Hoy")
                1 -> uiText("Amanhã", "Tomorrow", "Mañana")
                -1 -> uiText("Ontem", "Yesterday", "Ayer")
                else -> java.text.SimpleDateFormat("dd/MM", Locale("pt", "BR")).apply { timeZone = tzSP }.format(inicioMs)
            }
        }

        // Reached only when horario could not be parsed. The raw date text is used, with
        // Portuguese relative words replaced by the translated label, and a blank date shows
        // "Coming soon".
        var label = item.dataJogo.trim()
        if (label.isBlank()) return uiText("Em breve", "Coming soon", "Próximamente")

        val low = label.lowercase(Locale.getDefault())
        if (low.contains("hoje")) label = uiText("Hoje", "Today", "Hoy")
        else if (low.contains("amanh")) label = uiText("Amanhã", "Tomorrow", "Mañana")
        else if (low.contains("ontem")) label = uiText("Ontem", "Yesterday", "Ayer")

        return label
    }

    /**
     * Both calendars are cut to midnight in their own zone, and the millisecond gap is divided by
     * one day with integer division. Example: 23:50 today against 00:10 tomorrow gives 1, not 0.
     */
    private fun diferencaDias(base: Calendar, alvo: Calendar): Int {
        val a = (base.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val b = (alvo.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val diffMs = b.timeInMillis - a.timeInMillis
        return (diffMs / (24 * 60 * 60_000L)).toInt()
    }

    /**
     * The rank equals the status code, and any unexpected code sorts last with 4.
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
     * Within a status, earlier kick-off sorts first, and a match with no parsed kick-off goes to
     * the end with Long.MAX_VALUE.
     */
    private fun horarioOrdenacao(item: SportGameItem): Long {
        val inicioMs = parseInicioJogo(item)
        return when (classificarStatus(item)) {
            STATUS_AO_VIVO -> inicioMs ?: Long.MAX_VALUE
            STATUS_AGENDADO -> inicioMs ?: Long.MAX_VALUE
            STATUS_INDISPONIVEL -> inicioMs ?: Long.MAX_VALUE
            STATUS_ENCERRADO -> inicioMs ?: Long.MAX_VALUE
            else -> Long.MAX_VALUE
        }
    }

    /**
     * A blank competition is shown as the translated word for football.
     */
    private fun formatarCompeticao(item: SportGameItem): String {
        val texto = item.competicao.trim()
        return if (texto.isBlank()) uiText("Futebol", "Football", "Fútbol") else texto
    }

    private fun formatarInfoCentralJogo(item: SportGameItem): String {
        val dataLabel = formatarRotuloData(item)
        val infoHorario = formatarDetalheHorario(item)
        return if (infoHorario.isBlank()) dataLabel else "$dataLabel\n$infoHorario"
    }

    /**
     * Live detail line: the status clock followed by "a x b" when both scores are present, or the
     * LIVE word when either is missing. The clock part is dropped when blank or equal to "AO VIVO"
     * in any case. Example: "Live now • 30'" with 1 and 0 gives "Live now • 30'\n1 x 0".
     */
    private fun buildStatusTempoComPlacar(item: SportGameItem): String {
        val base = buildStatusTempo(item).trim()
        val placar = if (item.placarTime1.isNotBlank() && item.placarTime2.isNotBlank()) {
            "${item.placarTime1} x ${item.placarTime2}"
        } else {
            uiText("AO VIVO", "LIVE", "EN VIVO")
        }

        return if (base.isBlank() || base.equals("AO VIVO", ignoreCase = true)) {
            placar
        } else {
            "$base\n$placar"
        }
    }

    /**
     * Second line of the central text, chosen by status. fillParent cards show only the LIVE word
     * when live and only the time when finished. Any exception falls back to the raw time or
     * "00:00".
     */
    private fun formatarDetalheHorario(item: SportGameItem): String {
        return try {
            val inicioMs = parseInicioJogo(item)
            when (classificarStatus(item)) {
                STATUS_AO_VIVO -> {
                    if (fillParent) uiText("AO VIVO", "LIVE", "EN VIVO") else buildStatusTempoComPlacar(item)
                }

                // Scheduled matches show HH:mm from the parsed kick-off in São Paulo time, then
                // the raw horario, then "00:00".
                STATUS_AGENDADO -> {
                    inicioMs?.let {
                        java.text.SimpleDateFormat("HH:mm", Locale("pt", "BR"))
                            .apply { timeZone = tzSP }
                            .format(it)
                    } ?: item.horario.trim().ifBlank { "00:00" }
                }

                STATUS_ENCERRADO -> {
                    val placarFinal = if (item.placarTime1.isNotBlank() && item.placarTime2.isNotBlank()) {
                        "${item.placarTime1} x ${item.placarTime2}"
                    } else {
                        uiText("Encerrado", "Finished", "Finalizado")
                    }
                    val horarioBase = item.horario.trim().ifBlank { uiText("Encerrado", "Finished", "Finalizado") }
                    if (fillParent) horarioBase else "$horarioBase\n$placarFinal"
                }

                STATUS_INDISPONIVEL -> uiText("Indisponível", "Unavailable", "No disponible")
                else -> item.horario.trim().ifBlank { "00:00" }
            }
        } catch (_: Exception) {
            item.horario.trim().ifBlank { "00:00" }
        }
    }

    /**
     * Draws the card border on a transparent fill with 20dp corners: a 3dp accent stroke when
     * focused, a faint 1dp stroke otherwise. Density is clamped to at least 1, so the stroke is
     * never under 1px, e.g. density 2 focused gives 6px.
     */
    private fun aplicarFocoVermelhoCard(view: View, hasFocus: Boolean) {
        val densidade = activity.resources.displayMetrics.density.coerceAtLeast(1f)
        val raio = 20f * densidade
        val espessura = ((if (hasFocus) 3f else 1f) * densidade).toInt().coerceAtLeast(1)
        val corBorda = if (hasFocus) AppAccentManager.getAccentColor(activity) else 0x33FFFFFF.toInt()

        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = raio
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(espessura, corBorda)
        }
        view.invalidate()
    }

    /**
     * Checks run in a fixed order and the first match wins: the route field containing "ao_vivo",
     * then the live keywords, then the unavailable keywords, then the finished keywords, then the
     * clock. So a status text holding both a live and a finished word counts as live. Text
     * comparisons use the default locale's case mapping.
     */
    private fun classificarStatus(item: SportGameItem): Int {
        val statusOriginal = item.status.trim().uppercase(Locale.getDefault())
        val rotaOrigem = item.rotaOrigem.trim().lowercase(Locale.getDefault())

        if (rotaOrigem.contains("ao_vivo")) return STATUS_AO_VIVO

        // These are substring tests, so any status containing an apostrophe, such as a minute
        // mark, or containing "1T" or "2T" anywhere counts as live.
        if (statusOriginal.contains("AO VIVO") ||
            statusOriginal.contains("LIVE") ||
            statusOriginal.contains("1T") ||
            statusOriginal.contains("2T") ||
            statusOriginal.contains("INTERVALO") ||
            statusOriginal.contains("'")
        ) {
            return STATUS_AO_VIVO
        }

        if (statusOriginal.contains("ADIADO") ||
            statusOriginal.contains("CANCEL") ||
            statusOriginal.contains("SUSPENS") ||
            statusOriginal.contains("INTERROMP") ||
            statusOriginal.contains("ABANDON")
        ) {
            return STATUS_INDISPONIVEL
        }

        // "FT" counts only as an exact match, while the other finished words match as substrings.
        if (statusOriginal == "FT" ||
            statusOriginal.contains("FIM") ||
            statusOriginal.contains("ENCERR") ||
            statusOriginal.contains("FINALIZADO") ||
            statusOriginal.contains("TERMINADO")
        ) {
            return STATUS_ENCERRADO
        }

        // Without a parseable kick-off, a match with no recognised status is always treated as
        // scheduled.
        val inicioMs = parseInicioJogo(item) ?: return STATUS_AGENDADO
        val agora = System.currentTimeMillis()
        val minutosDesdeInicio = ((agora - inicioMs) / 60_000L).toInt()

        // Clock rule: before kick-off the match is scheduled, from 0 to 107 minutes after it is
        // live, and from 108 on it is finished. Example: kick-off 16:00 is live at 17:30 (90) and
        // finished at 17:48 (108).
        return when {
            agora < inicioMs -> STATUS_AGENDADO
            minutosDesdeInicio < 0 -> STATUS_AGENDADO
            minutosDesdeInicio < 108 -> STATUS_AO_VIVO
            else -> STATUS_ENCERRADO
        }
    }

    /**
     * Sets the drawable synchronously first so the card is never empty, then lets Glide replace it
     * with a center-cropped copy with 18dp corners, decoded at 520x308px and cached as the
     * transformed resource. If Glide throws, the plain drawable is set again.
     */
    private fun carregarFundoCard(imageView: ImageView) {
        try {
            imageView.setImageResource(R.drawable.fut)
        } catch (_: Exception) {
        }

        val density = activity.resources.displayMetrics.density
        val radius = (18f * density).toInt().coerceAtLeast(1)
        val requestOptions = RequestOptions.bitmapTransform(
            MultiTransformation(
                CenterCrop(),
                RoundedCorners(radius)
            )
        )

        try {
            Glide.with(activity)
                .load(R.drawable.fut)
                .apply(requestOptions)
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

    /**
     * Loads a normalised URL with center-crop and the given corner radius, using the fallback
     * drawable as placeholder and error image and caching both source and result on disk. A URL
     * that normalises to blank loads the fallback through the same transform. Each failure level
     * falls back to setting the resource directly.
     */
    private fun carregarImagemComFallback(
        imageView: ImageView,
        url: String,
        fallbackRes: Int,
        cornerRadius: Int
    ) {
        val safeUrl = normalizarUrlImagem(url)
        val requestOptions = RequestOptions.bitmapTransform(
            MultiTransformation(
                CenterCrop(),
                RoundedCorners(cornerRadius)
            )
        )

        if (safeUrl.isBlank()) {
            try {
                Glide.with(activity)
                    .load(fallbackRes)
                    .apply(requestOptions)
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

        try {
            Glide.with(activity)
                .load(safeUrl)
                .apply(requestOptions)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(imageView)
        } catch (_: Exception) {
            try {
                Glide.with(activity)
                    .load(fallbackRes)
                    .apply(requestOptions)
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

    /**
     * Trims the URL and encodes spaces as %20. http and https URLs are kept, "//" URLs get https:,
     * and "/" paths are appended to VxEndpointRuntime.BASE with its trailing slashes removed.
     * Strings without a scheme become "", and any other scheme is kept. Example: "/img/a b.png"
     * becomes BASE + "/img/a%20b.png", while "img/a.png" becomes "" and shows the fallback.
     */
    private fun normalizarUrlImagem(url: String?): String {
        return try {
            val value = url?.trim().orEmpty()
            if (value.isBlank()) return ""

            val safe = value.replace(" ", "%20")

            when {
                safe.startsWith("https://", ignoreCase = true) -> safe
                safe.startsWith("http://", ignoreCase = true) -> safe
                safe.startsWith("//") -> "https:$safe"
                safe.startsWith("/") -> {
                    "${VxEndpointRuntime.BASE.trim().trimEnd('/')}$safe"
                }

                !safe.contains("://") -> ""

                else -> safe
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Collapses each run of whitespace, line breaks included, into one space and trims the ends,
     * e.g. "A  \n B" becomes "A B".
     */
    private fun canaisTextoSeguro(texto: String): String {
        return try {
            texto
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            texto
        }
    }

    /**
     * Status clock text used by the live detail line, plus the countdown, unavailable and
     * final-score variants.
     */
    private fun buildStatusTempo(item: SportGameItem): String {
        return when (classificarStatus(item)) {
            STATUS_AGENDADO -> {
                val inicioMs = parseInicioJogo(item) ?: return item.horario.ifBlank {
                    uiText("Em breve", "Coming soon", "Próximamente")
                }
                val restanteMs = inicioMs - System.currentTimeMillis()
                if (restanteMs <= 0L) {
                    uiText("Passando agora", "Live now", "En vivo ahora")
                } else {
                    formatarTempoFaltando(restanteMs)
                }
            }

            STATUS_AO_VIVO -> {
                val inicioMs = parseInicioJogo(item) ?: return uiText("Passando agora", "Live now", "En vivo ahora")
                // Elapsed minutes are clamped to 0, since a match can be live by keyword before
                // its parsed kick-off.
                var minutos = (((System.currentTimeMillis() - inicioMs) / 60_000L).toInt()).coerceAtLeast(0)

                // Elapsed minutes map to a match clock: 0 to 45 is the first half, 46 to 60 is
                // half-time (1 to 15 min), and 61 to 107 is the second half at elapsed minus 15.
                // Examples: 30 gives "30'", 50 gives "Half-time • 5 min", 100 gives "85'", 107
                // gives "90+2'". From 108 on, which a keyword-live match can reach, the text is
                // "Finished".
                when {
                    minutos < 46 -> {
                        "${uiText("Passando agora", "Live now", "En vivo ahora")} • ${formatarMinutoPrimeiroTempo(minutos)}"
                    }

                    minutos < 61 -> {
                        val intervalo = (minutos - 45).coerceIn(1, 15)
                        "${uiText("Intervalo", "Half-time", "Descanso")} • $intervalo min"
                    }

                    minutos < 108 -> {
                        val minutoSegundoTempo = minutos - 15
                        "${uiText("Passando agora", "Live now", "En vivo ahora")} • ${formatarMinutoSegundoTempo(minutoSegundoTempo)}"
                    }

                    else -> uiText("Encerrado", "Finished", "Finalizado")
                }
            }

            STATUS_INDISPONIVEL -> {
                uiText("Indisponível", "Unavailable", "No disponible")
            }

            STATUS_ENCERRADO -> {
                val placarFinal = if (item.placarTime1.isNotBlank() && item.placarTime2.isNotBlank()) {
                    "${item.placarTime1} x ${item.placarTime2}"
                } else {
                    uiText("Encerrado", "Finished", "Finalizado")
                }

                val horarioBase = item.horario.trim().ifBlank { uiText("Encerrado", "Finished", "Finalizado") }
                "$horarioBase\n$placarFinal"
            }

            else -> item.horario.ifBlank {
                uiText("Em breve", "Coming soon", "Próximamente")
            }
        }
    }

    /**
     * The countdown is at least one minute, so 30 seconds left still reads as 1min. Examples: 150
     * minutes gives "2h 30min", 120 gives "2h", 45 gives "45min".
     */
    private fun formatarTempoFaltando(diffMs: Long): String {
        val totalMin = max(1, (diffMs / 60_000L).toInt())
        val horas = totalMin / 60
        val minutos = totalMin % 60

        return when {
            horas > 0 && minutos > 0 -> uiText("Falta ${horas}h ${minutos}min", "Starts in ${horas}h ${minutos}min", "Faltan ${horas}h ${minutos}min")
            horas > 0 -> uiText("Falta ${horas}h", "Starts in ${horas}h", "Faltan ${horas}h")
            else -> uiText("Faltam ${minutos}min", "Starts in ${minutos}min", "Faltan ${minutos}min")
        }
    }

    /**
     * The minute is clamped to at least 1, so kick-off shows "1'". Values above 45 are written as
     * stoppage time, e.g. 47 gives "45+2'".
     */
    private fun formatarMinutoPrimeiroTempo(minutoDecorrido: Int): String {
        val safe = minutoDecorrido.coerceAtLeast(1)
        return if (safe <= 45) {
            "${safe}'"
        } else {
            "45+${(safe - 45).coerceAtLeast(1)}'"
        }
    }

    /**
     * The minute is clamped to at least 46. Values above 90 are written as stoppage time, e.g. 93
     * gives "90+3'".
     */
    private fun formatarMinutoSegundoTempo(minutoJogo: Int): String {
        val safe = minutoJogo.coerceAtLeast(46)
        return if (safe <= 90) {
            "${safe}'"
        } else {
            "90+${(safe - 90).coerceAtLeast(1)}'"
        }
    }

    /**
     * Builds the kick-off instant in São Paulo time, or returns null when horario is blank or not
     * exactly two integer parts around one colon, e.g. "16:00:00" gives null. The date is resolved
     * in this order: relative words, then date-and-time formats, then date-only formats. Any
     * unrecognised date falls back to today at that hour.
     */
    private fun parseInicioJogo(item: SportGameItem): Long? {
        return try {
            val horario = item.horario.trim()
            val data = item.dataJogo.trim()
            if (horario.isBlank()) return null

            val partes = horario.split(":")
            if (partes.size != 2) return null

            val hora = partes[0].toIntOrNull() ?: return null
            val minuto = partes[1].toIntOrNull() ?: return null
            // Starts from the current São Paulo date with the parsed hour and minute and zero
            // seconds. The relative-word branches shift this by one day.
            val agora = Calendar.getInstance(tzSP).apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.HOUR_OF_DAY, hora)
                set(Calendar.MINUTE, minuto)
            }

            val dataLower = data.lowercase(Locale.getDefault())
            when {
                dataLower.contains("amanh") -> return agora.apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
                dataLower.contains("ontem") -> return agora.apply { add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis
                // A blank date is treated as today, the same as the word for today.
                dataLower.contains("hoje") || dataLower.isBlank() -> return agora.timeInMillis
            }

            val formatos = listOf(
                "yyyy-MM-dd HH:mm",
                "dd/MM/yyyy HH:mm",
                "dd-MM-yyyy HH:mm"
            )

            // Each pattern is parsed strictly against date and time joined by a space. The first
            // one that parses wins, and failures move on to the next pattern.
            for (pattern in formatos) {
                try {
                    val fmt = java.text.SimpleDateFormat(pattern, Locale("pt", "BR"))
                    fmt.timeZone = tzSP
                    fmt.isLenient = false
                    fmt.parse("$data $horario")?.let { return it.time }
                } catch (_: Exception) {
                }
            }

            val formatosDataSolo = listOf("yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy")
            // Covers dates given without a time: the parsed day is kept and set to the hour and
            // minute taken from horario.
            for (pattern in formatosDataSolo) {
                try {
                    val fmt = java.text.SimpleDateFormat(pattern, Locale("pt", "BR"))
                    fmt.timeZone = tzSP
                    fmt.isLenient = false
                    val base = fmt.parse(data) ?: continue
                    return Calendar.getInstance(tzSP).apply {
                        timeInMillis = base.time
                        set(Calendar.HOUR_OF_DAY, hora)
                        set(Calendar.MINUTE, minuto)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                } catch (_: Exception) {
                }
            }

            agora.timeInMillis
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cancels pending Glide loads on the competition and team image views, so a late result cannot
     * land in the reused row. The background view is reloaded on every bind instead.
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

    /**
     * Looks up the card's views once per holder. It is an inner class so init can call the
     * adapter's carregarFundoCard and show the background as soon as the view is created, before
     * the first bind.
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
        val txtOndeAssistirLabel: TextView = v.findViewById(R.id.txtOndeAssistirLabel)

        init {
            carregarFundoCard(imgCardBg)
        }
    }
}
