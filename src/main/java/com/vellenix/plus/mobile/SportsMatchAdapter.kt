/*
 * Shows a list of matches as cards in a RecyclerView. onCreateViewHolder inflates each card and
 * passes it to SingleTapHelper.prepareItemView, and onBindViewHolder hands the item at that
 * position to the holder's bind. bind fills in the league, date and time, team names and channel
 * label, styles them with the adapter's styleChip and styleTeamName, loads both team logos with
 * Glide and routes taps to the onClick callback. The accent colour is read from AppAccentManager
 * again on every bind.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.R

class SportsMatchAdapter(
    private val context: Context,
    private val jogos: List<JogoItem>,
    private val onClick: (JogoItem) -> Unit
) : RecyclerView.Adapter<SportsMatchAdapter.MatchViewHolder>() {

    inner class MatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val txtLiga: TextView = view.findViewById(R.id.mobile_txtLiga)
        private val txtHorario: TextView = view.findViewById(R.id.mobile_txtHorario)

        private val txtCasa: TextView = view.findViewById(R.id.mobile_txtCasa)
        private val txtFora: TextView = view.findViewById(R.id.mobile_txtFora)
        private val txtCanal: TextView =
            view.findViewById(R.id.mobile_txtCanal)

        private val imgCasa: ImageView = view.findViewById(R.id.mobile_imgCasa)
        private val imgFora: ImageView = view.findViewById(R.id.mobile_imgFora)

        // First usable channel name from a list separated by ",", "•", "|" or "/"
        private fun primeiroCanal(valor: String): String {
            // Splitting on any of the four separators and trimming turns "Desconhecido, ESPN /
            // TNT" into "Desconhecido", "ESPN" and "TNT"; the first is skipped (case-insensitive),
            // so the result is "ESPN". If no part qualifies, including empty input, it returns "".
            return valor
                .split(",", "•", "|", "/")
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() && !it.equals("Desconhecido", ignoreCase = true) }
                ?: ""
        }

        fun bind(jogo: JogoItem) {
            txtLiga.text = jogo.liga
            txtHorario.text = jogo.data + " • " + jogo.hora
            txtCasa.text = jogo.timeCasa
            txtFora.text = jogo.timeFora

            val canal = primeiroCanal(jogo.canal)
            // A blank result from primeiroCanal falls back to "Canal a confirmar", so the label is
            // never left with an empty channel.
            txtCanal.text = "Onde assistir  •  " + if (canal.isBlank()) "Canal a confirmar" else canal

            // Styling is reapplied on every bind because holders are recycled; only the league
            // chip gets the accent colours.
            styleChip(txtLiga, accent = true)
            styleChip(txtHorario)
            styleChip(txtCanal)
            styleTeamName(txtCasa)
            styleTeamName(txtFora)

            // The image is decoded at 96x96. The ball icon shows while loading and if loading
            // fails, and loading into the same ImageView replaces any earlier request from a
            // recycled row.
            Glide.with(itemView)
                .load(jogo.logoCasa)
                .override(96, 96)
                .fitCenter()
                .dontAnimate()
                .placeholder(R.drawable.mobile_ic_sports_ball)
                .error(R.drawable.mobile_ic_sports_ball)
                .into(imgCasa)

            Glide.with(itemView)
                .load(jogo.logoFora)
                .override(96, 96)
                .fitCenter()
                .dontAnimate()
                .placeholder(R.drawable.mobile_ic_sports_ball)
                .error(R.drawable.mobile_ic_sports_ball)
                .into(imgFora)

            AppAccentManager.applyPremium4CardStyle(itemView, context)
            itemView.alpha = 0.99f

            // The listener is reset on each bind so that a recycled card reports its current item,
            // not an earlier one.
            itemView.setOnClickListener { onClick(jogo) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.mobile_item_sports_match, parent, false)
        SingleTapHelper.prepareItemView(view)
        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        holder.bind(jogos[position])
    }

    override fun getItemCount() = jogos.size

    private fun styleChip(view: TextView, accent: Boolean = false) {
        val accentColor = AppAccentManager.getAccentColor(context)
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppAccentManager.dp(context, 12).toFloat()
            if (accent) {
                // Keeps the accent RGB but sets the fill alpha to 72/255 and the stroke alpha to
                // 190/255; for example, accent 0xFF2196F3 gives a fill of 0x482196F3.
                setColor(Color.argb(72, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)))
                setStroke(AppAccentManager.dp(context, 1), Color.argb(190, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)))
            } else {
                // Non-accent chips use fixed translucent colours for the fill and stroke.
                setColor(Color.parseColor("#8A111521"))
                setStroke(AppAccentManager.dp(context, 1), Color.parseColor("#2FFFFFFF"))
            }
        }
        view.background = background
    }

    private fun styleTeamName(view: TextView) {
        // Clears the background and text colour for names in case the view had other styling
        // before.
        view.background = null
        view.setTextColor(Color.WHITE)
    }
}
