/*
 * Binds a fixed list of match items into home-screen rows of a RecyclerView, filling the text
 * fields with Portuguese fallbacks when values are blank. Each row loads both team logos through
 * Glide and reports a click through the supplied callback. Each holder works out its own start
 * time and first usable channel. A focused row scales up slightly and is raised above its
 * neighbours.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JogoHomeAdapter(
    private val activity: Activity,
    private val jogos: List<JogoItem>,
    private val onClick: (JogoItem) -> Unit
) : RecyclerView.Adapter<JogoHomeAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtLiga: TextView = view.findViewById(R.id.mobile_txtLiga)
        private val txtHoraData: TextView = view.findViewById(R.id.mobile_txtHoraData)
        private val txtCasa: TextView = view.findViewById(R.id.mobile_txtCasa)
        private val txtFora: TextView = view.findViewById(R.id.mobile_txtFora)
        private val txtCanal: TextView = view.findViewById(R.id.mobile_txtCanal)
        private val imgCasa: ImageView = view.findViewById(R.id.mobile_imgCasa)
        private val imgFora: ImageView = view.findViewById(R.id.mobile_imgFora)

        fun bind(jogo: JogoItem) {
            txtLiga.text = jogo.liga.ifBlank { "Futebol" }
            txtHoraData.text = horaInicio(jogo)
            txtCasa.text = jogo.timeCasa.ifBlank { "A definir" }
            txtFora.text = jogo.timeFora.ifBlank { "A definir" }
            // Shows the first usable channel name, or a placeholder when none qualifies.
            txtCanal.text = "Aonde assistir: ${primeiroCanal(jogo.canal).ifBlank { "Canal a confirmar" }}"

            // Backgrounds are cleared on every bind, overriding any that the layout sets.
            txtLiga.background = null
            txtHoraData.background = null
            txtCanal.background = null
            // Glide binds the request to the row view, so a recycled holder's new request replaces
            // the earlier one on the same ImageView. The ball icon shows while loading and on
            // error.
            Glide.with(itemView)
                .load(jogo.logoCasa)
                .override(72, 72)
                .dontAnimate()
                .placeholder(R.drawable.mobile_ic_sports_ball)
                .error(R.drawable.mobile_ic_sports_ball)
                .into(imgCasa)

            Glide.with(itemView)
                .load(jogo.logoFora)
                .override(72, 72)
                .dontAnimate()
                .placeholder(R.drawable.mobile_ic_sports_ball)
                .error(R.drawable.mobile_ic_sports_ball)
                .into(imgFora)

            itemView.setOnClickListener { onClick(jogo) }
            // Cancelling first stops a pending scale animation from finishing after focus has
            // changed again. bringToFront keeps the enlarged row drawn above its neighbours.
            itemView.setOnFocusChangeListener { view, hasFocus ->
                view.animate().cancel()
                view.animate()
                    .scaleX(if (hasFocus) 1.035f else 1f)
                    .scaleY(if (hasFocus) 1.035f else 1f)
                    .setDuration(110)
                    .start()
                if (hasFocus) view.bringToFront()
            }
        }

        /**
         * Prefers an H:MM or HH:MM time found anywhere in hora; for example, "Hoje 21:30" gives
         * "21:30". Otherwise it formats a positive startAtMs in the device time zone. Failing
         * both, it falls back to the raw text or "Em breve".
         */
        private fun horaInicio(jogo: JogoItem): String {
            val raw = jogo.hora.trim()
            val matchHora = Regex("\\b(?:[01]?\\d|2[0-3]):[0-5]\\d\\b").find(raw)
            if (matchHora != null) return matchHora.value
            if (jogo.startAtMs > 0L) {
                return runCatching {
                    SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(jogo.startAtMs))
                }.getOrDefault("Em breve")
            }
            return raw.ifBlank { "Em breve" }
        }

        /**
         * Splits on comma, bullet, pipe or slash and returns the first trimmed part that is
         * neither blank nor "desconhecido" in any letter case. For example, "desconhecido, SporTV
         * / Premiere" yields "SporTV". Returns an empty string when no part qualifies.
         */
        private fun primeiroCanal(value: String): String {
            return value.split(",", "•", "|", "/")
                .asSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() && !it.equals("desconhecido", true) }
                .orEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.mobile_item_home_game, parent, false)
        com.vellenix.plus.mobile.SingleTapHelper.prepareItemView(view)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(jogos[position])

    override fun getItemCount(): Int = jogos.size
}
