package com.vellenix.plus

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class SeriesDetailsActivity : LocalizedActivity() {

    private lateinit var loadingMeta: ProgressBar
    private val handler = Handler(Looper.getMainLooper())
    private var serieName: String = ""
    private var tmdbSeriesId: Int = 0
    private lateinit var btnFavHeartSerie: ImageButton
    private var seriesIdRecebido: String = ""
    private lateinit var txtAudio: TextView
    private lateinit var repo: IPTVRepo
    private var resolvedSeriesGenre: String = ""
    private var resolvedTrailerUrl: String = ""
    private val http = OkHttpClient()

    private fun buscarTMDBDetalhesEBackdrop(nomeOriginal: String) {
        // Cache lookup order is TMDB id first, then series name, then the received id. These are
        // the same three keys the save step writes under. A cache hit is shown at once, and a
        // network refresh still follows.
        val cached = try {
            when {
                tmdbSeriesId > 0 -> repo.getSeriesTmdbDetails(tmdbSeriesId.toString())
                else -> null
            } ?: repo.getSeriesTmdbDetails(serieName)
            ?: if (seriesIdRecebido.isNotBlank()) repo.getSeriesTmdbDetails(seriesIdRecebido) else null
        } catch (e: Exception) { null }
        if (cached != null) {
            // Adopting the cached TMDB id lets the background thread skip the name search and go
            // straight to the details request.
            if ((cached.tmdbId ?: 0) > 0) tmdbSeriesId = cached.tmdbId!!
            aplicarSerieMetaTmdb(cached.overview, cached.backdropUrl, cached.logoUrl, cached.rating, cached.releaseDate, "")
        }

        loadingMeta.visibility = View.VISIBLE
        thread {
            try {
                val nomeLimpo = limparNomeSerie(nomeOriginal)
                var sinopse = ""; var backdropPath = ""; var voteAvg = 0.0; var originalLang = ""; var releaseDate = ""
                var genreLabel = ""; var trailerUrl = ""
                var targetId = 0

                val matchedS: JSONObject

                // With a known id there is no search result, so matchedS is empty and the
                // fallbacks below only supply their defaults.
                if (tmdbSeriesId > 0) {
                    targetId = tmdbSeriesId
                    matchedS = JSONObject()
                } else {
                    val queryEnc = URLEncoder.encode(nomeLimpo, "UTF-8")
                    val searchUrl = "https://api.themoviedb.org/3/search/tv?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&query=$queryEnc"
                    val sResp = http.newCall(Request.Builder().url(searchUrl).build()).execute()
                    if (sResp.isSuccessful) {
                        // An empty body makes JSONObject("") throw, and the outer catch then hides
                        // the spinner.
                        val sResults = JSONObject(sResp.body?.string() ?: "").optJSONArray("results") ?: return@thread
                        if (sResults.length() == 0) return@thread
                        matchedS = escolherSerieTmdbExata(sResults, nomeLimpo) ?: return@thread
                        targetId = matchedS.optInt("id", 0)
                        if (targetId > 0) tmdbSeriesId = targetId
                    } else return@thread
                }

                // If the details request fails or is skipped, the search result itself provides
                // the fields.
                var detailsS = matchedS
                if (targetId > 0) {
                    val detailsUrl = "https://api.themoviedb.org/3/tv/$targetId?api_key=${getTMDB_KEY()}&language=${AppLanguageManager.tmdbLanguage()}&append_to_response=videos"
                    val detailsResp = http.newCall(Request.Builder().url(detailsUrl).build()).execute()
                    if (detailsResp.isSuccessful) {
                        detailsS = JSONObject(detailsResp.body?.string() ?: "{}")
                    }
                }

                sinopse     = detailsS.optString("overview", matchedS.optString("overview", ""))
                backdropPath= detailsS.optString("backdrop_path", matchedS.optString("backdrop_path", ""))
                voteAvg     = detailsS.optDouble("vote_average", matchedS.optDouble("vote_average", 0.0))
                originalLang= detailsS.optString("original_language", matchedS.optString("original_language", ""))
                releaseDate = detailsS.optString("first_air_date", matchedS.optString("first_air_date", ""))
                run {
                    val genres = detailsS.optJSONArray("genres")
                    genreLabel = buildString {
                        // At most the first two genre names are kept and joined, e.g. "Drama /
                        // Crime". Blank names are dropped.
                        if (genres != null) for (gi in 0 until minOf(genres.length(), 2)) {
                            val name = genres.optJSONObject(gi)?.optString("name", "")?.trim().orEmpty()
                            if (name.isNotBlank()) { if (isNotEmpty()) append(" / "); append(name) }
                        }
                    }
                }
                trailerUrl = resolveTmdbSeriesTrailer(detailsS)

                // Obter logo TMDB via endpoint /images com include_image_language
                val logoUrl = fetchTmdbLogoUrl("tv", targetId)

                // The TMDB path is appended directly after the w1280 size segment.
                val backdropFull = if (backdropPath.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdropPath" else ""
                handler.post {
                    try {
                        aplicarSerieMetaTmdb(sinopse, backdropFull, logoUrl, voteAvg, releaseDate, originalLang, genreLabel, trailerUrl)
                        // The cache is written under the name, the received id and the TMDB id, so
                        // a later lookup by any of them hits.
                        repo.saveSeriesTmdbDetails(serieName, sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                        if (seriesIdRecebido.isNotBlank()) repo.saveSeriesTmdbDetails(seriesIdRecebido, sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                        if (targetId > 0) repo.saveSeriesTmdbDetails(targetId.toString(), sinopse, releaseDate, voteAvg.toFloat(), targetId, logoUrl, backdropFull)
                    } catch (e: Exception) {}
                    loadingMeta.visibility = View.GONE
                }
            } catch (e: Exception) {
                handler.post { loadingMeta.visibility = View.GONE }
            }
        }
    }

    /**
     * The strict > means ties keep the earlier result. A score of 100 (identical keys) stops the
     * scan. The result is null only when no item has a usable name.
     */
    private fun escolherSerieTmdbExata(arr: JSONArray, nomeLimpo: String): JSONObject? {
        val alvo = chaveTmdbSerie(nomeLimpo)
        var melhor: JSONObject? = null
        var melhorScore = -1
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val tmdbNome = item.optString("name").ifBlank { item.optString("original_name") }.trim()
            if (tmdbNome.isBlank()) continue
            val score = scoreSerieTmdb(alvo, chaveTmdbSerie(tmdbNome))
            if (score > melhorScore) {
                melhorScore = score; melhor = item
            }
            if (melhorScore >= 100) break
        }
        return melhor
    }

    /**
     * Example: "The Office HD" becomes "office". Articles and release tags are removed before
     * punctuation, and any character outside a-z0-9 becomes a space. A title written only in
     * non-Latin script therefore yields an empty key, which scores 0.
     */
    private fun chaveTmdbSerie(texto: String): String {
        return Normalizer.normalize(texto.trim().lowercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(
                Regex("\\b(the|a|an|o|a|os|as|serie|series|temporada|dublado|legendado|hd|fhd|uhd|4k)\\b"),
                " "
            )
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Example: target "breaking bad" vs "breaking bad el camino" gives 2 common words, so 100,
     * plus a 12 prefix bonus, minus 2 extra words × 18, for a score of 76. The result is clamped
     * to 0..100.
     */
    private fun scoreSerieTmdb(alvo: String, candidato: String): Int {
        if (alvo.isBlank() || candidato.isBlank()) return 0
        if (alvo == candidato) return 100

        val palavrasAlvo = alvo.split(" ").filter { it.isNotBlank() }
        val palavrasCandidato = candidato.split(" ").filter { it.isNotBlank() }
        if (palavrasAlvo.isEmpty() || palavrasCandidato.isEmpty()) return 0

        val comuns = palavrasAlvo.count { palavra -> palavrasCandidato.any { it == palavra } }
        // Integer division, e.g. 1 of 3 words gives 33.
        val proporcao = comuns * 100 / palavrasAlvo.size.coerceAtLeast(1)
        val inicioBonus = if (candidato.startsWith(alvo) || alvo.startsWith(candidato)) 12 else 0
        val penalidadeExtra = (palavrasCandidato.size - comuns).coerceAtLeast(0) * 18
        return (proporcao + inicioBonus - penalidadeExtra).coerceIn(0, 100)
    }

    private fun aplicarSerieMetaTmdb(
        overview: String, backdropUrl: String, logoUrl: String, voteAvg: Double,
        releaseDate: String, originalLang: String,
        genreLabel: String = "", trailerUrl: String = ""
    ) {
        if (overview.isNotBlank()) aplicarSinopseSerieCompacta(overview)
        if (genreLabel.isNotBlank()) resolvedSeriesGenre = genreLabel
        if (trailerUrl.isNotBlank()) resolvedTrailerUrl = trailerUrl
        updateSeriesPosterStars(voteAvg)
        updateSeriesMetaLine(releaseDate, voteAvg)
        if (originalLang.isNotBlank()) { txtAudio.text = ""; txtAudio.visibility = View.GONE }
        // Salvar logo TMDB
        if (logoUrl.isNotBlank()) {
            try {
                repo.saveSeriesLogoTmdb(serieName, logoUrl)
                if (seriesIdRecebido.isNotBlank()) repo.saveSeriesLogoTmdb(seriesIdRecebido, logoUrl)
            } catch (_: Exception) {}
        }
    }

    // Busca o logo do TMDB via /images
    private fun fetchTmdbLogoUrl(mediaType: String, tmdbId: Int): String {
        // A non-positive id means no match was found, so no request is made.
        if (tmdbId <= 0) return ""
        return try {
            val url = "https://api.themoviedb.org/3/$mediaType/$tmdbId/images" +
                "?api_key=${getTMDB_KEY()}&include_image_language=${AppLanguageManager.tmdbImageLanguages()}"
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            if (!resp.isSuccessful) return ""
            val body = JSONObject(resp.body?.string() ?: "{}")
            val logos = body.optJSONArray("logos") ?: return ""
            var best = ""
            // Preference order is Portuguese, then English, then a logo with no language tag. If
            // none of these match, the first logo of any language is used.
            for (lang in listOf("pt", "en", "")) {
                for (i in 0 until logos.length()) {
                    val logo = logos.optJSONObject(i) ?: continue
                    val iso  = logo.optString("iso_639_1", "")
                    val path = logo.optString("file_path", "")
                    if (path.isBlank()) continue
                    if (iso == lang || (lang.isBlank() && iso.isBlank())) {
                        best = path; break
                    }
                }
                if (best.isNotBlank()) break
            }
            if (best.isBlank() && logos.length() > 0)
                best = logos.optJSONObject(0)?.optString("file_path", "") ?: ""
            if (best.isNotBlank()) "https://image.tmdb.org/t/p/w500$best" else ""
        } catch (_: Exception) { "" }
    }

    private fun atualizarBotaoFavoritoSerie() {
        // A repository failure is treated as not favourite.
        val isFav = try { repo.isFavorite("series", serieName) } catch (_: Exception) { false }
        try {
            btnFavHeartSerie.setImageResource(
                if (isFav) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline
            )
            btnFavHeartSerie.imageTintList = ColorStateList.valueOf(
                if (isFav) AppAccentManager.getAccentColor(this) else 0xFFFFFFFF.toInt()
            )
        } catch (_: Exception) {}
    }

    /**
     * The key is the hash of the trimmed, accent-stripped, lowercased name, so "Élite" and "elite"
     * share stored state. Two names with equal hashes also share it.
     */
    private fun serieKey(): String {
        val norm = java.text.Normalizer.normalize(serieName.trim(), java.text.Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return norm.lowercase().hashCode().toString()
    }

    private fun keyLastSeason() = "series_last_season_${serieKey()}"

    private fun keyLastUrl() = "series_last_url_${serieKey()}"

}
