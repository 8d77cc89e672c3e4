package com.vellenix.plus

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

class SeriesDetailsActivity : LocalizedActivity() {

    private lateinit var prefs: SharedPreferences
    private var ultimaSeason = -1
    private var didInitialFocus = false

    private lateinit var btnFavHeartSerie: ImageButton
    private lateinit var repo: IPTVRepo

    private lateinit var seasonContainer: LinearLayout
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var episodeAdapter: SeriesEpisodeCardAdapter
    /**
     * A single worker runs episode loads one at a time, in the order they were submitted.
     */
    private val episodesExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val episodesLoadGeneration = AtomicInteger(0)

    private var serieName: String = ""

    private fun selecionarSeasonUI(season: Int, focusEpisodes: Boolean) {
        for (idx in 0 until seasonContainer.childCount) {
            val child = seasonContainer.getChildAt(idx)
            child.isSelected = false
        }

        // If no button matches, no season stays selected.
        findSeasonBtn(season)?.isSelected = true

        ultimaSeason = season
        salvarUltimaSeasonCache(season)

        carregarEpisodiosHorizontal(season, requestFocusAfterBuild = focusEpisodes)
    }

    /**
     * Resolve a melhor posição de foco a partir da lista pronta (modelos), sem repetir heurísticas.
     * Ordem: último episódio tocado na temporada → último tocado global (mesma temporada) → primeiro não assistido.
     */
    private fun resolveFocusIndexFromModels(
        season: Int,
        models: List<SeriesEpisodeCardModel>
    ): Int {
        if (models.isEmpty()) return 0

        val lastUrlSeason = safePrefString(keyLastUrlPerSeason(season))
        val lastUrlGlobal = safePrefString(keyLastUrl())
        val lastSeasonGlobal = safePrefInt(keyLastSeasonNum(), -1)

        fun watchedModel(model: SeriesEpisodeCardModel): Boolean = model.watched

        if (lastUrlSeason.isNotBlank()) {
            val idx = models.indexOfFirst { model ->
                montarUrlFinal(model.item.url) == lastUrlSeason &&
                    !watchedModel(model)
            }
            if (idx >= 0) return idx
        }

        // The global last URL counts only when it was stored for this same season.
        if (lastUrlGlobal.isNotBlank() && lastSeasonGlobal == season) {
            val idx = models.indexOfFirst { model ->
                montarUrlFinal(model.item.url) == lastUrlGlobal &&
                    !watchedModel(model)
            }
            if (idx >= 0) return idx
        }
        // An empty list, or one where every episode is watched, focuses index 0.
        return models.indexOfFirst { !it.watched }.takeIf { it >= 0 } ?: 0
    }

    private fun resolveFocusIndexBest(season: Int, list: List<EpisodeItem>): Int {
        if (list.isEmpty()) return 0

        val lastUrlSeason = safePrefString(keyLastUrlPerSeason(season))
        val lastUrlGlobal = safePrefString(keyLastUrl())
        val lastSeasonGlobal = safePrefInt(keyLastSeasonNum(), -1)

        if (lastUrlSeason.isNotBlank()) {
            val idx = list.indexOfFirst {
                montarUrlFinal(it.url) == lastUrlSeason && !isEpisodeWatched(it)
            }
            if (idx >= 0) return idx
        }

        if (lastUrlGlobal.isNotBlank() && lastSeasonGlobal == season) {
            val idx = list.indexOfFirst {
                montarUrlFinal(it.url) == lastUrlGlobal && !isEpisodeWatched(it)
            }
            if (idx >= 0) return idx
        }

        return list.indexOfFirst { !isEpisodeWatched(it) }
            .takeIf { it >= 0 }
            ?: 0
    }

    private fun tryInitialFocusContinuar() {
        if (didInitialFocus) return

        val lastSeason = carregarUltimaSeasonCache()

        // With no cached season (0 or below), focus goes to the favourite button.
        if (lastSeason <= 0) {
            btnFavHeartSerie.requestFocus()
            didInitialFocus = true
            return
        }

        // já renderiza UI naquela temporada e tenta focar no último assistido
        selecionarSeasonUI(lastSeason, focusEpisodes = true)

        didInitialFocus = true
    }

    private fun findSeasonBtn(season: Int): View? {
        for (i in 0 until seasonContainer.childCount) {
            val child = seasonContainer.getChildAt(i)
            if (child is Button) {
                val t = child.text?.toString().orEmpty()
                // Season 3 matches button text containing "03". The first such button wins.
                if (t.contains(season.toString().padStart(2, '0'))) return child
            }
        }
        return null
    }

    private fun safePrefString(key: String, fallback: String = ""): String {
        // A ClassCastException means the key holds another type, so the raw value is read instead.
        // Any other failure is rethrown by getOrThrow.
        return runCatching {
            prefs.getString(key, fallback) ?: fallback
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            prefs.all[key]?.toString() ?: fallback
        }.getOrThrow()
    }

