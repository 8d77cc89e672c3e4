package com.vellenix.plus

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Fileira horizontal de episódios da série (TV): capa, título, barra de progresso e selo
 * "Assistido"/"Continuar". OK/clique chama onClick com a posição.
 */
class SeriesEpisodeCardAdapter(
    private val onClick: (Int, SeriesEpisodeCardModel) -> Unit
) : ListAdapter<SeriesEpisodeCardModel, SeriesEpisodeCardAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<SeriesEpisodeCardModel>() {
            override fun areItemsTheSame(a: SeriesEpisodeCardModel, b: SeriesEpisodeCardModel): Boolean =
                a.item.season == b.item.season && a.item.episode == b.item.episode && a.item.url == b.item.url

            override fun areContentsTheSame(a: SeriesEpisodeCardModel, b: SeriesEpisodeCardModel): Boolean = a == b
        }
    }

    class VH(
        root: View,
        val card: FrameLayout,
        val img: ImageView,
        val badge: TextView,
        val progress: ProgressBar,
        val title: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val d = ctx.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            layoutParams = RecyclerView.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(6), dp(4), dp(6), dp(4))
            }
        }
        val card = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.rgb(24, 24, 24))
            }
        }
        RoundedViewHelper.apply(card, 12)
        val img = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val badge = TextView(ctx).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            setPadding(dp(8), dp(2), dp(8), dp(2))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
        }
        val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(4),
                Gravity.BOTTOM
            )
        }
        card.addView(img)
        card.addView(badge)
        card.addView(progress)
        val title = TextView(ctx).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(2), dp(6), dp(2), 0)
        }
        root.addView(card)
        root.addView(title)
        return VH(root, card, img, badge, progress, title)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val model = getItem(position)
        val ep = model.item
        val ctx = holder.itemView.context
        val d = ctx.resources.displayMetrics.density

        val nome = ep.title.trim()
        val numero = "E${ep.episode.toString().padStart(2, '0')}"
        holder.title.text = if (nome.isNotBlank()) "$numero • $nome" else "T${ep.season} $numero"

        try {
            if (ep.logo.isNotBlank()) {
                Glide.with(ctx).load(ep.logo).placeholder(R.drawable.tmdb_placeholder)
                    .error(R.drawable.tmdb_placeholder).into(holder.img)
            } else {
                Glide.with(ctx).clear(holder.img)
                holder.img.setImageResource(R.drawable.tmdb_placeholder)
            }
        } catch (_: Exception) {
        }

        // Assistido vence Continuar; sem estado o selo some.
        val (label, color) = when {
            model.watched -> "Assistido" to Color.rgb(46, 160, 67)
            model.isContinue -> "Continuar" to Color.rgb(229, 9, 20)
            else -> "" to Color.TRANSPARENT
        }
        holder.badge.text = label
        holder.badge.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
        holder.badge.background = GradientDrawable().apply {
            cornerRadius = 10f * d
            setColor(color)
        }
        val percent = if (model.watched) 100 else model.percent.coerceIn(0, 100)
        holder.progress.progress = percent
        holder.progress.visibility = if (percent > 0) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos, getItem(pos))
        }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120L).start()
            holder.card.foreground = if (hasFocus) GradientDrawable().apply {
                cornerRadius = 12f * d
                setColor(Color.TRANSPARENT)
                setStroke((2 * d).toInt(), Color.WHITE)
            } else null
        }
    }
}
