/*
 * Shows a list of series posters with titles, star ratings and an optional rank, and opens
 * SeriesDetailsActivity when a row is clicked. updateItems drops blank or matching titles, diffs
 * the result against the current list and dispatches the changes. onBindViewHolder loads the
 * poster with Glide, shows a rating right away and may start a background search that replaces it
 * later. The rating cache, the in-flight set and the two-thread executor live in the companion
 * object, so all instances share them, and both collections are only touched while holding a lock
 * on ratingCache. Each holder's boundKey lets a late result land only on the row it was fetched
 * for.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * itemLayoutRes picks the row layout, and item_top10_legacy also gets a computed card width and
 * poster-frame focus handling; showRank toggles the position-based rank label.
 */
class Top10SeriesAdapter(
    private val act: Activity,
    items: List<SeriesItem> = emptyList(),
    private val itemLayoutRes: Int = R.layout.item_top10,
    private val showRank: Boolean = true
) : RecyclerView.Adapter<Top10SeriesAdapter.VH>() {

    /**
     * Holds the current filtered list and is replaced only in updateItems, so positions and stable
     * ids match what was last dispatched.
     */
    private val safeItems = ArrayList<SeriesItem>()
    /**
     * Corner radius of 12dp in pixels, never under 10: density 0.75 gives 9, which is raised to
     * 10, and density 2 gives 24.
     */
    private val roundPx = (12f * act.resources.displayMetrics.density).toInt().coerceAtLeast(10)
    /**
     * Poster decode size in pixels is smaller on low-memory devices, and isLowRam is evaluated
     * once for each of these two fields.
     */
    private val posterWidth = if (isLowRam()) 180 else 240
    private val posterHeight = if (isLowRam()) 270 else 360
    /**
     * Built once and reused for every poster request: crop, round the corners by roundPx, skip the
     * fade and decode at the size above.
     */
    private val posterOptions = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(roundPx))
        .dontAnimate()
        .override(posterWidth, posterHeight)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    /**
     * Stable ids have to be enabled before any item is dispatched, so this comes before the first
     * updateItems call.
     */
    init {
        setHasStableIds(true)
        updateItems(items)
    }

    fun isRankVisible(): Boolean = showRank

    /**
     * The diff is computed synchronously while safeItems still holds the old list; only then is
     * the new list swapped in and dispatched, so the notifications match getItemCount and the
     * bound data.
     */
    fun updateItems(newItems: List<SeriesItem>) {
        // Hidden items are removed before diffing, so they never get a position or a rank.
        val filteredItems = ArrayList(newItems.filter { !shouldHideItem(it) })
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = safeItems.size
            override fun getNewListSize(): Int = filteredItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Identity comes from stableKey. areContentsTheSame then uses equals, and with
                // ranks shown an unchanged position, to decide whether a rebind is needed.
                return stableKey(safeItems[oldItemPosition]) == stableKey(filteredItems[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // With ranks shown, a moved item still needs a rebind because its rank text is
                // position + 1; without ranks, only equality matters.
                return (!showRank || oldItemPosition == newItemPosition) &&
                    safeItems[oldItemPosition] == filteredItems[newItemPosition]
            }
        })

        safeItems.clear()
        safeItems.addAll(filteredItems)
        diff.dispatchUpdatesTo(this)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgPosterTop)
        val txtRank: TextView = v.findViewById(R.id.txtRankTop)
        val txtNome: TextView = v.findViewById(R.id.txtNomeTop)
        val txtStars: TextView = v.findViewById(R.id.txtStarsTop)
        val posterFocusFrame: View? = v.findViewById(R.id.posterFocusFrame)
        /**
         * Key of the item this holder last showed; it is emptied on recycle and compared by the
         * async rating callback.
         */
        var boundKey: String = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(act).inflate(itemLayoutRes, parent, false)
        // Only the legacy layout is resized, with width following the parent height. At density 2
        // with parent height 0, the fallback is 150dp = 300px, and 300 × 0.59 = 177, which lies
        // within the 140..208 px clamp, so the card is 177px wide and fills the height.
        if (itemLayoutRes == R.layout.item_top10_legacy) {
            try {
                val density = act.resources.displayMetrics.density.coerceAtLeast(1f)
                val rowHeight = parent.height.takeIf { it > 0 } ?: (150f * density).toInt()
                val cardWidth = (rowHeight * 0.59f).toInt().coerceIn((70f * density).toInt(), (104f * density).toInt())
                val lp = v.layoutParams
                lp.width = cardWidth
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                v.layoutParams = lp
            } catch (_: Exception) {}
        }
        return VH(v)
    }

    override fun getItemCount(): Int = safeItems.size

    /**
     * The id comes from the same key DiffUtil uses, so an item keeps its id across updates even
     * when its position changes.
     */
    override fun getItemId(position: Int): Long = stableKey(safeItems[position]).hashCode().toLong()

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = safeItems[position]
        val nomeOriginal = item.nome.trim()
        // Stored on the holder before any async work starts, so a rating fetched for this item can
        // tell whether the holder was rebound meanwhile.
        val boundKey = stableKey(item)
        holder.boundKey = boundKey
        // Cancelling the previous Glide request and blanking the image first keeps a reused row
        // from briefly showing the old poster.
        try { Glide.with(act).clear(holder.img) } catch (_: Exception) {}
        holder.img.setImageDrawable(null)

        holder.txtRank.visibility = if (showRank) View.VISIBLE else View.GONE
        // The rank is 1-based and counts positions in the filtered list.
        holder.txtRank.text = if (showRank) (position + 1).toString() else ""
        holder.txtNome.text = nomeOriginal
        holder.txtNome.isSelected = false
        // This is the rating shown right away; maybeFetchRatingAsync may replace it later.
        holder.txtStars.text = getDisplayedRating(item, nomeOriginal)

        carregarPoster(
            holder = holder,
            urlPoster = item.logo.trim()
        )

        maybeFetchRatingAsync(holder = holder, item = item, nomeOriginal = nomeOriginal, boundKey = boundKey)

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true

        // Poster-frame mode needs both the legacy layout and the posterFocusFrame view; otherwise
        // the whole card gets the border and the scaling.
        val usePosterFrame = itemLayoutRes == R.layout.item_top10_legacy &&
            holder.posterFocusFrame != null

        // Clears scale, animation and border left on this reused view by an earlier focus before
        // the listener is replaced.
        if (usePosterFrame) {
            holder.itemView.background = null
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            applyPosterFocusState(holder.posterFocusFrame, false)
        } else {
            applyCardFocusState(holder.itemView, false)
        }

        // Legacy rows stay at scale 1 and only show the frame border, while other rows get the
        // card border and grow to 1.025 over 90 ms.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            try {
                holder.txtNome.isSelected = hasFocus
                if (usePosterFrame) {
                    v.animate().cancel()
                    v.scaleX = 1f
                    v.scaleY = 1f
                    applyPosterFocusState(holder.posterFocusFrame, hasFocus)
                } else {
                    applyCardFocusState(v, hasFocus)
                    v.animate()
                        .scaleX(if (hasFocus) 1.025f else 1f)
                        .scaleY(if (hasFocus) 1.025f else 1f)
                        .setDuration(90)
                        .start()
                }
            } catch (_: Exception) {}
        }

        // The click captures this bind's item, and the name and logo are each sent under two extra
        // keys.
        holder.itemView.setOnClickListener {
            try {
                val intent = Intent(act, SeriesDetailsActivity::class.java).apply {
                    putExtra("serie", item.nome)
                    putExtra("title", item.nome)
                    putExtra("poster", item.logo)
                    putExtra("logo", item.logo)
                    putExtra("category", item.category)
                }
                act.startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    /**
     * Mirrors the bind-time reset; clearing boundKey turns any pending rating callback for this
     * holder into a no-op unless it is rebound to the same key.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.boundKey = ""
        holder.txtNome.isSelected = false
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        applyPosterFocusState(holder.posterFocusFrame, false)
        try { Glide.with(act).clear(holder.img) } catch (_: Exception) {}
        holder.img.setImageDrawable(null)
    }

    /**
     * Treats the device as low-memory if the system flags it or the per-app heap class is 192 MB
     * or less; if the lookup throws, it also assumes low memory.
     */
    private fun isLowRam(): Boolean {
        return try {
            val am = act.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice || am.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Identity is id, name and category, each trimmed and lowercased, so ' 42 ', 'Show', 'Drama'
     * gives '42|show|drama' and case or padding differences share a key.
     */
    private fun stableKey(item: SeriesItem): String {
        val seriesId = item.seriesId.trim()
        val nome = item.nome.trim().lowercase(Locale.getDefault())
        val category = item.category.trim().lowercase(Locale.getDefault())
        return "$seriesId|$nome|$category"
    }

    /**
     * Blank names are hidden, and the word checks are substring matches on the lowercased name, so
     * a title containing one of them anywhere is dropped.
     */
    private fun shouldHideItem(item: SeriesItem): Boolean {
        val nome = item.nome.trim().lowercase(Locale.getDefault())
        if (nome.isBlank()) return true
        return nome.contains(" porn\u00f4") ||
            nome.contains("porn") ||
            nome.contains("adult") ||
            nome.contains("sex")
    }

    /**
     * A null frame does nothing, so callers can pass layouts that lack posterFocusFrame.
     */
    private fun applyPosterFocusState(target: View?, hasFocus: Boolean) {
        if (target == null) return
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            context = act,
            hasFocus = hasFocus,
            radiusDp = 16,
            focusedStrokeWidthDp = 3,
            strokeColor = AppAccentManager.getAccentColor(act)
        )
        target.invalidate()
    }

    /**
     * Builds the same kind of border as the poster frame, but with radius 18 and the border color
     * instead of the accent color.
     */
    private fun applyCardFocusState(target: View, hasFocus: Boolean) {
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            context = act,
            hasFocus = hasFocus,
            radiusDp = 18,
            focusedStrokeWidthDp = 3,
            strokeColor = AppAccentManager.getBorderColor(act)
        )
        target.invalidate()
    }

    /**
     * A blank URL or a Glide failure leaves the image empty rather than keeping stale content.
     */
    private fun carregarPoster(
        holder: VH,
        urlPoster: String
    ) {
        if (urlPoster.isBlank()) {
            holder.img.setImageDrawable(null)
            return
        }

        try {
            Glide.with(act)
                .load(urlPoster)
                .apply(posterOptions)
                .thumbnail(0.18f)
                .into(holder.img)
        } catch (_: Exception) {
            holder.img.setImageDrawable(null)
        }
    }

    /**
     * The priority is a positive tmdb_rating on the item, then a cached result, then the
     * deterministic fallback. The fallback uses the same inputs as the background path, so a later
     * failed lookup shows the same number.
     */
    private fun getDisplayedRating(item: SeriesItem, nomeOriginal: String): String {
        val tmdb = item.tmdb_rating?.takeIf { it > 0f }
        if (tmdb != null) {
            return "★ ${String.format(Locale.US, "%.1f", tmdb)}"
        }

        val cacheKey = ratingKey(item, nomeOriginal)
        // Reads under the same lock that guards writes from the executor threads.
        synchronized(ratingCache) {
            ratingCache[cacheKey]?.let { return it }
        }

        val ano = extrairAno(nomeOriginal)
        val notaAleatoria = gerarNotaAleatoriaEstavel(nomeOriginal, ano)
        return "★ $notaAleatoria"
    }

    /**
     * At most one lookup runs per rating key: a key that is cached or already in the in-flight set
     * returns without work. Both checks and the add happen in one locked block, so two binds
     * cannot both start a request.
     */
    private fun maybeFetchRatingAsync(holder: VH, item: SeriesItem, nomeOriginal: String, boundKey: String) {
        val cacheKey = ratingKey(item, nomeOriginal)

        synchronized(ratingCache) {
            if (ratingCache[cacheKey] != null) return
            if (!ratingInFlight.add(cacheKey)) return
        }

        val executor = ratingExecutor

        // Network work runs on the shared executor; the results are stored under the lock and then
        // posted to the UI thread.
        executor.execute {
            val nomeLimpo = limparNomeTmdb(nomeOriginal)
            val ano = extrairAno(nomeOriginal)

            val apiRating = try {
                buscarNotaSeriePorNome(nomeLimpo, ano)
            } catch (_: Exception) {
                0.0
            }

            // A failed or zero result caches the fallback, so that key is not looked up again
            // while the shared cache holds it.
            val finalRating = if (apiRating > 0.0) {
                "★ ${String.format(Locale.US, "%.1f", apiRating)}"
            } else {
                val notaFallback = gerarNotaAleatoriaEstavel(nomeOriginal, ano)
                "★ $notaFallback"
            }

            synchronized(ratingCache) {
                ratingCache[cacheKey] = finalRating
                ratingInFlight.remove(cacheKey)
            }

            // The text is only written if the holder still shows the same key; a recycled or
            // rebound holder keeps its own text.
            act.runOnUiThread {
                if (holder.boundKey == boundKey) {
                    holder.txtStars.text = finalRating
                }
            }
        }
    }

    /**
     * Mixes id, cleaned name and year, e.g. id 42 and 'Show.Name.2019.720p' give
     * 'series_rating|42|Show Name|2019'; with no year the last field is empty.
     */
    private fun ratingKey(item: SeriesItem, nomeOriginal: String): String {
        val nomeLimpo = limparNomeTmdb(nomeOriginal)
        val ano = extrairAno(nomeOriginal) ?: ""
        val seriesId = item.seriesId.trim()
        return "series_rating|$seriesId|$nomeLimpo|$ano"
    }

    /**
     * Deterministic per cleaned name and year: hash % 20 is 0..19, dividing by 10 gives 0.0..1.9,
     * so the result is 7.1..9.0; for example, remainder 8 gives 7.9.
     */
    private fun gerarNotaAleatoriaEstavel(nomeOriginal: String, ano: Int?): String {
        return try {
            val chave = normalizarTexto(limparNomeTmdb(nomeOriginal)) + "|" + (ano ?: 0)
            val hash = kotlin.math.abs(chave.hashCode())
            val nota = 7.1 + ((hash % 20) / 10.0) // 7.1 até 9.0
            String.format(Locale.US, "%.1f", nota.coerceIn(7.1, 9.0))
        } catch (_: Exception) {
            "7.9"
        }
    }

    /**
     * Blocking HTTP call run from the executor thread. A blank name returns 0.0 without a request,
     * and any failure, including a missing results array, also gives 0.0.
     */
    private fun buscarNotaSeriePorNome(nomeLimpo: String, ano: Int?): Double {
        return try {
            if (nomeLimpo.isBlank()) return 0.0
            val q = URLEncoder.encode(nomeLimpo, "UTF-8")

            val urlStr = buildString {
                append("https://api.themoviedb.org/3/search/tv")
                append("?api_key=").append(API_KEY)
                append("&language=").append(AppLanguageManager.tmdbLanguage())
                append("&query=").append(q)
                // The year narrows the search only when the name contains one.
                if (ano != null) {
                    append("&first_air_date_year=").append(ano)
                }
            }

            val json = URL(urlStr).readText(Charsets.UTF_8)
            val root = JSONObject(json)
            val arr = root.optJSONArray("results") ?: return 0.0
            escolherMelhorResultado(arr, nomeLimpo, ano)
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Returns the vote_average of the highest-scoring result, with ties keeping the earlier one
     * and an empty array giving 0.0. If both name and original_name equal the query, the score is
     * 100 + 90 + 35 + 25 = 250; a matching year adds 40 and a vote of 8.4 adds 16, for 306.
     */
    private fun escolherMelhorResultado(arr: JSONArray, nomeLimpo: String, ano: Int?): Double {
        var melhorScore = -999999
        var melhorNota = 0.0

        try {
            val nomeNorm = normalizarTexto(nomeLimpo)

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue

                val titulo = obj.optString("name", "").trim()
                val original = obj.optString("original_name", "").trim()
                val firstAirDate = obj.optString("first_air_date", "").trim()
                val voteAverage = obj.optDouble("vote_average", 0.0)

                var score = 0

                val tituloNorm = normalizarTexto(titulo)
                val originalNorm = normalizarTexto(original)

                if (tituloNorm == nomeNorm) score += 100
                if (originalNorm == nomeNorm) score += 90
                if (tituloNorm.contains(nomeNorm) || nomeNorm.contains(tituloNorm)) score += 35
                if (originalNorm.contains(nomeNorm) || nomeNorm.contains(originalNorm)) score += 25

                val anoResultado = extrairAnoDeData(firstAirDate)
                if (ano != null && anoResultado == ano) {
                    score += 40
                }

                // The vote adds at most 20 points, so it mostly separates results with equal name
                // matches.
                score += (voteAverage * 2).toInt()

                if (score > melhorScore) {
                    melhorScore = score
                    melhorNota = voteAverage
                }
            }
        } catch (_: Exception) {
            return 0.0
        }

        return melhorNota
    }

    /**
     * Strips accents, bracketed tags, non-year parentheses, years, and quality, language, codec
     * and release words, then turns dots, underscores and dashes into spaces;
     * 'Show.Name.2019.720p.DUBLADO' becomes 'Show Name'.
     */
    private fun limparNomeTmdb(nome: String): String {
        return try {
            var s = nome.trim()

            s = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

            s = s.replace(Regex("\\[[^\\]]*]"), " ")
            // Parentheses starting with a year survive this step, and the year inside them is
            // removed by the next one.
            s = s.replace(Regex("\\((?!19\\d{2}|20\\d{2})[^)]*\\)"), " ")
            s = s.replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")

            s = s.replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(pt-br|ptbr|br|latino)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b"), " ")

            s = s.replace(Regex("[._\\-]+"), " ")
            s = s.replace(Regex("\\s+"), " ").trim()

            s
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * Returns the first standalone 19xx or 20xx number, so 'Show (2019)' gives 2019; with none it
     * returns null.
     */
    private fun extrairAno(nome: String): Int? {
        return try {
            Regex("\\b(19\\d{2}|20\\d{2})\\b").find(nome)?.value?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the leading year of a date such as '2019-05-03'; shorter or non-numeric input gives
     * null.
     */
    private fun extrairAnoDeData(data: String): Int? {
        return try {
            if (data.length >= 4) data.substring(0, 4).toIntOrNull() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Comparison form used for matching and hashing: lowercase, no accents, only a-z, digits and
     * single spaces, so 'Série: Ação!' gives 'serie acao'.
     */
    private fun normalizarTexto(texto: String): String {
        return try {
            texto.lowercase(Locale.getDefault())
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            texto.lowercase(Locale.getDefault()).trim()
        }
    }

    /**
     * Shared by every adapter instance: cached results outlive rebinds and new adapters, and the
     * fixed pool of two threads limits concurrent lookups.
     */
    companion object {
        private val ratingCache = HashMap<String, String>()
        private val ratingInFlight = HashSet<String>()
        private val ratingExecutor = Executors.newFixedThreadPool(2)

        /**
         * Read from AppGeneralConfig on every access rather than stored.
         */
        private val API_KEY: String
            get() = AppGeneralConfig.tmdbApiKey()
    }
}
