/*
 * Shows a fixed list of football games in a RecyclerView, one row per game, inflated from
 * item_game. Each row shows the championship, the "home vs away" teams, the time and the date, and
 * loads both team crests with Glide. A blank crest URL leaves that image slot empty.
 */
package com.vellenix.plus

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class GamesAdapter(
    private val context: Context,
    private val jogos: List<FootballGame>
) : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {

    /**
     * Built lazily on the first crest load and then shared by every load. The same default
     * drawable appears while loading, on a load error and for a null model. dontAnimate skips the
     * transition so recycled rows don't flash.
     */
    private val glideOpts by lazy {
        RequestOptions()
            .placeholder(R.drawable.ic_channel_default)
            .error(R.drawable.ic_channel_default)
            .fallback(R.drawable.ic_channel_default)
            .dontAnimate()
    }

    /**
     * Looks up the six row views once per inflated row, so binding never repeats findViewById.
     */
    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtCampeonato: TextView = view.findViewById(R.id.txtCampeonato)
        val txtTimes: TextView = view.findViewById(R.id.txtTimes)
        val txtHora: TextView = view.findViewById(R.id.txtHora)
        val txtData: TextView = view.findViewById(R.id.txtData)
        val imgTimeCasa: ImageView = view.findViewById(R.id.imgTimeCasa)
        val imgTimeFora: ImageView = view.findViewById(R.id.imgTimeFora)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        // attachToRoot is false so the row takes the parent's layout params, while RecyclerView
        // attaches it itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_game, parent, false)
        return GameViewHolder(view)
    }

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        val jogo = jogos[position]

        holder.txtCampeonato.text = jogo.campeonato
        // For timeCasa "A" and timeFora "B" this shows "A vs B".
        holder.txtTimes.text = "${jogo.timeCasa} vs ${jogo.timeFora}"
        holder.txtHora.text = jogo.horaJogo
        holder.txtData.text = jogo.dataJogo

        // Both branches set visibility and the image because a recycled holder may still show the
        // previous game's crest. A blank URL clears the image and uses INVISIBLE rather than GONE,
        // so the row keeps its width.
        if (jogo.imagemCasa.isNotBlank()) {
            holder.imgTimeCasa.visibility = View.VISIBLE
            Glide.with(context).load(jogo.imagemCasa).apply(glideOpts).into(holder.imgTimeCasa)
        } else {
            holder.imgTimeCasa.setImageDrawable(null)
            holder.imgTimeCasa.visibility = View.INVISIBLE
        }

        if (jogo.imagemFora.isNotBlank()) {
            holder.imgTimeFora.visibility = View.VISIBLE
            Glide.with(context).load(jogo.imagemFora).apply(glideOpts).into(holder.imgTimeFora)
        } else {
            holder.imgTimeFora.setImageDrawable(null)
            holder.imgTimeFora.visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener { }
    }

    /**
     * The count follows the list given at construction; the adapter has no way to swap that list.
     */
    override fun getItemCount(): Int = jogos.size
}
