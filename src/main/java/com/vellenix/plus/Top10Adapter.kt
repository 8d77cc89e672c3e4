/*
 * Feeds a RecyclerView with movie cards that show a poster, an optional rank number, a name and a
 * rating, and opens the player when a card is clicked. Each new list is filtered and diffed
 * against the current one, with rows matched by a key built from id, URL and lowercase name. The
 * same key gives the stable item ids and tells a late rating result whether its holder still shows
 * that movie. A rating comes from the item itself, from a cache shared by every adapter instance,
 * or from a score derived from the cleaned name, and a background fetch by movie id fills that
 * cache once per key. The layout picks the poster size, corner radii, card width and whether the
 * focus border goes on a poster frame or on the whole card.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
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
import org.json.JSONObject
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import com.vellenix.plus.mobile.PlayerActivity

class Top10Adapter(
    private val act: Activity,
    items: List<MovieItem> = emptyList(),
    private val itemLayoutRes: Int = R.layout.item_top10,
    private val showRank: Boolean = true
) : RecyclerView.Adapter<Top10Adapter.VH>() {

    /**
     * Lives in the companion, so every adapter instance shares the same rating cache, in-flight
     * set and thread pools.
     */
    companion object {
        /**
         * Maps a rating key to the text to show; it is read and written only while holding its own
         * lock, because the executor threads fill it.
         */
        private val ratingCache = HashMap<String, String>()
        /**
         * Keys whose fetch is queued or running, checked under the ratingCache lock, so scrolling
         * back to a card does not start a second request.
         */
        private val ratingInFlight = HashSet<String>()
        /**
         * At most two rating fetches run at once; further ones wait in the pool's queue.
         */
        private val ratingExecutor = Executors.newFixedThreadPool(2)
        private val repoExecutor = Executors.newFixedThreadPool(2)
        /**
         * A getter rather than a stored value, so every request reads the key from
         * AppGeneralConfig again.
         */
        private val API_KEY: String
            get() = AppGeneralConfig.tmdbApiKey()

        /**
         * Rounds dp to the nearest pixel, e.g. density 2.0 and 150 dp give 300.5, which becomes
         * 300.
         */
        private fun dp(density: Float, value: Int): Int {
            return (value * density + 0.5f).toInt()
        }
    }

    /**
     * The filtered list the adapter actually shows; positions, item ids and the rank text all
     * index into it.
     */
    private val safeItems = ArrayList<MovieItem>()
    /**
     * Turns on the Premium 3 extras: cleaned display names, larger posters, rounded clip frames
     * and card width fitted to the list height.
     */
    private val premium3Responsive = itemLayoutRes == R.layout.item_top10_premium3

    /**
     * Twelve dp in pixels, but never below 12 px on Premium 3 or 10 px otherwise; e.g. density
     * 0.75 gives 9, which is raised to 10.
     */
    private val roundPx = ((12f * act.resources.displayMetrics.density).toInt())
        .coerceAtLeast(if (premium3Responsive) 12 else 10)
    /**
     * Low-RAM devices always get 180x270 and Premium 3 otherwise gets 420x630; every size keeps a
     * 2:3 ratio.
     */
    private val posterWidth = if (premium3Responsive && !isLowRam()) 420 else if (isLowRam()) 180 else 240
    private val posterHeight = if (premium3Responsive && !isLowRam()) 630 else if (isLowRam()) 270 else 360

    /**
     * Built once per adapter and reused for every poster, so each image is decoded at the fixed
     * size above, center-cropped and then rounded.
     */
    private val posterOptions: RequestOptions = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(roundPx))
        .dontAnimate()
        .override(posterWidth, posterHeight)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    init {
        // Stable ids must be switched on before any item is set; the ids come from getItemId.
        setHasStableIds(true)
        updateItems(items)
    }

    /**
     * True only when both the layout and the rank flag match; if rankVisible is left out it takes
     * this adapter's own flag, so only the layout is compared.
     */
    fun usesLayout(layoutRes: Int, rankVisible: Boolean = showRank): Boolean {
        return itemLayoutRes == layoutRes && showRank == rankVisible
    }

    /**
     * Blank names and hidden titles are removed before diffing, so they never count toward
     * positions or ranks.
     */
    fun updateItems(newItems: List<MovieItem>) {
        val filtered = newItems.filter { !shouldHideItem(it) }

        // The diff runs on the calling thread, and its callback reads safeItems as the old list,
        // so the list must not be replaced until the diff is done.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = safeItems.size
            override fun getNewListSize(): Int = filtered.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return stableKey(safeItems[oldItemPosition]) == stableKey(filtered[newItemPosition])
            }

            // With ranks shown, an item that changed position counts as changed, so its row is
            // rebound and its rank number is redrawn.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return (!showRank || oldItemPosition == newItemPosition) &&
                    safeItems[oldItemPosition] == filtered[newItemPosition]
            }
        })

        // The list is swapped after the diff and before dispatch, so rebinds triggered by the
        // dispatch read the new items.
        safeItems.clear()
        safeItems.addAll(filtered)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * The focus and clip frames are nullable because only some item layouts contain them; the
     * other four views must be present in every layout.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgPosterTop)
        val txtRank: TextView = v.findViewById(R.id.txtRankTop)
        val txtNome: TextView = v.findViewById(R.id.txtNomeTop)
        val txtStars: TextView = v.findViewById(R.id.txtStarsTop)
        // Moldura opcional onde a borda de foco é desenhada sobre o poster.
        val posterFocusFrame: View? = v.findViewById(R.id.posterFocusFrame)
        // Moldura usada para arredondar os cantos do poster no layout Premium 3.
        val posterClipFrame: View? = v.findViewById(R.id.posterClipFrame)
        /**
         * The stable key of the item bound right now; it is an empty string while the holder is
         * recycled, so no late rating can match it.
         */
        var boundKey: String = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(act).inflate(itemLayoutRes, parent, false)

        // Layout legacy: largura proporcional à altura do parent, limitada entre 70dp e 104dp.
        if (itemLayoutRes == R.layout.item_top10_legacy) {
            try {
                val density = act.resources.displayMetrics.density.coerceAtLeast(1f)
                // When the parent has not been measured yet, a height of 150 dp is assumed; e.g.
                // at density 2 that is 300 px, giving a width of 177 px, inside the 140 to 208 px
                // bounds.
                val panelHeight = parent.height.takeIf { it > 0 } ?: (150 * density).toInt()
                val targetWidth = (panelHeight * 0.59f).toInt()
                    .coerceIn((70 * density).toInt(), (104 * density).toInt())

                view.layoutParams = view.layoutParams.apply {
                    width = targetWidth
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            } catch (_: Exception) {
            }
        }

        // Cantos arredondados no poster do layout Premium 3.
        val holder = VH(view)
        // The 12-unit rounding here lasts only until the first bind, which applies 20.
        if (premium3Responsive) {
            try {
                RoundedViewHelper.apply(holder.posterClipFrame, 12)
                RoundedViewHelper.apply(holder.img, 12)
            } catch (_: Exception) {
            }
        }
        return holder
    }

    override fun getItemCount(): Int = safeItems.size

    /**
     * Built from stableKey, so the same movie keeps its id after a reorder and RecyclerView can
     * keep its view and focus.
     */
    override fun getItemId(position: Int): Long {
        return stableKey(safeItems[position]).hashCode().toLong()
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = safeItems[position]
        val nomeOriginal = item.nome.trim()
        val currentKey = stableKey(item)

        // Set before the async rating starts, so a result that arrives later can check it still
        // belongs to this holder.
        h.boundKey = currentKey

        // Cancels any Glide request left from the previous item, so an old poster cannot land in
        // this recycled view.
        try {
            Glide.with(act).clear(h.img)
        } catch (_: Exception) {
        }

        h.img.setImageDrawable(null)

        // The rank is the position plus one, so it follows the filtered order and not any field of
        // the item.
        h.txtRank.visibility = if (showRank) View.VISIBLE else View.GONE
        h.txtRank.text = if (showRank) (position + 1).toString() else ""

        // Mostra um nome mais bonito no item Top10 Premium 3, mas mantém o nome original como fallback.
        val nomeExibicao = if (premium3Responsive) {
            limparNomeTmdb(nomeOriginal).ifBlank { nomeOriginal }
        } else {
            nomeOriginal
        }
        h.txtNome.text = nomeExibicao
        h.txtNome.isSelected = false
        // Shows a value right away, either the known rating or the derived one;
        // maybeFetchRatingAsync may replace it later.
        h.txtStars.text = getDisplayedRating(item, nomeOriginal)

        // Loading starts after the view was cleared above, so a blank logo leaves the image empty
        // instead of showing an old poster.
        carregarPoster(h, item.logo.trim())
        maybeFetchRatingAsync(h, item, nomeOriginal, currentKey)

        // Runs after text and image are set; the width change is posted and happens after layout.
        if (premium3Responsive) {
            try {
                RoundedViewHelper.apply(h.posterClipFrame, 20)
                RoundedViewHelper.apply(h.img, 20)
            } catch (_: Exception) {
            }

            ajustarCardPremium3AoEspaco(h.itemView)
        }

        h.itemView.isFocusable = true
        h.itemView.isFocusableInTouchMode = true
        h.itemView.isClickable = true

        // A focus border on the poster frame is only used by the legacy and Premium 3 layouts, and
        // only when the frame exists in the inflated view.
        val movedFocusToPoster = (itemLayoutRes == R.layout.item_top10_legacy || premium3Responsive) &&
            h.posterFocusFrame != null

        if (movedFocusToPoster) {
            h.itemView.background = null
            h.itemView.animate().cancel()
            h.itemView.scaleX = 1f
            h.itemView.scaleY = 1f
            applyPosterFocusState(h.posterFocusFrame, false)
        } else {
            applyCardFocusState(h.itemView, false)
        }

        // The listener is set again on every bind, so it always refers to the current holder and
        // layout mode.
        h.itemView.setOnFocusChangeListener { view, hasFocus ->
            try {
                h.txtNome.isSelected = hasFocus

                // Sem escala quando o foco é desenhado na moldura do poster.
                if (movedFocusToPoster) {
                    view.animate().cancel()
                    view.scaleX = 1f
                    view.scaleY = 1f
                    applyPosterFocusState(h.posterFocusFrame, hasFocus)
                } else {
                    applyCardFocusState(view, hasFocus)
                    // Cards without a poster frame grow to 102.5% over 90 ms on focus and go back
                    // to normal size when they lose it.
                    view.animate()
                        .scaleX(if (hasFocus) 1.025f else 1f)
                        .scaleY(if (hasFocus) 1.025f else 1f)
                        .setDuration(90)
                        .start()
                }
            } catch (_: Exception) {
            }
        }

        // The lambda captures the item bound here, so a click opens that item even if the list
        // changed later.
        h.itemView.setOnClickListener {
            abrirFilme(item)
        }
    }

    /**
     * Resets scale, the selected state and the poster border so a reused holder does not start in
     * a focused look, and empties boundKey so pending rating updates skip it.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)

        holder.boundKey = ""
        holder.txtNome.isSelected = false
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        applyPosterFocusState(holder.posterFocusFrame, false)

        try {
            Glide.with(act).clear(holder.img)
        } catch (_: Exception) {
        }

        holder.img.setImageDrawable(null)
    }

    private fun ajustarCardPremium3AoEspaco(itemView: View) {
        // Posted because the parent's size is known only after layout; if there is no RecyclerView
        // parent or it has no height yet, nothing changes.
        itemView.post {
            try {
                val rv = itemView.parent as? RecyclerView ?: return@post
                val rvHeight = rv.height - rv.paddingTop - rv.paddingBottom

                if (rvHeight <= 0) return@post

                val density = act.resources.displayMetrics.density.coerceAtLeast(1f)
                // Width is about one eighth of the list width, or 150 dp before the list is
                // measured.
                val baseWidth = if (rv.width > 0) (rv.width / 8.35f).toInt() else dp(density, 150)

                // Order matters: first capped at 68% of the height, then held between 108 and 220
                // dp; e.g. at density 1, width 1920 and height 300 give 229, capped to 204, which
                // is inside the bounds.
                val targetWidth = baseWidth
                    .coerceAtMost((rvHeight * 0.68f).toInt())
                    .coerceAtLeast(dp(density, 108))
                    .coerceAtMost(dp(density, 220))

                val lp = itemView.layoutParams

                // Layout params are set only on change, so an unchanged card does not ask for
                // another layout.
                if (lp.width != targetWidth || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    lp.width = targetWidth
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    itemView.layoutParams = lp
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun isLowRam(): Boolean {
        return try {
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // memoryClass is in megabytes; if the check throws, the device is treated as low on
            // RAM and gets the small posters.
            am.isLowRamDevice || am.memoryClass <= 192
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Trimmed id, URL and lowercase name joined with "|"; two entries that differ only in name
     * case or outer spaces get the same key.
     */
    private fun stableKey(item: MovieItem): String {
        val id = item.movieId.trim()
        val url = item.url.trim()
        val name = item.nome.trim().lowercase(Locale.getDefault())
        return "$id|$url|$name"
    }

    /**
     * Works on the trimmed, lowercase name, so matching ignores case; a name that is blank after
     * trimming is always hidden.
     */
    private fun shouldHideItem(item: MovieItem): Boolean {
        val name = item.nome.trim().lowercase(Locale.getDefault())
        if (name.isBlank()) return true

        return name.contains(" porn\u00f4")
            || name.contains("porn")
            || name.contains("adult")
            || name.contains("sex")
    }

    private fun applyPosterFocusState(target: View?, hasFocus: Boolean) {
        if (target == null) return

        // Stroke 3 with the accent color; the corner is 12 on Premium 3 and 20 on the legacy
        // frame.
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            act,
            hasFocus,
            if (premium3Responsive) 12 else 20,
            3,
            AppAccentManager.getAccentColor(act)
        )
        target.invalidate()
    }

    /**
     * Used for whole-card focus, with corner 18, stroke 3 and the general border color instead of
     * the accent color.
     */
    private fun applyCardFocusState(target: View, hasFocus: Boolean) {
        target.background = AppAccentManager.createFocusOnlyBorderDrawable(
            act,
            hasFocus,
            18,
            3,
            AppAccentManager.getBorderColor(act)
        )
        target.invalidate()
    }

    private fun carregarPoster(holder: VH, urlPoster: String) {
        if (urlPoster.isBlank()) {
            holder.img.setImageDrawable(null)
            return
        }

        try {
            // Glide first shows a copy at 18% of the target size, then the full image sized by
            // posterOptions.
            Glide.with(act)
                .load(urlPoster)
                .apply(posterOptions)
                .thumbnail(0.18f)
                .into(holder.img)
        } catch (_: Exception) {
            holder.img.setImageDrawable(null)
        }
    }

    private fun abrirFilme(item: MovieItem) {
        // The title lookup runs on the shared repo pool, away from the main thread; only starting
        // the activity goes back to the UI thread.
        repoExecutor.execute {
            try {
                val repository = IPTVRepo(act)

                // If the lookup throws, it is handled like no match, and the list item's own URL,
                // name and logo are used.
                val fromDb = try {
                    repository.getMovieByNameLike(item.nome)
                } catch (_: Exception) {
                    null
                }

                // A matching row found by name wins over the list item's URL; if neither yields a
                // URL, the tap does nothing.
                val url = fromDb?.url ?: item.url

                val finalUrl = url.trim()
                if (finalUrl.isBlank()) return@execute

                act.runOnUiThread {
                    try {
                        val intent = Intent(act, PlayerActivity::class.java)
                        intent.putExtra("url", finalUrl)
                        intent.putExtra("title", fromDb?.nome ?: item.nome)
                        intent.putExtra("logo", fromDb?.logo ?: item.logo)
                        // Both the logo and cover extras get the same image.
                        intent.putExtra("cover", fromDb?.logo ?: item.logo)
                        act.startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getDisplayedRating(item: MovieItem, nomeOriginal: String): String {
        // The item's own rating counts only when it is above zero and is shown with one decimal,
        // e.g. 7.25 becomes "7.3".
        item.tmdb_rating
            ?.takeIf { it > 0f }
            ?.let { return String.format(Locale.US, "%.1f", it) }

        // Uses the same key as the async fetch, so a fetched result is visible here on the next
        // bind.
        val key = ratingKey(item, nomeOriginal)
        synchronized(ratingCache) {
            ratingCache[key]?.let { return it }
        }

        return gerarNotaAleatoriaEstavel(nomeOriginal, extrairAno(nomeOriginal))
    }

    private fun maybeFetchRatingAsync(
        holder: VH,
        item: MovieItem,
        nomeOriginal: String,
        currentKey: String
    ) {
        val movieId = item.movieId.trim()
        // No fetch happens without an id; such items keep the derived rating.
        if (movieId.isBlank()) return

        val ratingKey = ratingKey(item, nomeOriginal)

        // Checking the cache and marking the key as in flight under one lock means only one thread
        // can start the fetch for a key.
        synchronized(ratingCache) {
            if (ratingCache.containsKey(ratingKey)) return
            if (!ratingInFlight.add(ratingKey)) return
        }

        // Whatever the result, the key ends up cached and leaves the in-flight set, so each key is
        // fetched at most once while the process lives.
        ratingExecutor.execute {
            val tmdbRating = try {
                buscarNotaFilmePorId(movieId)
            } catch (_: Exception) {
                0.0
            }

            val ratingText = if (tmdbRating > 0.0) {
                String.format(Locale.US, "%.1f", tmdbRating)
            } else {
                gerarNotaAleatoriaEstavel(nomeOriginal, extrairAno(nomeOriginal))
            }

            synchronized(ratingCache) {
                ratingCache[ratingKey] = ratingText
                ratingInFlight.remove(ratingKey)
            }

            act.runOnUiThread {
                // Checked on the UI thread, so the text is set only if the holder still shows the
                // movie that asked for it.
                if (holder.boundKey == currentKey) {
                    holder.txtStars.text = ratingText
                }
            }
        }
    }

    /**
     * Combines trimmed id, cleaned name and the year found in the raw name, e.g.
     * "movie_rating|123|Filme Exemplo|2019"; with no year the last part is empty.
     */
    private fun ratingKey(item: MovieItem, nomeOriginal: String): String {
        return "movie_rating|${item.movieId.trim()}|${limparNomeTmdb(nomeOriginal)}|${extrairAno(nomeOriginal) ?: ""}"
    }

    /**
     * The same name and year always give the same score: the hash modulo 20 gives 0.0 to 1.9,
     * which is added to 7.1, so results lie between 7.1 and 9.0.
     */
    private fun gerarNotaAleatoriaEstavel(nomeOriginal: String, ano: Int?): String {
        return try {
            val seed = normalizarTexto(limparNomeTmdb(nomeOriginal)) + "|" + (ano ?: 0)
            // The final coerceIn keeps the score within 7.1 and 9.0 even if this value comes out
            // negative.
            val base = (Math.abs(seed.hashCode()) % 20) / 10.0
            val nota = 7.1 + base
            String.format(Locale.US, "%.1f", nota.coerceIn(7.1, 9.0))
        } catch (_: Exception) {
            "7.8"
        }
    }

    /**
     * Sends a GET through URL.readText on the calling thread, so it must run off the main thread;
     * any error, or a missing vote_average, gives 0.0.
     */
    private fun buscarNotaFilmePorId(movieId: String): Double {
        return try {
            val url = "https://api.themoviedb.org/3/movie/$movieId?api_key=$API_KEY&language=${AppLanguageManager.tmdbLanguage()}"
            val json = URL(url).readText()
            val obj = JSONObject(json)
            obj.optDouble("vote_average", 0.0)
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Turns a list title into a plain name, e.g. "Filme.Exemplo (2019) [Dublado] 1080p" becomes
     * "Filme Exemplo": accents, brackets, year, quality and release tags go, and dots become
     * spaces.
     */
    private fun limparNomeTmdb(nome: String): String {
        return try {
            var s = nome.trim()
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
            s = s.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            s = s.replace(Regex("\\[[^\\]]*]"), " ")
            // Parentheses that begin with a 19xx or 20xx year are kept here; the next step removes
            // the year and the one after clears the empty "( )".
            s = s.replace(Regex("\\((?!19\\d{2}|20\\d{2})[^)]*\\)"), " ")
            s = s.replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
            s = s.replace(Regex("\\(\\s*\\)"), " ")
            s = s.replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(pt-br|ptbr|br|latino)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b"), " ")
            s = s.replace(Regex("(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b"), " ")
            // Runs after the tag patterns, so tags joined by dots or dashes, such as "web-dl", are
            // still matched first.
            s = s.replace(Regex("[._\\-]+"), " ")
            s = s.replace(Regex("\\s+"), " ")
            s.trim()
        } catch (_: Exception) {
            nome.trim()
        }
    }

    /**
     * Returns only the first four-digit 19xx or 20xx standing as its own word, so "1080p" or
     * "12345" never count as a year.
     */
    private fun extrairAno(nome: String): Int? {
        return try {
            Regex("\\b(19\\d{2}|20\\d{2})\\b")
                .find(nome)
                ?.value
                ?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizarTexto(texto: String): String {
        return try {
            var s = texto.lowercase(Locale.getDefault())
            s = Normalizer.normalize(s, Normalizer.Form.NFD)
            s = s.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            // After lowercasing and accent removal, anything outside a to z, digits and space
            // becomes a space, so punctuation does not change the seed.
            s = s.replace(Regex("[^a-z0-9 ]"), " ")
            s = s.replace(Regex("\\s+"), " ")
            s.trim()
        } catch (_: Exception) {
            texto.lowercase(Locale.getDefault()).trim()
        }
    }
}
