/*
 * Binds live channels into a ListView row, with a logo, a name optionally stripped of quality
 * tags, a background for the selected and playing state, and the current EPG program with a
 * progress bar. Selection and playback are tracked both by position and by trimmed URL. Setters
 * first try to rebind only the visible rows they affect and fall back to one coalesced
 * notifyDataSetChanged. The first getView captures the ListView and starts a main-thread loop that
 * rebinds cached EPG every three seconds. Async EPG results only reach a row whose boundStreamId
 * still matches, so recycled rows never show another channel's program.
 */
package com.vellenix.plus

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

/**
 * getCount and getItem read the private items field rather than ArrayAdapter's list, so setItems
 * can swap the data without touching the superclass. Resource 0 is never used because getView
 * inflates its own layout.
 */
class LiveChannelAdapter(
    ctx: Context,
    items: List<LiveItem>,
    private val onChannelClick: ((LiveItem, Int) -> Unit)? = null,
    private val onChannelOpenFullscreen: ((LiveItem, Int) -> Unit)? = null
) : ArrayAdapter<LiveItem>(ctx, 0, items) {

    /**
     * Every position lookup reads this list, including findPositionByUrl, refreshRows and the EPG
     * loop. setItems is the only place that replaces it.
     */
    private var items: List<LiveItem> = items

    /**
     * -1 means no selection. A value that falls outside the visible range simply matches no row in
     * bindRowState or refreshRows.
     */
    private var selectedPosition = -1
    private var currentPlayingUrl: String = ""
    /**
     * Cached index of currentPlayingUrl in items, or -1. setItems recomputes it whenever the list
     * changes, because the same URL can move to another index.
     */
    private var currentPlayingPosition = -1

    /**
     * Set from getView's parent and then used to find the visible children. A non-ListView parent
     * leaves it null, which disables refreshRows, isListInLayout and the EPG loop.
     */
    private var attachedListView: ListView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lets scheduleUiRefresh post only one notifyDataSetChanged no matter how many calls arrive
     * before it runs.
     */
    private var pendingUiRefresh = false
    /**
     * True while progressRefreshRunnable is queued. The runnable clears it when the list is gone,
     * so the next getView restarts the loop.
     */
    private var progressLoopStarted = false
    /**
     * Glide decode size for a 46dp logo, so density 2.0 gives 92px. The minimum is 1px so override
     * never receives 0.
     */
    private val logoSizePx = (context.resources.displayMetrics.density * 46f).roundToInt().coerceAtLeast(1)

    var onRequestEpgFocus: (() -> Unit)? = null

    /**
     * Reschedules itself for as long as the list is attached. During a layout pass it retries
     * after 120 ms instead of rebinding, and otherwise it refreshes and waits 3000 ms.
     */
    private val progressRefreshRunnable = object : Runnable {
        override fun run() {
            val listView = attachedListView
            if (listView == null || !listView.isAttachedToWindow) {
                progressLoopStarted = false
                return
            }
            if (!isListInLayout()) {
                refreshVisibleEpgRows()
                mainHandler.postDelayed(this, 3000)
            } else {
                mainHandler.postDelayed(this, 120)
            }
        }
    }

    private val glideOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.tmdb_placeholder)
        .error(R.drawable.tmdb_placeholder)
        .fallback(R.drawable.tmdb_placeholder)
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .transform(RoundedCorners(18))

    /**
     * These four drawables are created on first use and shared by every row. They are only touched
     * on the main thread, hence LazyThreadSafetyMode.NONE, and they must never be mutated after
     * creation or all rows would change.
     */
    private val defaultChannelBackground: GradientDrawable by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(selected = false, playing = false)
    }

    private val selectedChannelBackground: GradientDrawable by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(selected = true, playing = false)
    }

    private val playingChannelBackground: GradientDrawable by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(selected = false, playing = true)
    }

    private val playingSelectedChannelBackground: GradientDrawable by lazy(LazyThreadSafetyMode.NONE) {
        buildChannelBackground(selected = true, playing = true)
    }

    /**
     * Builds a fresh accent progress drawable on each call with a translucent white track. Any
     * exception from AppAccentManager or the tint setters is swallowed, so the bar keeps its
     * previous look.
     */
    private fun applyEpgProgressTheme(progress: android.widget.ProgressBar?) {
        if (progress == null) return

        runCatching {
            val color = AppAccentManager.getAccentColor(context)
            progress.tag = "accentProgress"
            val drawable = AppAccentManager.createAccentProgressDrawable(
                context,
                Color.parseColor("#44FFFFFF"),
                color,
                0
            )
            progress.progressDrawable = drawable
            runCatching {
                progress.progressTintList = ColorStateList.valueOf(color)
                progress.indeterminateTintList = ColorStateList.valueOf(color)
            }
            progress.invalidate()
        }
    }

    /**
     * Passing the same list instance does nothing. A list of equal size whose six identity fields
     * match at every index is adopted silently without a redraw, because the visible rows would
     * bind the same. Note that selectedPosition is never remapped here.
     */
    fun setItems(novos: List<LiveItem>) {

        if (items === novos) return

        if (items.size == novos.size) {
            var same = true

            for (i in items.indices) {
                val a = items[i]
                val b = novos[i]

                if (
                    a.url != b.url ||
                    a.nome != b.nome ||
                    a.logo != b.logo ||
                    a.categoria != b.categoria ||
                    a.streamId != b.streamId ||
                    a.epgChannelId != b.epgChannelId
                ) {
                    same = false
                    break
                }
            }

            if (same) {
                items = novos
                currentPlayingPosition = findPositionByUrl(currentPlayingUrl)
                return
            }
        }

        items = novos
        currentPlayingPosition = findPositionByUrl(currentPlayingUrl)
        notifyDataSetChanged()
    }

    /**
     * The URL is trimmed so it compares equal to the trimmed item URLs in findPositionByUrl and
     * bindRowState. The old playing row, the new one and the selected row are rebound together.
     * For example, a move from row 3 to row 7 calls refreshRows(3, 7, selected).
     */
    fun setCurrentPlayingUrl(url: String) {
        val cleanUrl = url.trim()

        if (currentPlayingUrl == cleanUrl) return

        val oldPlaying = currentPlayingPosition

        currentPlayingUrl = cleanUrl
        currentPlayingPosition = findPositionByUrl(cleanUrl)

        // False means nothing visible was rebound, either because there is no list, a layout is
        // running or the rows are offscreen. In that case a full refresh is queued instead.
        if (!refreshRows(oldPlaying, currentPlayingPosition, selectedPosition)) {
            scheduleUiRefresh()
        }
    }

    /**
     * The old row loses its selected background and the new one gains it. currentPlayingPosition
     * is passed along so a playing row stays combined with selection correctly.
     */
    fun setSelectedPosition(position: Int) {
        if (this.selectedPosition == position) return
        val old = this.selectedPosition
        this.selectedPosition = position
        if (!refreshRows(old, position, currentPlayingPosition)) {
            scheduleUiRefresh()
        }
    }

    /**
     * Runs on the next main-loop turn. If the list is still laying out, notifyDataSetChanged waits
     * a further 48 ms. Exceptions from the notify call are discarded.
     */
    private fun scheduleUiRefresh() {
        if (pendingUiRefresh) return
        pendingUiRefresh = true

        mainHandler.post {
            pendingUiRefresh = false

            if (isListInLayout()) {
                mainHandler.postDelayed({
                    try {
                        notifyDataSetChanged()
                    } catch (_: Exception) {}
                }, 48)
            } else {
                try {
                    notifyDataSetChanged()
                } catch (_: Exception) {}
            }
        }
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): LiveItem = items[position]

    /**
     * Uses the positive stream id when one resolves, and otherwise the hash of "url|nome". Two
     * entries with the same URL and name therefore share an id even though hasStableIds reports
     * true.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        val streamId = EpgManager.resolveStreamId(item)

        return if (streamId > 0) {
            streamId.toLong()
        } else {
            "${item.url}|${item.nome}".hashCode().toLong()
        }
    }

    override fun hasStableIds(): Boolean = true

    /**
     * Recycles or inflates the row, resets it, loads the logo, applies the state background, wires
     * the click listeners and finally binds the EPG. The list reference and the progress loop are
     * set up on every call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (parent is ListView) {
            attachedListView = parent
        }

        ensureProgressLoop()

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_live_channel, parent, false)

            holder = ViewHolder(
                img = view.findViewById(R.id.imgLogo),
                txt = view.findViewById(R.id.txtName),
                txtEpgNow = view.findViewById(R.id.txtEpgNow),
                epgProgress = view.findViewById(R.id.progressEpgNow),
                root = view.findViewById(R.id.borderContainer)
            )

            view.tag = holder
        } else {
            view = convertView
            // A recycled view without a ViewHolder tag gets one built from its children, so the
            // cast never fails.
            holder = convertView.tag as? ViewHolder
                ?: ViewHolder(
                    img = convertView.findViewById(R.id.imgLogo),
                    txt = convertView.findViewById(R.id.txtName),
                    txtEpgNow = convertView.findViewById(R.id.txtEpgNow),
                    epgProgress = convertView.findViewById(R.id.progressEpgNow),
                    root = convertView.findViewById(R.id.borderContainer)
                ).also {
                    convertView.tag = it
                }
        }

        applyEpgProgressTheme(holder.epgProgress)

        val item = getItem(position)
        val root = holder.root
        val img = holder.img
        val txt = holder.txt

        // The row and its children never take focus, so the ListView keeps D-pad focus and its own
        // selected position. Only root handles clicks.
        view.isFocusable = false
        view.isFocusableInTouchMode = false

        if (view is ViewGroup) {
            view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        root.isFocusable = false
        root.isFocusableInTouchMode = false
        root.isClickable = true

        val nome = item.nome.trim()
        val nomeLimpo = limparQualidadeCanal(nome)

        // The show_channel_quality preference defaults to true and is read on every bind. When it
        // is true, the cleaned name is shown: "Globo HD [BR]" loses "[BR]" and "HD" and becomes
        // "GLOBO".
        val textoFinal = if (shouldShowChannelQuality()) {
            nomeLimpo.uppercase(Locale.getDefault())
        } else {
            nome.uppercase(Locale.getDefault())
        }

        txt.text = textoFinal
        txt.isSingleLine = true
        txt.maxLines = 1
        txt.textSize = 18f
        txt.ellipsize = TextUtils.TruncateAt.END
        txt.marqueeRepeatLimit = -1
        // Marquee never runs because the view is never selected; bindRowState keeps it that way on
        // every rebind.
        txt.isSelected = false
        txt.setHorizontallyScrolling(true)

        // The stream id is recorded before any EPG work, so async callbacks and the refresh loop
        // can reject stale results. The reset clears a program left over from a recycled row.
        holder.boundStreamId = EpgManager.resolveStreamId(item)
        resetEpgVisual(holder)

        val logoUrl = RemoteImageFailureGuard.sanitize(item.logo.trim())
        // img.tag holds the last requested logo URL, so rebinding the same channel skips a reload.
        // A blank URL clears any pending Glide request and nulls the tag, so the next non-blank
        // URL always loads.
        val currentTag = img.tag as? String

        if (logoUrl.isNotBlank() && currentTag != logoUrl) {
            img.tag = logoUrl

            Glide.with(context)
                .load(logoUrl)
                .thumbnail(0.25f)
                .override(logoSizePx, logoSizePx)
                .listener(RemoteImageFailureGuard.drawableListener(logoUrl))
                .apply(glideOptions)
                .into(img)
        } else if (logoUrl.isBlank()) {
            try {
                Glide.with(context).clear(img)
            } catch (_: Exception) {}

            img.setImageResource(R.drawable.tmdb_placeholder)
            img.tag = null
        }

        bindRowState(root, txt, position, item)

        // Both listeners capture this bind's item and position and are replaced on each rebind.
        // The long-click handler returns true, so the event is consumed even when no callback is
        // set.
        root.setOnClickListener {
            onChannelClick?.invoke(item, position)
        }

        root.setOnLongClickListener {
            onChannelOpenFullscreen?.invoke(item, position)
            true
        }

        bindEpgNow(holder, item)

        return view
    }

    private fun bindRowState(root: View, titleView: TextView, position: Int, item: LiveItem) {
        // A row counts as selected either through the adapter's own index or through the
        // ListView's selection. It counts as playing either by cached index or by trimmed URL, so
        // every row sharing the playing URL is highlighted.
        val listSelected = position == selectedPosition || attachedListView?.selectedItemPosition == position
        val isCurrentPlaying = position == currentPlayingPosition || item.url.trim() == currentPlayingUrl

        root.isSelected = listSelected
        root.isActivated = listSelected
        root.alpha = 1f
        root.scaleX = 1f
        root.scaleY = 1f
        root.background = when {
            listSelected && isCurrentPlaying -> playingSelectedChannelBackground
            listSelected -> selectedChannelBackground
            isCurrentPlaying -> playingChannelBackground
            else -> defaultChannelBackground
        }
        // Mantém o título sem marquee, cortado com reticências no fim.
        titleView.isSelected = false
        titleView.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Returns the first index whose trimmed URL equals the given value, which callers pass already
     * trimmed. A blank URL never matches anything.
     */
    private fun findPositionByUrl(url: String): Int {
        if (url.isBlank()) return -1

        items.forEachIndexed { index, item ->
            if (item.url.trim() == url) return index
        }

        return -1
    }

    /**
     * Rebinds only row state for the given positions, with duplicates removed. It returns true if
     * at least one visible row was updated. Child index is position minus first, so with first =
     * 10, position 12 maps to child 2. A position of -1 is skipped by the range check.
     */
    private fun refreshRows(vararg positions: Int): Boolean {
        val listView = attachedListView ?: return false
        if (isListInLayout()) return false

        val first = listView.firstVisiblePosition
        val last = listView.lastVisiblePosition
        if (first == AdapterView.INVALID_POSITION || last < first) return false

        var refreshed = false
        positions.toSet().forEach { position ->
            if (position !in first..last) return@forEach
            val child = listView.getChildAt(position - first) ?: return@forEach
            val holder = child.tag as? ViewHolder ?: return@forEach
            val item = items.getOrNull(position) ?: return@forEach
            bindRowState(holder.root, holder.txt, position, item)
            refreshed = true
        }
        return refreshed
    }

    /**
     * Starts the loop at most once until the runnable itself clears the flag.
     */
    private fun ensureProgressLoop() {
        if (progressLoopStarted) return
        progressLoopStarted = true
        mainHandler.post(progressRefreshRunnable)
    }

    /**
     * Reads only the EPG cache and never fetches. It skips rows whose holder is bound to a
     * different or non-positive stream id, so the loop cannot overwrite a recycled row.
     */
    private fun refreshVisibleEpgRows() {
        val listView = attachedListView ?: return
        val first = listView.firstVisiblePosition
        val last = listView.lastVisiblePosition

        if (first == AdapterView.INVALID_POSITION || last < first) return

        for (position in first..last) {
            val child = listView.getChildAt(position - first) ?: continue
            val holder = child.tag as? ViewHolder ?: continue
            val item = items.getOrNull(position) ?: continue
            val streamId = EpgManager.resolveStreamId(item)
            if (holder.boundStreamId != streamId || streamId <= 0) continue

            EpgManager.getCachedEpg(streamId)?.let { entry ->
                bindEpg(holder, entry, streamId)
            }
        }
    }

    /**
     * boundStreamId is -1 until getView resolves it. It is the only guard against late EPG
     * results.
     */
    data class ViewHolder(
        val img: ImageView,
        val txt: TextView,
        val txtEpgNow: TextView?,
        val epgProgress: ProgressBar?,
        val root: View,
        var boundStreamId: Int = -1
    )

    /**
     * Selection wins over playing for both fill and stroke. The fill is black at alpha 128, 112 or
     * 102. The stroke is a 2dp opaque red, a 1dp translucent red, or a 1dp faint white.
     */
    private fun buildChannelBackground(selected: Boolean, playing: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(
                when {
                    selected -> Color.argb(128, 0, 0, 0)
                    playing -> Color.argb(112, 0, 0, 0)
                    else -> Color.argb(102, 0, 0, 0)
                }
            )
            if (selected) {
                setStroke(dp(2), Color.rgb(255, 32, 32))
            } else if (playing) {
                setStroke(dp(1), Color.argb(190, 255, 32, 32))
            } else {
                setStroke(dp(1), Color.argb(38, 255, 255, 255))
            }
        }
    }

    /**
     * Rounds to pixels with a minimum of 1, so dp(1) never collapses to 0 on low-density screens.
     */
    private fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
    }

    private fun shouldShowChannelQuality(): Boolean {
        return context
            .getSharedPreferences("player", Context.MODE_PRIVATE)
            .getBoolean("show_channel_quality", true)
    }

    /**
     * Strips accents, all bracketed or parenthesized text, and whole-word resolution, codec,
     * audio, language and live tags. It then replaces runs of two or more separator characters and
     * collapses spaces. For example, "Esporte (Alt) FHD" becomes "Esporte". A null or blank name
     * yields "".
     */
    private fun limparQualidadeCanal(nome: String?): String {
        if (nome.isNullOrBlank()) return ""

        var out = nome

        out = Normalizer.normalize(out, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

        out = out.replace("\\[[^\\]]+\\]".toRegex(), " ")
        out = out.replace("\\(([^)]+)\\)".toRegex(), " ")
        out = out.replace("(?i)\\b(fhd|full\\s*hd|fullhd|uhd|4k|8k|2k|hd|sd)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(1080p|1080|720p|720|480p|480|240p|240)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(h\\.\\s?265|h265|hevc|x265|av1|h\\.\\s?264|h264|x264)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(aac|ac3|eac3|ddp|dd|dolby|dts|atmos)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(legendado|dublado|dual\\s*audio|dual|audio\\s*pt|audio\\s*br|pt\\-br|ptbr|br)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(online|ao\\s*vivo|live)\\b".toRegex(), " ")
        out = out.replace("(?i)\\b(tv aberta|aberta|nacional)\\b".toRegex(), " ")
        out = out.replace("[|._\\-]{2,}".toRegex(), " ")
        out = out.replace("\\s+".toRegex(), " ")

        return out.trim()
    }

    // ==== INÍCIO - GUIA DE PROGRAMAÇÃO NA LISTA DE CANAIS ====
    private fun bindEpgNow(holder: ViewHolder, item: LiveItem) {
        val txtEpgNow = holder.txtEpgNow ?: return
        val epgProgress = holder.epgProgress
        val streamId = EpgManager.resolveStreamId(item)

        if (streamId <= 0) {
            resetEpgVisual(holder)
            return
        }

        val cached = EpgManager.getCachedEpg(streamId)

        if (cached != null) {
            bindEpg(holder, cached, streamId)
            return
        }

        val credentials = AuthSessionManager.getSavedCredentials(context)

        if (!credentials.isComplete()) {
            resetEpgVisual(holder)
            return
        }

        txtEpgNow.visibility = View.GONE
        epgProgress?.visibility = View.GONE

        EpgManager.fetchEpgAsync(
            channel = item,
            dns = credentials.dns,
            user = credentials.username,
            pass = credentials.password
        ) { entry ->
            applyEpgRowUpdate(holder, streamId) {
                if (entry == null) {
                    resetEpgVisual(holder)
                } else {
                    bindEpg(holder, entry, streamId)
                }
            }
        }
    }

    /**
     * Ignores entries for a stream the holder no longer shows, and resets the row when the program
     * name is blank. The text reads like "Jornal  •  20:00 - 21:00", and the times are omitted
     * when both are blank.
     */
    fun bindEpg(holder: ViewHolder, entry: EpgManager.EpgEntry, streamId: Int) {
        if (holder.boundStreamId != streamId) return

        val programName = entry.currentProgram?.trim() ?: ""

        if (programName.isBlank()) {
            resetEpgVisual(holder)
            return
        }

        holder.txtEpgNow?.apply {
            textSize = 13f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.parseColor("#D0FFFFFF"))

            val txtFinal = buildString {
                append(programName)

                val horario = buildString {
                    append(entry.currentStart)
                    if (entry.currentStart.isNotBlank() && entry.currentEnd.isNotBlank()) {
                        append(" - ")
                    }
                    append(entry.currentEnd)
                }.trim()

                if (horario.isNotBlank()) {
                    append("  •  ")
                    append(horario)
                }
            }

            text = txtFinal
            visibility = View.VISIBLE
        }

        holder.epgProgress?.apply {
            applyEpgProgressTheme(this)
            max = 1000
            // The fraction scales to a 0..1000 range, so 0.4237 becomes 424. Values outside 0..1
            // are clamped.
            progress = (EpgManager.getProgramProgress(entry) * 1000f)
                .roundToInt()
                .coerceIn(0, 1000)
            visibility = View.VISIBLE
        }
    }

    /**
     * Hides both EPG views and zeroes the bar. The theme is reapplied so a later bindEpg shows the
     * accent colour.
     */
    fun resetEpgVisual(holder: ViewHolder) {
        holder.txtEpgNow?.apply {
            text = ""
            visibility = View.GONE
        }

        holder.epgProgress?.apply {
            applyEpgProgressTheme(this)
            max = 1000
            progress = 0
            visibility = View.GONE
        }
    }

    /**
     * Runs the action on the main thread only if the holder still shows streamId. When the list is
     * laying out, the check is repeated after the 32 ms delay, because the row may be rebound in
     * between.
     */
    private fun applyEpgRowUpdate(holder: ViewHolder, streamId: Int, action: () -> Unit) {
        mainHandler.post {
            if (holder.boundStreamId != streamId) return@post
            if (isListInLayout()) {
                mainHandler.postDelayed({
                    if (holder.boundStreamId != streamId) return@postDelayed
                    action()
                }, 32)
            } else {
                action()
            }
        }
    }

    /**
     * Without a list, or if the query throws, this reports no layout, so callers proceed
     * immediately.
     */
    private fun isListInLayout(): Boolean {
        val listView = attachedListView ?: return false
        return try {
            listView.isInLayout
        } catch (_: Exception) {
            false
        }
    }
    // ==== FIM - GUIA DE PROGRAMAÇÃO NA LISTA DE CANAIS ====
}
