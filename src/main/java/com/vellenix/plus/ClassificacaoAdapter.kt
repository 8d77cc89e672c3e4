/*
 * Renders a flat list of RowItem values as RecyclerView rows: headers, messages, standings, games,
 * leagues and sport details. Each RowItem subtype maps to a view type constant, which chooses the
 * layout and holder class. onCreateViewHolder styles each row and sets its focus look once per
 * holder. onBindViewHolder then fills in the text, loads images through Glide and attaches click,
 * key and touch listeners on every bind. Game rows build their time label by parsing data and hora
 * in São Paulo time. D-pad left on a game in the first of two columns calls onNavigateLeft.
 */
package com.vellenix.plus

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * All three callbacks are optional. When one is null, the matching click or key event is still
 * consumed but does nothing.
 */
class ClassificacaoAdapter(
    private val items: List<RowItem>,
    private val onGameClick: ((ClassificacaoActivity.GameItem) -> Unit)? = null,
    private val onLeagueClick: ((String, String) -> Unit)? = null,
    private val onNavigateLeft: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType and onBindViewHolder both switch exhaustively on this sealed class. A new
     * subtype needs a branch in each, plus a view type constant and a layout choice in
     * onCreateViewHolder.
     */
    sealed class RowItem {
        data class Header(val title: String) : RowItem()
        data class Standing(val item: ClassificacaoActivity.StandingItem) : RowItem()
        data class Game(val item: ClassificacaoActivity.GameItem) : RowItem()
        data class Message(val text: String) : RowItem()
        data class League(val nome: String, val slug: String, val total: Int) : RowItem()
        data class SportDetail(val title: String, val subtitle: String = "") : RowItem()
    }

    /**
     * The values only need to be distinct. League and SportDetail share one layout and the
     * LeagueVH holder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_STANDING = 1
        private const val TYPE_GAME = 2
        private const val TYPE_MESSAGE = 3
        private const val TYPE_LEAGUE = 4
        private const val TYPE_SPORT_DETAIL = 5
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is RowItem.Header -> TYPE_HEADER
            is RowItem.Standing -> TYPE_STANDING
            is RowItem.Game -> TYPE_GAME
            is RowItem.League -> TYPE_LEAGUE
            is RowItem.SportDetail -> TYPE_SPORT_DETAIL
            is RowItem.Message -> TYPE_MESSAGE
        }
    }

    /**
     * Any view type not listed, including TYPE_MESSAGE, falls to the message layout and MessageVH.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val layout = when(viewType) {
            TYPE_HEADER -> R.layout.item_classificacao_header
            TYPE_STANDING -> R.layout.item_classificacao
            TYPE_GAME -> R.layout.item_classificacao_jogo
            TYPE_LEAGUE, TYPE_SPORT_DETAIL -> R.layout.item_classificacao_liga
            else -> R.layout.item_classificacao_message
        }

        // Inflating against parent without attaching gives the view RecyclerView layout params,
        // which aplicarLayoutPremium casts to MarginLayoutParams.
        val view = inflater.inflate(layout, parent, false)
        aplicarLayoutPremium(view, viewType)
        // This runs once per holder, so the background and focus listener stay attached across
        // rebinds. Binds must not replace them.
        configurarFoco(view, viewType)

        return when(viewType) {
            TYPE_HEADER -> HeaderVH(view)
            TYPE_STANDING -> StandingVH(view)
            TYPE_GAME -> GameVH(view)
            TYPE_LEAGUE , TYPE_SPORT_DETAIL -> LeagueVH(view)
            else -> MessageVH(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because the holder's view type was derived from this same row in
        // getItemViewType.
        when(val row = items[position]) {
            is RowItem.Header -> bindHeader(holder as HeaderVH, row)
            is RowItem.Message -> bindMessage(holder as MessageVH, row)
            is RowItem.Standing -> bindStanding(holder as StandingVH, row.item)
            is RowItem.Game -> bindGame(holder as GameVH, row.item, position)
            is RowItem.League -> bindLeague(holder as LeagueVH, row)
            is RowItem.SportDetail -> bindSportDetail(holder as LeagueVH, row)
        }
    }

    private fun bindHeader(holder: HeaderVH, row: RowItem.Header) {
        holder.txtTitle.text = row.title
        holder.txtTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20f)
        holder.txtTitle.setTextColor(Color.WHITE)
    }

    private fun bindMessage(holder: MessageVH, row: RowItem.Message) {
        holder.txtMessage.text = row.text
        holder.txtMessage.setTextColor(Color.parseColor("#D7D7D7"))
    }

    private fun bindLeague(holder: LeagueVH, row: RowItem.League) {
        holder.txtName.text = row.nome
        // A total of zero or less shows the prompt instead of a count; for example, 12 shows "12
        // jogos".
        holder.txtCount.text = if (row.total > 0) "${row.total} jogos" else "Abrir campeonato"

        holder.itemView.setOnClickListener {
            onLeagueClick?.invoke(row.nome, row.slug)
        }

        // Consuming ACTION_DOWN stops the view's own click detection, so ACTION_UP calls
        // performClick by hand to reach the click listener set above. DOWN moves focus so the
        // highlight follows the touch.
        holder.itemView.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    true
                }

                MotionEvent.ACTION_DOWN -> {
                    view.requestFocus()
                    true
                }

                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    /**
     * This shares LeagueVH with bindLeague, so it must override both listeners a recycled League
     * holder may still carry.
     */
    private fun bindSportDetail(holder: LeagueVH, row: RowItem.SportDetail) {
        holder.txtName.text = row.title
        holder.txtCount.text = row.subtitle.ifBlank { "Detalhe do evento" }

        // Clears a league click listener left from a previous bind of this holder.
        holder.itemView.setOnClickListener(null)

        holder.itemView.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.requestFocus()
                    true
                }

                // UP is consumed without performClick, so tapping a detail row focuses it but
                // triggers nothing.
                MotionEvent.ACTION_UP -> true
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    private fun bindStanding(holder: StandingVH, item: ClassificacaoActivity.StandingItem) {
        holder.txtPosicao.text = item.posicao
        holder.txtTime.text = item.time
        holder.txtPontos.text = item.pontos
        holder.txtJogos.text = item.jogos
        holder.txtVitorias.text = item.vitorias
        holder.txtEmpates.text = item.empates
        holder.txtDerrotas.text = item.derrotas
        holder.txtSaldo.text = item.saldo

        // Calling into on the same ImageView replaces any earlier request for a recycled holder,
        // so a stale crest does not land on the wrong row.
        Glide.with(holder.itemView.context)
            .load(item.escudo)
            .dontAnimate()
            .into(holder.imgEscudo)
    }

    private fun bindGame(holder: GameVH, item: ClassificacaoActivity.GameItem, position: Int) {
        holder.txtLiga.text = item.liga.ifBlank { "Futebol" }
        holder.txtLiga.setTextColor(Color.WHITE)

        val statusTempo = statusTempoJogo(item)
        val dataHora = formatDataHoraJogo(item)
        // Blank parts are dropped before joining. With no parsed start and a blank status, only
        // the date and time text remains.
        holder.txtHora.text = listOf(dataHora, statusTempo).filter { it.isNotBlank() }.joinToString(" • ")
        // Live status is detected by its "Ao vivo" prefix, which statusTempoJogo produces for
        // every in-play state.
        holder.txtHora.setTextColor(
            Color.parseColor(
                if (statusTempo.startsWith("Ao vivo", ignoreCase = true)) {
                    "#7CFFB2"
                } else {
                    "#D6D6D6"
                }
            )
        )

        holder.txtCasa.text = item.timeCasa
        holder.txtFora.text = item.timeFora
        // Both scores must be present; if only one is filled, the row shows "vs".
        holder.txtPlacar.text = if (item.placarCasa.isNotBlank() && item.placarFora.isNotBlank()) {
            "${item.placarCasa} x ${item.placarFora}"
        } else {
            "vs"
        }
        holder.txtCanal.text = "Aonde assistir: ${item.canal.ifBlank { "Canal a confirmar" }}"

        // The listener is set again on each bind so it captures this row's item rather than one
        // from an earlier bind.
        holder.itemView.setOnClickListener { onGameClick?.invoke(item) }

        // Only key-down events are handled, so each press acts once. Returning false lets the
        // default focus search run.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    holder.itemView.performClick()
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // In the first column, left is consumed and passed to onNavigateLeft. In the
                    // second column, it returns false so focus moves to the neighbouring game.
                    if (gameColumn(position) == 0) {
                        onNavigateLeft?.invoke()
                        true
                    } else {
                        false
                    }
                }

                else -> false
            }
        }

        holder.itemView.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    true
                }

                MotionEvent.ACTION_DOWN -> {
                    view.requestFocus()
                    true
                }

                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }

        Glide.with(holder.itemView.context).load(item.logoCasa).dontAnimate().into(holder.imgCasa)
        Glide.with(holder.itemView.context).load(item.logoFora).dontAnimate().into(holder.imgFora)

        // Visibility is set in both branches because a recycled holder may have been hidden by an
        // earlier row.
        if (item.logoCanal.isBlank()) {
            holder.imgCanal.visibility = View.GONE
        } else {
            holder.imgCanal.visibility = View.VISIBLE
            Glide.with(holder.itemView.context).load(item.logoCanal).dontAnimate().into(holder.imgCanal)
        }
    }

    /**
     * Elapsed minutes since the parsed start decide the label. For example, 30 gives "1º tempo
     * 31'", 50 gives "Intervalo", 75 gives "2º tempo 16'", and 105 or more gives "Encerrado".
     * Before the start, it returns an empty string.
     */
    private fun statusTempoJogo(item: ClassificacaoActivity.GameItem): String {
        val inicio = parseInicio(item)

        if (inicio == null) {
            // Without a parseable start, the stored status is shown unless it is blank or
            // "Agendado", which yields an empty string.
            return item.status.takeIf {
                it.isNotBlank() && !it.equals("Agendado", ignoreCase = true)
            }.orEmpty()
        }

        val agora = System.currentTimeMillis()

        if (agora < inicio) return ""

        // Integer division floors the value, so 59.9 minutes counts as 59.
        val minutos = ((agora - inicio) / 60000L).toInt().coerceAtLeast(0)

        return when {
            minutos < 45 -> "Ao vivo • 1º tempo ${minutos + 1}'"
            minutos < 60 -> "Ao vivo • Intervalo"
            minutos < 105 -> {
                // Subtracting 59 makes minute 60, the first after the interval, read as 1'.
                val minutosSegundoTempo = minutos - 59
                "Ao vivo • 2º tempo $minutosSegundoTempo'"
            }
            else -> "Encerrado"
        }
    }

    /**
     * A parsed start is formatted as day/month and time in São Paulo time. Otherwise the raw data
     * and hora are joined, with a placeholder when both are blank.
     */
    private fun formatDataHoraJogo(item: ClassificacaoActivity.GameItem): String {
        val inicio = parseInicio(item)

        if (inicio != null) {
            return try {
                SimpleDateFormat("dd/MM • HH:mm", Locale("pt", "BR")).apply {
                    timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                }.format(Date(inicio))
            } catch (_: Exception) {
                // This fallback has no placeholder, so it can return an empty string.
                listOf(item.data, item.hora)
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")
            }
        }

        return listOf(item.data, item.hora)
            .filter { it.isNotBlank() }
            .joinToString(" • ")
            .ifBlank { "Horário indisponível" }
    }

    /**
     * Tries each pattern in order and returns the first successful parse as epoch milliseconds, or
     * null if none matches. A blank hora counts as 00:00, so a date alone parses as midnight.
     */
    private fun parseInicio(item: ClassificacaoActivity.GameItem): Long? {
        return try {
            val data = item.data.trim()
            val hora = item.hora.trim().ifBlank { "00:00" }

            listOf(
                "yyyy-MM-dd HH:mm",
                "dd/MM/yyyy HH:mm",
                "yyyy/MM/dd HH:mm",
                "dd-MM-yyyy HH:mm"
            ).firstNotNullOfOrNull { pattern ->
                try {
                    // Each attempt builds its own formatter, and SimpleDateFormat is not
                    // thread-safe, so none is shared.
                    val formatter = SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
                        // Strict parsing rejects out-of-range fields, such as month 13, instead of
                        // rolling them into the next year.
                        isLenient = false
                    }

                    // A parse failure throws ParseException, which becomes null here so
                    // firstNotNullOfOrNull moves on to the next pattern.
                    formatter.parse("$data $hora")?.time
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun aplicarLayoutPremium(view: View, viewType: Int) {
        val context = view.context

        // Compact layout for devices that are neither TVs nor large screens
        val tv = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            context.resources.configuration.smallestScreenWidthDp >= 700
        val stbCompacto = !tv

        // Game rows get a small uniform margin and padding, and they return early. The rounded
        // focus background from configurarFoco then supplies their visual framing.
        if (viewType == TYPE_GAME) {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = dp(context, 5)
            params.rightMargin = dp(context, 5)
            params.topMargin = dp(context, 5)
            params.bottomMargin = dp(context, 5)
            view.layoutParams = params

            view.setPadding(dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2))
            // Height is 124dp on compact devices and 138dp on TVs or wide screens.
            view.minimumHeight = dp(context, if (stbCompacto) 124 else 138)
            return
        }

        // The horizontal padding is halved on compact devices, 8dp against 16dp.
        val horizontal = if (stbCompacto) dp(context, 8) else dp(context, 16)
        val vertical = dp(context, 10)
        val top = dp(context, 8)

        val bottom = when(viewType) {
            TYPE_HEADER -> dp(context, 6)
            TYPE_MESSAGE -> dp(context, 10)
            else -> dp(context, 8)
        }

        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Non-game rows span the full width, with only top and bottom spacing.
        params.leftMargin = 0
        params.rightMargin = 0
        params.topMargin = top
        params.bottomMargin = bottom
        view.layoutParams = params

        view.setPadding(horizontal, vertical, horizontal, vertical)

        // Detail rows share the league layout but get no minimum height here, so they keep
        // whatever the layout sets.
        when (viewType) {
            TYPE_STANDING -> view.minimumHeight = dp(context, 72)
            TYPE_LEAGUE -> view.minimumHeight = dp(context, if (stbCompacto) 58 else 68)
        }
    }

    /**
     * Headers and messages are made unfocusable with no background, so D-pad navigation skips
     * them. Every other row switches between a normal and a focused rounded background.
     */
    private fun configurarFoco(view: View, viewType: Int) {
        if (viewType == TYPE_HEADER || viewType == TYPE_MESSAGE) {
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.background = null
            return
        }

        view.isFocusable = true
        view.isFocusableInTouchMode = true

        // The accent is read once when the holder is created, so existing holders keep the colour
        // they started with.
        val accent = AppAccentManager.getFocusColor(view.context)
        val game = viewType == TYPE_GAME

        val normal = GradientDrawable().apply {
            cornerRadius = dp(view.context, if (game) 18 else 16).toFloat()
            // Game rows are transparent with a faint stroke. Other rows get a dark translucent
            // fill at alpha 118.
            setColor(if (game) Color.TRANSPARENT else Color.argb(118, 0, 0, 0))
            setStroke(
                dp(view.context, 1),
                Color.argb(if (game) 80 else 105, 255, 255, 255)
            )
        }

        val focus = GradientDrawable().apply {
            cornerRadius = dp(view.context, if (game) 18 else 16).toFloat()
            // The focus fill uses the accent's RGB with a fixed alpha: light, at 34, for games and
            // strong, at 168, for the other rows.
            setColor(
                Color.argb(
                    if (game) 34 else 168,
                    Color.red(accent),
                    Color.green(accent),
                    Color.blue(accent)
                )
            )
            setStroke(dp(view.context, if (game) 3 else 2), accent)
        }

        view.background = normal

        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focus else normal
            v.alpha = 1f

            if (game) {
                // Cancelling first stops a running animation from overwriting the scale set next.
                v.animate().cancel()
                v.scaleX = if (hasFocus) 1.015f else 1f
                v.scaleY = if (hasFocus) 1.015f else 1f
            } else {
                // The scale is reset on non-game rows as well, so no row stays enlarged.
                v.scaleX = 1f
                v.scaleY = 1f
            }
        }
    }

    /**
     * Returns false for out-of-range positions instead of throwing.
     */
    fun isGamePosition(position: Int): Boolean {
        return items.getOrNull(position) is RowItem.Game
    }

    /**
     * Returns null for out-of-range positions.
     */
    fun rowAt(position: Int): RowItem? {
        return items.getOrNull(position)
    }

    // Column (0 or 1) of the game at this position in the two-column grid
    private fun gameColumn(position: Int): Int {
        // Counts Game rows from index 0 through position, zero-based, and returns that count
        // modulo 2. With a header at 0 and games at 1, 2 and 3, position 3 counts 2 and gives
        // column 0. The count runs over the whole list, so it does not restart after a header.
        var column = -1

        // Capping at lastIndex avoids reading past the list. A negative position gives an empty
        // range, so the result is 0.
        for (index in 0..position.coerceAtMost(items.lastIndex)) {
            if (items[index] is RowItem.Game) column++
        }

        return if (column >= 0) column % 2 else 0
    }

    private fun dp(context: Context, value: Int): Int {
        // Truncates toward zero; for example, 5dp at density 1.5 becomes 7px.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each holder looks up its views once when created, and every bind reuses them.
     */
    class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtSectionTitle)
    }

    class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtMessage: TextView = view.findViewById(R.id.txtSectionMessage)
    }

    class StandingVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtPosicao: TextView = view.findViewById(R.id.txtPosicao)
        val imgEscudo: ImageView = view.findViewById(R.id.imgEscudo)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
        val txtPontos: TextView = view.findViewById(R.id.txtPontos)
        val txtJogos: TextView = view.findViewById(R.id.txtJogos)
        val txtVitorias: TextView = view.findViewById(R.id.txtVitorias)
        val txtEmpates: TextView = view.findViewById(R.id.txtEmpates)
        val txtDerrotas: TextView = view.findViewById(R.id.txtDerrotas)
        val txtSaldo: TextView = view.findViewById(R.id.txtSaldo)
    }

    class GameVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtLiga: TextView = view.findViewById(R.id.txtLiga)
        val txtHora: TextView = view.findViewById(R.id.txtHora)
        val imgCasa: ImageView = view.findViewById(R.id.imgCasa)
        val imgFora: ImageView = view.findViewById(R.id.imgFora)
        val txtCasa: TextView = view.findViewById(R.id.txtCasa)
        val txtFora: TextView = view.findViewById(R.id.txtFora)
        val txtPlacar: TextView = view.findViewById(R.id.txtPlacar)
        val txtCanal: TextView = view.findViewById(R.id.txtCanal)
        val imgCanal: ImageView = view.findViewById(R.id.imgCanal)
    }

    /**
     * Used by both League and SportDetail rows, so their binds must each set both texts and both
     * listeners.
     */
    class LeagueVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtLeagueName)
        val txtCount: TextView = view.findViewById(R.id.txtLeagueCount)
    }
}