    private fun safePrefInt(key: String, fallback: Int = -1): Int {
        return runCatching {
            prefs.getInt(key, fallback)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            // Other number types are truncated, so a stored 2.9f gives 2. Text that is not an
            // integer gives the fallback.
            when (val value = prefs.all[key]) {
                is Int -> value
                is Long -> value.toInt()
                is Float -> value.toInt()
                is Double -> value.toInt()
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: fallback
                else -> fallback
            }
        }.getOrThrow()
    }

    private fun safePrefBoolean(key: String): Boolean {
        return runCatching {
            prefs.getBoolean(key, false)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            when (val value = prefs.all[key]) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
        }.getOrThrow()
    }

    private fun safePrefLong(key: String): Long {
        return runCatching {
            // Negative stored values are clamped to 0, so positions and durations are never below
            // zero.
            prefs.getLong(key, 0L).coerceAtLeast(0L)
        }.recoverCatching { e ->
            if (e !is ClassCastException) throw e
            when (val value = prefs.all[key]) {
                is Number -> value.toLong().coerceAtLeast(0L)
                is String -> value.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                else -> 0L
            }
        }.getOrThrow()
    }

    /**
     * The raw URL and the built URL may be stored under different keys. Blank entries are dropped,
     * and when both forms are equal the key is read only once.
     */
    private fun episodeUrls(ep: EpisodeItem): List<String> =
        buildList {
            add(ep.url.trim())
            add(montarUrlFinal(ep.url).trim())
        }.filter { it.isNotBlank() }.distinct()

    private fun isEpisodeWatched(ep: EpisodeItem, watchedKeys: Set<String>? = null): Boolean {
        val key = "${ep.season}:${ep.episode}"
        val urlDone = episodeUrls(ep).any { safePrefBoolean("series_done_$it") }
        // When a watched set is given, the repo is not queried. Only the set and the URL flags
        // decide.
        if (watchedKeys != null) {
            return key in watchedKeys || urlDone
        }
        // A repo failure counts as not watched.
        return urlDone || try {
            repo.isEpisodeWatched(serieName.trim(), ep.season, ep.episode)
        } catch (_: Exception) {
            false
        }
    }

    private fun getEpisodePercent(
        ep: EpisodeItem,
        watchedKeys: Set<String>? = null,
        continuePositions: Map<String, Long>? = null
    ): Int {
        return try {
            // This return leaves the whole function with 100, not just the try block.
            if (isEpisodeWatched(ep, watchedKeys)) return 100

            val urls = episodeUrls(ep)
            if (urls.isEmpty()) return 0
            var best = 0L
            var dur = 0L

            for (url in urls) {
                val pos = safePrefLong("series_pos_$url")
                // A position in the supplied map takes the place of a repo lookup for that URL.
                val roomPos = continuePositions?.get(url)
                    ?: try {
                        repo.getContinueWatchingPosition("series", url)
                    } catch (_: Exception) {
                        0L
                    }
                val duration = safePrefLong("series_dur_$url")

                // The furthest position from any key or source wins. The longest stored duration
                // is the divisor.
                best = maxOf(best, pos, roomPos)
                dur = maxOf(dur, duration)
            }

            if (dur > 0 && best > 0) {
                // For example, best 5820 and dur 6000 give 97, which is reported as 100.
                val percent = ((best * 100.0) / dur).toInt().coerceIn(0, 100)

                // Near the end counts as fully watched
                if (percent >= 97) 100 else percent
            } else 0
        } catch (_: Exception) {
            0
        }
    }

    private fun setupEpisodesRecycler() {
        episodeAdapter = SeriesEpisodeCardAdapter { pos, _ -> abrirPlayer(pos) }

        episodesRecycler.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            false
        ).apply {
            initialPrefetchItemCount = 6
        }

        episodesRecycler.adapter = episodeAdapter
        episodesRecycler.setHasFixedSize(true)
        episodesRecycler.itemAnimator = null
        episodesRecycler.isNestedScrollingEnabled = false

        // This keeps up to 18 spare views of view type 0.
        episodesRecycler.recycledViewPool.setMaxRecycledViews(0, 18)
        episodesRecycler.setItemViewCacheSize(8)
        // Children take focus before the list itself does.
        episodesRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    private fun carregarEpisodiosHorizontal(season: Int, requestFocusAfterBuild: Boolean) {
        // A finishing activity or a shut-down executor gets no new load, and no generation is
        // consumed.
        if (isFinishing || isDestroyed || episodesExecutor.isShutdown) return
        // Each request takes a fresh number before it is queued, so a later call leaves an earlier
        // task holding a value that no longer equals the counter.
        val generation = episodesLoadGeneration.incrementAndGet()
        try {
            episodesExecutor.execute {
                carregarEpisodiosHorizontalTask(generation, this, season, requestFocusAfterBuild)
            }
        } catch (_: RejectedExecutionException) {
            // Executor no longer accepts tasks; the load is skipped.
        }
    }

}
