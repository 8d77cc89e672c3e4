package com.vellenix.plus

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class SeriesDetailsActivity : LocalizedActivity() {

    /* ================= BD / REPO ================= */
    private lateinit var repo: IPTVRepo

    /* ================= PREFERÊNCIAS ================= */
    private lateinit var prefsIptv: SharedPreferences

    /* ================= UI ================= */
    private lateinit var imgBackdrop: ImageView
    private lateinit var ratingBar: TextView
    private lateinit var txtSeriesEpisodeCount: TextView
    private lateinit var txtSeriesQualityValue: TextView
    private lateinit var txtSeriesAudioValue: TextView
    private lateinit var txtSeriesImdbRating: TextView

    /* ================= ADAPTER ================= */
    private lateinit var episodeAdapter: SeriesEpisodeCardAdapter

    /* ================= DADOS ================= */
    private var currentSeasonEpisodes: List<EpisodeItem> = emptyList()
    private val seasonsList = ArrayList<Int>()

    private var ultimaSeason = -1
    private var intentRating: Float = 0f

    /* ================= INFO ================= */
    private var serieName = ""
    private var posterRecebido = ""
    private var categoryRecebida = ""

    /* ================= TMDB ================= */

    // Backdrop da série vindo do TMDB.
    private var tmdbSerieBackdrop: String = ""
    private var resolvedTrailerUrl: String = ""

    /** Cache local dos episódios já carregados na tela. */
    private var lastEpisodesCache: List<EpisodeItem> = emptyList()
    
    private fun abrirPrimeiroOuContinuar() {
        val seasonAlvo = if (ultimaSeason > 0) {
            ultimaSeason
        } else if (seasonsList.isNotEmpty()) {
            seasonsList.first()
        } else {
            -1
        }

        if (seasonAlvo <= 0) return

        // The season is reselected only when the target differs from ultimaSeason.
        if (ultimaSeason != seasonAlvo) {
            selecionarSeasonUI(seasonAlvo, focusEpisodes = false)
        }

        // This list must be built exactly as abrirPlayer builds it, because the focus index chosen
        // here is applied to abrirPlayer's own list.
        val list = if (currentSeasonEpisodes.isNotEmpty() && currentSeasonEpisodes.all { it.season == seasonAlvo }) {
            currentSeasonEpisodes
        } else {
            lastEpisodesCache.asSequence()
                .filter { it.season == seasonAlvo }
                .distinctBy { "${it.season}:${it.episode}" }
                .sortedWith(compareBy({ it.season }, { it.episode }))
                .toList()
        }

        if (list.isEmpty()) return

        // Adapter models are used for focus only when their count matches the list, so an index
        // taken from them points at the same episode.
        val rvVisible = ::episodeAdapter.isInitialized && episodeAdapter.currentList.size == list.size

        val focus = if (rvVisible) {
            if (episodeAdapter.currentList.all { it.item.season == seasonAlvo }) {
                resolveFocusIndexFromModels(seasonAlvo, episodeAdapter.currentList)
            } else {
                resolveFocusIndexBest(seasonAlvo, list)
            }
        } else {
            resolveFocusIndexBest(seasonAlvo, list)
        }.coerceIn(0, list.lastIndex)

        // abrirPlayer reads ultimaSeason, not seasonAlvo, and returns early while it is still not
        // positive.
        abrirPlayer(focus)
    }
    


private fun abrirPlayer(pos: Int) {
    val seasonAlvo = ultimaSeason
    if (seasonAlvo <= 0) return

    val list = if (
        currentSeasonEpisodes.isNotEmpty() &&
        currentSeasonEpisodes.all { it.season == seasonAlvo }
    ) {
        currentSeasonEpisodes
    } else {
        // Deduplicated by season and episode and sorted, so each index maps to one episode in
        // broadcast order.
        lastEpisodesCache.asSequence()
            .filter { it.season == seasonAlvo }
            .distinctBy { "${it.season}:${it.episode}" }
            .sortedWith(compareBy({ it.season }, { it.episode }))
            .toList()
    }

    if (list.isEmpty()) return

    // These four lists stay parallel: entry n of each describes the same episode, and "index"
    // points into all of them.
    val playlist = ArrayList<String>(list.size)
    val titles = ArrayList<String>(list.size)
    val seasons = ArrayList<Int>(list.size)
    val episodes = ArrayList<Int>(list.size)

    val safePos = pos.coerceIn(0, list.lastIndex)
    val e = list[safePos]

    for (ep in list) {
        playlist.add(montarUrlFinal(ep.url))

        // A failed TMDB lookup yields null, so the title falls back instead of aborting playback.
        val tmdbName = try {
            repo.getEpisodeTmdbInfo(episodeCacheKey(), ep.season, ep.episode)?.name
        } catch (_: Exception) {
            null
        }

        titles.add(episodeDisplayTitle(ep, tmdbName))
        seasons.add(ep.season)
        episodes.add(ep.episode)
    }

    val i = Intent(this, SeriesPlayerActivity::class.java)

    i.putStringArrayListExtra("playlist", playlist)
    i.putStringArrayListExtra("titles", titles)
    i.putIntegerArrayListExtra("season_numbers", seasons)
    i.putIntegerArrayListExtra("episode_numbers", episodes)

    i.putExtra("index", safePos)

    i.putExtra("serie_name", serieName)
    i.putExtra("serie_cover", posterRecebido)
    i.putExtra("backdrop", resolvedSeriesBackdrop())

    i.putExtra("return_to_series_details", true)

    i.putExtra("season", e.season)
    i.putExtra("episode", e.episode)

    // Season is padded to two digits and episode to three, e.g. season 1, episode 5 gives
    // "S01E005".
    i.putExtra(
        "episode_title",
        serieName +
            " S" + e.season.toString().padStart(2, '0') +
            "E" + e.episode.toString().padStart(3, '0')
    )

    startActivity(i)
}

    private fun updateSeriesPosterStars(fallbackRating10: Double) {
        try {
            // The fallbackRating10 argument wins over the intent rating; both are read on a 0–10
            // scale.
            val resolved = when {
                fallbackRating10 > 0.0 -> fallbackRating10
                intentRating > 0f -> intentRating.toDouble()
                else -> 0.0
            }.coerceIn(0.0, 10.0)

            val stars5 = if (resolved > 0.0) {
                (resolved / 2.0).coerceIn(0.0, 5.0)
            } else {
                0.0
            }

            // Math.rint rounds halves to even: a rating of 7.4 gives 3.7 stars, so 4 filled
            // ("★★★★☆"), but 5.0 gives 2.5, so only 2.
            val filled = if (stars5 > 0.0) Math.rint(stars5).toInt() else 0
            val rendered = buildString {
                for (i in 1..5) {
                    append(if (i <= filled) '★' else '☆')
                }
            }

            ratingBar.text = rendered
            ratingBar.setTextColor(AppAccentManager.getAccentColor(this))
            ratingBar.visibility = View.VISIBLE

            if (::txtSeriesImdbRating.isInitialized) {
                txtSeriesImdbRating.text = if (resolved > 0.0) {
                    String.format(Locale.getDefault(), "%.1f", resolved)
                } else {
                    "--"
                }
            }

        } catch (_: Exception) {
            // Falhas ao montar a nota são ignoradas.
        }
    }

    private fun updateSeriesInfoChips(totalEpisodes: Int) {
        try {
            if (::txtSeriesEpisodeCount.isInitialized) {
                txtSeriesEpisodeCount.text = if (totalEpisodes > 0) {
                    "$totalEpisodes Episódios"
                } else {
                    "Episódios"
                }
            }

            if (::txtSeriesQualityValue.isInitialized) {
                val source = "${serieName} ${categoryRecebida}".uppercase(Locale.getDefault())
                // The match ignores case. Any text without a 4K/UHD or FHD/1080 marker also shows
                // "Ultra HD".
                txtSeriesQualityValue.text = when {
                    source.contains("4K") || source.contains("UHD") -> "Ultra HD"
                    source.contains("FHD") || source.contains("1080") -> "Full HD"
                    else -> "Ultra HD"
                }
            }

            if (::txtSeriesAudioValue.isInitialized) {
                txtSeriesAudioValue.text = "5.1 Áudio"
            }

        } catch (_: Exception) {
            // Falhas ao preencher os chips são ignoradas.
        }
    }

    private fun resolveTmdbSeriesTrailer(details: JSONObject): String {
        return try {
            val videos = details.optJSONObject("videos") ?: return ""
            val results = videos.optJSONArray("results") ?: return ""

            var bestKey = ""
            var fallbackKey = ""

            for (i in 0 until results.length()) {
                val video = results.optJSONObject(i) ?: continue
                val site = video.optString("site", "")
                if (!site.equals("YouTube", true)) continue

                val key = video.optString("key", "").trim()
                if (key.isBlank()) continue

                // The first YouTube key is kept in case no video has the "Trailer" type.
                if (fallbackKey.isBlank()) fallbackKey = key

                val type = video.optString("type", "")
                // An official trailer wins and ends the scan; otherwise the last non-official
                // trailer seen is used.
                if (type.equals("Trailer", true)) {
                    if (video.optBoolean("official", false)) {
                        bestKey = key
                        break
                    }
                    bestKey = key
                }
            }

            val key = if (bestKey.isNotBlank()) bestKey else fallbackKey
            if (key.isBlank()) "" else "https://www.youtube.com/watch?v=$key"

        } catch (_: Exception) {
            ""
        }
    }

    private fun abrirTrailerSerie() {
        try {
            val url = if (resolvedTrailerUrl.isNotBlank()) {
                resolvedTrailerUrl
            } else {
                // Without a resolved trailer, a YouTube search on the series name is opened; the
                // query is URL-encoded so spaces and accents survive.
                val q = URLEncoder.encode(
                    "${serieName} trailer oficial",
                    "UTF-8"
                )
                "https://www.youtube.com/results?search_query=$q"
            }

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        } catch (_: Exception) {
            // This is also reached when no app can handle the ACTION_VIEW intent.
            Toast.makeText(this, "Não foi possível abrir o trailer", Toast.LENGTH_SHORT).show()
        }
    }

    /* ================= HELPERS ================= */

    private fun resolvedSeriesBackdrop(): String {
        return try {
            when {
                // Order: TMDB backdrop, then a non-blank String tag on the backdrop view, then the
                // poster.
                tmdbSerieBackdrop.isNotBlank() -> tmdbSerieBackdrop
                imgBackdrop.tag is String && (imgBackdrop.tag as String).isNotBlank() -> imgBackdrop.tag as String
                else -> posterRecebido
            }
        } catch (_: Exception) {
            posterRecebido
        }
    }

    private fun montarUrlFinal(original: String): String {
        return try {
            val host = (prefsIptv.getString("host", "") ?: "")
                .trim()
                .trimEnd('/')

            // Without a saved host the stream URL is used unchanged.
            if (host.isBlank()) return original

            val encoded = Uri.parse(original.trim()).encodedPath ?: return original
            if (encoded.isBlank()) original else host + encoded

        } catch (_: Exception) {
            original
        }
    }
}
