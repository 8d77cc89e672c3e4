package com.vellenix.plus

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class SeriesDetailsActivity : LocalizedActivity() {
    private val handler = Handler(
        Looper.getMainLooper()
    )
    private val episodesLoadGeneration = AtomicInteger(0)
    private lateinit var repo: IPTVRepo
    private lateinit var seasonScroll: HorizontalScrollView

    private var serieName: String = ""
    private var posterRecebido: String = ""
    private var seriesIdRecebido: String = ""

    private lateinit var episodesRecycler: RecyclerView
    private lateinit var episodeAdapter: SeriesEpisodeCardAdapter

    private var lastEpisodesCache: List<EpisodeItem> = emptyList()
    private var currentSeasonEpisodes: List<EpisodeItem> = emptyList()

    private fun carregarEpisodiosHorizontalLoad(gen: Int, season: Int, focarPrimeiro: Boolean) {
        try {
            // A newer load bumps the generation; stale results are dropped.
            if (gen != episodesLoadGeneration.get()) return
            val lista = if (season > 0) {
                lastEpisodesCache.filter { it.season == season }
            } else {
                lastEpisodesCache
            }
            // Episodes with a positive season and episode number are keyed by "season_episode".
            // Others are keyed by their cleaned URL. putIfAbsent keeps the first copy of each key.
            val dedup = LinkedHashMap<String, EpisodeItem>(lista.size.coerceAtLeast(16))
            for (ep in lista) {
                val key = if (ep.season > 0 && ep.episode > 0) {
                    "${ep.season}_${ep.episode}"
                } else {
                    "u_${cleanUrl(ep.url)}"
                }
                dedup.putIfAbsent(key, ep)
            }
            // Cleaned URL is the last tie-breaker, so unnumbered items (season or episode 0) still
            // get a stable order.
            val ordered = dedup.values.sortedWith(
                compareBy<EpisodeItem> { it.season }.thenBy { it.episode }.thenBy { cleanUrl(it.url) }
            )
            // Deduping and sorting take time, so the generation is checked again before the
            // repository reads.
            if (gen != episodesLoadGeneration.get()) return

            // If a lookup fails, an empty result is used so cards still render, just without
            // progress.
            val watchedKeys = try {
                repo.getWatchedEpisodeKeys(serieName.trim())
            } catch (_: Exception) {
                emptySet<String>()
            }
            val continuePositions = try {
                repo.getContinueWatchingPositions("series")
            } catch (_: Exception) {
                emptyMap<String, Long>()
            }
            val lastContinueUrl = safePrefString(keyLastUrlPerSeason(season))
            val globalLastUrl = safePrefString(keyLastUrl())
            val globalLastSeason = safePrefInt(keyLastSeasonNum(), -1)
            val models = ArrayList<SeriesEpisodeCardModel>(ordered.size)
            for (ep in ordered) {
                if (gen != episodesLoadGeneration.get()) return
                val watched = isEpisodeWatched(ep, watchedKeys)
                val percent = getEpisodePercent(ep, watchedKeys, continuePositions)
                val epUrlFinal = montarUrlFinal(ep.url)
                // The global last-played URL only counts when it was saved for this same season.
                val isLast = (epUrlFinal == lastContinueUrl) ||
                    (epUrlFinal == globalLastUrl && globalLastSeason == season)
                val hasSaved = episodeUrls(ep).any { u ->
                    (continuePositions[u] ?: 0L) > 0L || safePrefLong("series_pos_$u") > 0L
                }
                // A watched episode is never marked as continue, even if a saved position exists.
                val isContinue = !watched && ((percent in 1..99) || hasSaved || isLast)
                models.add(
                    SeriesEpisodeCardModel(
                        ep,
                        watched || percent >= 100,
                        percent,
                        isContinue
                    )
                )
            }
            // With no models the range is 0..0, so the index becomes 0. The empty case is handled
            // on the main thread.
            val focusIndex = resolveFocusIndexFromModels(season, models)
                .coerceIn(0, (models.size - 1).coerceAtLeast(0))
            handler.post {
                // Checked again on the main thread, because a newer load or finishing the activity
                // may happen while this post is queued.
                if (gen != episodesLoadGeneration.get() || isFinishing || isDestroyed) return@post
                currentSeasonEpisodes = ordered
                episodeAdapter.submitList(models) {
                    // submitList applies its diff asynchronously, so a newer load may have started
                    // before this callback runs.
                    if (gen != episodesLoadGeneration.get()) return@submitList
                    // With no episodes in the list, focus goes back to the selected season button.
                    if (models.isEmpty()) {
                        lastSelectedSeasonBtn?.requestFocus()
                        return@submitList
                    }
                    val focusPos = focusIndex.coerceIn(0, models.lastIndex)
                    episodesRecycler.scrollToPosition(focusPos)
                    if (focarPrimeiro) {
                        focusEpisodePosition(focusPos)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun episodeCacheKey(): String {
        // Prefers the series ID and falls back to the series name when the ID is blank.
        return if (seriesIdRecebido.isBlank()) serieName else seriesIdRecebido
    }

    private fun episodeDisplayTitle(ep: EpisodeItem, tmdbName: String?): String {
        val rawTitle = tmdbName?.trim().orEmpty().ifBlank { ep.title.trim() }
        return if (rawTitle.isNotBlank()) {
            "E${ep.episode.toString().padStart(2, '0')} • $rawTitle"
        } else {
            "E${ep.episode.toString().padStart(2, '0')}"
        }
    }

    private var lastSelectedSeasonBtn: View? = null

    /**
     * The target view holder may not be laid out yet. Focus is retried up to 6 more times, 60 ms
     * apart.
     */
    private fun focusEpisodePosition(position: Int, attempt: Int = 0) {
        if (position < 0 || episodeAdapter.itemCount <= 0 || isFinishing || isDestroyed) return
        val safePos = position.coerceIn(0, episodeAdapter.itemCount - 1)
        (episodesRecycler.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(safePos, dp(4))
            ?: episodesRecycler.scrollToPosition(safePos)
        episodesRecycler.post {
            val holder = episodesRecycler.findViewHolderForAdapterPosition(safePos)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else if (attempt < 6) {
                episodesRecycler.postDelayed(
                    { focusEpisodePosition(safePos, attempt + 1) },
                    60L
                )
            }
        }
    }

    private fun smoothScrollSeasonToChild(v: View) {
        try {
            seasonScroll.post {
                // Leaves 40 px before the button, clamped so the scroll never goes negative.
                val targetX = (v.left - 40).coerceAtLeast(0)
                seasonScroll.smoothScrollTo(targetX, 0)
            }
        } catch (_: Exception) {
        }
    }

    private fun abrirEscolhaDownloadEpisodio() {
        val btnDownload = findViewByIdOrNull<Button>(R.id.btnSeriesDownload)
        btnDownload?.isEnabled = false

        thread {
            // Runs off the main thread because resolving episodes may hit local storage or the
            // API.
            val episodios = if (lastEpisodesCache.isNotEmpty()) lastEpisodesCache else resolveEpisodesPreferLocalThenApi()
            // Downloads need a URL and a real season/episode number. Entries that point at the
            // same cleaned URL are collapsed into one.
            val candidatos = episodios
                .filter { ep -> ep.url.isNotBlank() && ep.season > 0 && ep.episode > 0 }
                .distinctBy { cleanUrl(it.url) }
                .sortedWith(
                    compareBy<EpisodeItem> { it.season }
                        .thenBy { it.episode }
                )

            handler.post {
                // Re-enabled before the empty check so the button never stays disabled.
                btnDownload?.isEnabled = true
                if (candidatos.isEmpty()) {
                    android.widget.Toast.makeText(
                        this,
                        "Nenhum episódio encontrado para baixar",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    return@post
                }

                val labels = candidatos.map { ep ->
                    val displayTitle = try {
                        repo.getEpisodeTmdbInfo(episodeCacheKey(), ep.season, ep.episode)?.name
                    } catch (_: Exception) {
                        null
                    }
                    episodeDisplayTitle(ep, displayTitle).ifBlank {
                        "T${ep.season.toString().padStart(2, '0')}E${ep.episode.toString().padStart(2, '0')}"
                    }
                }.toTypedArray()

                val dialog = android.app.AlertDialog.Builder(this)
                    .setTitle("Escolher episódio para baixar")
                    .setItems(labels) { parentDialog, which ->
                        parentDialog.dismiss()
                        // The index comes from the dialog, so getOrNull guards against a missing
                        // candidate.
                        val ep = candidatos.getOrNull(which) ?: return@setItems
                        val epTitle = labels.getOrNull(which).orEmpty().ifBlank { "Episódio" }
                        val finalUrl = montarUrlFinal(ep.url)
                        val safeSeries = serieName.ifBlank { "Série" }
                        // Falls back to the series poster when the episode has no image.
                        val poster = ep.logo.ifBlank { posterRecebido }
                        ContentDownloadHelper.startVideoDownload(
                            this,
                            finalUrl,
                            safeSeries,
                            epTitle,
                            "series",
                            poster,
                            resolvedSeriesBackdrop()
                        )
                        startActivity(Intent(this, DownloadsActivity::class.java))
                    }
                    .setNegativeButton("Cancelar", null)
                    .create()
                dialog.show()
            }
        }
    }
}
