package com.vellenix.plus.mobile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.util.Locale
import java.util.concurrent.ExecutorService
import okhttp3.Request
import org.json.JSONObject

class HomeActivity : FragmentActivity() {

    private lateinit var exec: ExecutorService
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var heroTitle: TextView
    private lateinit var heroLogo: ImageView
    private lateinit var heroOverview: TextView
    private lateinit var heroRating: TextView
    private lateinit var heroCategory: TextView
    private lateinit var heroYear: TextView
    private lateinit var heroClassification: TextView
    private lateinit var heroBackdrop: ImageView
    private lateinit var heroDots: LinearLayout

    private var heroMovieTitle: String = ""
    private var heroIndex = 0

    private val heroList = ArrayList<JSONObject>()

    private lateinit var heroBackdropOptions: RequestOptions
    private lateinit var heroLogoOptions: RequestOptions

    private fun buscarLogoTmdb(tmdbId: Int): String {
        if (tmdbId <= 0) return ""

        return try {
            val url = "https://api.themoviedb.org/3/movie/$tmdbId/images?api_key=$TMDB_KEY&language=pt-BR&include_image_language=pt-BR,pt,en,null"

            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "max-age=86400")
                .build()

            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                // These returns leave the whole function with "" while use still closes the
                // response.
                if (body.isBlank()) return ""

                val root = JSONObject(body)
                val logos = root.optJSONArray("logos") ?: return ""

                if (logos.length() <= 0) return ""

                var bestPath = ""
                var bestScore = -1

                for (i in 0 until logos.length()) {
                    val logo = logos.optJSONObject(i) ?: continue
                    val path = logo.optString("file_path").orEmpty()
                    if (path.isBlank()) continue

                    val lang = logo.optString("iso_639_1").orEmpty().lowercase(Locale.US)
                    val voteAverage = logo.optDouble("vote_average", 0.0)

                    val langScore = when (lang) {
                        "pt" -> 300
                        "en" -> 200
                        else -> if (lang.isBlank() || lang == "null") 100 else 10
                    }

                    // Language dominates and the vote only breaks ties within a language: a "pt"
                    // logo voted 5.3 scores 305 and beats an "en" logo voted 9.9 at 209.
                    val score = langScore + voteAverage.toInt()

                    // Strict comparison keeps the first logo on equal scores.
                    if (score > bestScore) {
                        bestScore = score
                        bestPath = path
                    }
                }

                if (bestPath.isBlank()) "" else "https://image.tmdb.org/t/p/w500$bestPath"
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun estrelasHero(rating10: Double): String {
        val total = 5
        // round() rounds half to even, so 7.3 gives 4 stars, 5.0 gives 2, and 0 still shows 1 star
        // because of the lower bound.
        val filled = (rating10 / 2.0).let { kotlin.math.round(it).toInt() }.coerceIn(1, total)
        return "★".repeat(filled) + "☆".repeat(total - filled)
    }

    private fun limparCategoriaHero(raw: String): String {
        val s = raw
            .replace("|", " ")
            .replace("/", " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return when {
            s.isBlank() -> "Filme"
            // Trimming after take drops a space left at the cut.
            s.length > 18 -> s.take(18).trim()
            else -> s
        }
    }

    /**
     * This is a blocking network call and must run off the main thread.
     */
    private fun buscarClassificacaoTmdb(tmdbId: Int): String {
        if (tmdbId <= 0) return "L"

        val sp = mobileSharedPreferences(this, "tmdb_classificacao_cache", 0)
        val cacheKey = "movie_$tmdbId"
        // A blank cached value is treated as a miss and fetched again.
        sp.getString(cacheKey, null)?.takeIf { it.isNotBlank() }?.let { return it }

        return try {
            val url = "https://api.themoviedb.org/3/movie/$tmdbId/release_dates?api_key=$TMDB_KEY"
            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "max-age=604800")
                .build()

            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                // Blank bodies and missing results are not cached, so they are retried next time.
                if (body.isBlank()) return@use "L"
                val root = JSONObject(body)
                val results = root.optJSONArray("results") ?: return@use "L"

                var certBr = ""
                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    if (!item.optString("iso_3166_1").equals("BR", true)) continue
                    val releaseDates = item.optJSONArray("release_dates") ?: continue
                    for (j in 0 until releaseDates.length()) {
                        val entry = releaseDates.optJSONObject(j) ?: continue
                        val cert = entry.optString("certification")?.trim().orEmpty()
                        if (cert.isNotBlank()) {
                            // The first non-blank BR certification wins. Locale.US keeps
                            // uppercasing independent of the device locale.
                            certBr = cert.uppercase(Locale.US)
                            break
                        }
                    }
                    if (certBr.isNotBlank()) break
                }
                val finalCert = certBr.ifBlank { "L" }
                // "L" is cached too when Brazil has no certification, so that id is not queried
                // again.
                sp.edit().putString(cacheKey, finalCert).apply()
                finalCert
            }
        } catch (_: Exception) {
            "L"
        }
    }

    private fun limparTituloHero(value: String): String {
        val semTags = value
            .replace(Regex("\\[.*?\\]|\\(.*?\\)|4k|hdr|legendado|legend|dubbed|dublado", RegexOption.IGNORE_CASE), "")
            .replace(Regex("[^A-Za-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return semTags
    }

    private fun criarDots(qtd: Int) {
        // Clearing first keeps the dot count equal to qtd on repeated calls.
        heroDots.removeAllViews()
        repeat(qtd) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(dpToPx(8), dpToPx(3))
            lp.setMargins(dpToPx(3), 0, dpToPx(3), 0)
            dot.layoutParams = lp
            dot.alpha = 0.58f
            dot.background = dotDrawable(false)
            heroDots.addView(dot)
        }
        atualizarDotsHero(false)
    }

    private fun atualizarHero(obj: JSONObject) {
        // Views may already be torn down once the activity is finishing.
        if (isFinishing || isDestroyed) return
        try {
            val backdrop = obj.optString("backdrop", "")?.trim().orEmpty()
            val title = obj.optString("title", "")?.trim().orEmpty()
            val overview = obj.optString("overview", "")?.trim().orEmpty()
            val rating = obj.optDouble("rating", 0.0)
            val year = obj.optString("year", "")?.trim().orEmpty()
            val category = obj.optString("category", "")?.trim().orEmpty().ifBlank { "Filme" }
            val rawClassification = obj.optString("classification", "")?.trim().orEmpty()
            val classification = rawClassification.ifBlank { "L" }
            val tmdbId = obj.optInt("tmdb_id", 0)
            val logo = obj.optString("logo", "")?.trim().orEmpty()

            // This is set before the async lookup below, which uses the title to detect that the
            // hero changed.
            heroMovieTitle = title
            heroTitle.text = title.ifBlank { "Destaque" }
            heroTitle.isVisible = true
            heroLogo.isVisible = false
            heroOverview.text = overview
            heroOverview.isVisible = overview.isNotBlank()
            heroRating.text = String.format(Locale.getDefault(), "★ %.1f / 10", rating.coerceAtLeast(0.0))
            heroCategory.text = category
            heroYear.text = year.ifBlank { "----" }
            heroClassification.text = classification
            heroRating.isVisible = true
            heroCategory.isVisible = false
            heroYear.isVisible = false
            heroClassification.isVisible = false

            // Sem classificação no item: busca no TMDB e aplica se o hero ainda for o mesmo
            if (rawClassification.isBlank() && tmdbId > 0) {
                exec.execute {
                    val fallback = buscarClassificacaoTmdb(tmdbId)
                    mainHandler.post {
                        // The callback runs later, so the lifecycle is checked again. Two items
                        // with the same title count as the same hero.
                        if (!isFinishing && !isDestroyed && heroMovieTitle == title) {
                            heroClassification.text = fallback
                            heroPrefs.edit().putString("classification", fallback).apply()
                        }
                    }
                }
            }

            val backdropSource = resolveHeroImageSource(title, backdrop, isLogo = false)
            // The result is discarded, and the logo stays hidden below.
            resolveHeroImageSource(title, logo, isLogo = true)

            if (backdropSource != null) {
                // A tag evita recarregar o mesmo backdrop
                val key = "hero:backdrop:${backdropSource.toString()}"
                if (heroBackdrop.tag != key) {
                    heroBackdrop.tag = key
                    Glide.with(this)
                        .load(backdropSource)
                        .apply(heroBackdropOptions)
                        .placeholder(ColorDrawable(Color.BLACK))
                        .error(ColorDrawable(Color.BLACK))
                        .into(heroBackdrop)
                }
            }

            heroLogo.setImageDrawable(null)
            heroLogo.tag = null
            heroLogo.isVisible = false
            heroTitle.isVisible = true
            heroTitle.text = title.ifBlank { "Destaque" }
            atualizarDotsHero(true)
            animarHeroInfo()
            // This preloads up to 3 following items, wrapping around. With 5 items and heroIndex 4
            // it preloads indices 0, 1 and 2.
            preloadHeroRange(heroIndex + 1, minOf(3, heroList.size))
            salvarEstadoHero(title, overview, rating, year, category, classification, backdrop, logo)
            cacheHeroLocal(title, backdrop, logo)
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a bad item leaves whatever was already shown.
            Log.e("HomeActivity", "Erro atualizarHero: ${e.message}", e)
        }
    }

    private fun preloadHeroRange(startIndex: Int, count: Int) {
        // The empty check avoids a modulo by zero below.
        if (heroList.isEmpty()) return
        for (offset in 0 until count) {
            val index = (startIndex + offset) % heroList.size
            val obj = heroList[index]
            val title = obj.optString("title", "")?.trim().orEmpty()
            val backdrop = obj.optString("backdrop", "")?.trim().orEmpty()
            val logo = obj.optString("logo", "")?.trim().orEmpty()

            val backdropSource = resolveHeroImageSource(title, backdrop, isLogo = false)
            val logoSource = resolveHeroImageSource(title, logo, isLogo = true)

            if (backdropSource != null) {
                Glide.with(this)
                    .load(backdropSource)
                    .apply(heroBackdropOptions)
                    .preload()
            }

            if (logoSource != null) {
                Glide.with(this)
                    .load(logoSource)
                    .apply(heroLogoOptions)
                    .preload()
            }
        }
    }

}
