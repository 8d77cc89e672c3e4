/*
 * Builds the home hero banner data for a movie from The Movie Database API. If no API key is set,
 * nothing matches or any error occurs, it uses the item's own data instead. resolve first fetches
 * details by the item's stored TMDB id. If that gives no hero, it searches each candidate name,
 * with and without a year taken from the name, scores the results and fetches details for the best
 * one. buildHero merges localized details, optional English details and the search hit, taking the
 * first non-blank value for each field. The object holds no state, and every call blocks on
 * synchronous requests through the given client.
 */
package com.vellenix.plus

import java.text.Normalizer
import java.util.Locale
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Premium3TmdbHeroResolver {
    /**
     * A hero counts as complete only when it has a positive id, a real overview rather than the
     * placeholder text that buildHero and fallbackHero write, and a backdrop on the TMDB image
     * host. A hero whose backdrop fell back to fallbackImage is therefore incomplete even when its
     * id is valid.
     */
    fun isComplete(hero: HomeMemoryCache.Premium3HeroData?): Boolean {
        if (hero == null) return false
        val overview = hero.overview.trim()
        val backdrop = hero.backdropUrl.trim().lowercase()
        return hero.tmdbId > 0 && overview.isNotBlank() && !overview.equals("Sem sinopse disponível.", true) && backdrop.startsWith("https://image.tmdb.org/t/p/")
    }

    fun resolve(
        client: OkHttpClient,
        item: MovieItem,
        fallbackImage: String,
        cleanName: String = item.nome,
        apiKey: String = AppGeneralConfig.tmdbApiKey(),
        language: String = AppLanguageManager.tmdbLanguage()
    ): HomeMemoryCache.Premium3HeroData {
        val imageFallback = fallbackImage.trim()
        // A blank apiKey argument falls back to the configured key; if that is also blank, no
        // request is made at all.
        val key = apiKey.trim().ifBlank { AppGeneralConfig.tmdbApiKey() }
        if (key.isBlank()) return fallbackHero(item, imageFallback)

        return try {
            // With a stored id, a details lookup that fails or builds no hero does not end the
            // call; control falls through to the name search below.
            if (item.tmdbId > 0) {
                val localized = details(key, language, client, item.tmdbId, language)
                if (localized != null) {
                    // English details are only fetched when the localized ones lack overview or backdrop
                    val posted = buildHero(item, imageFallback, localized, if (localized.optString("overview", "").isNotBlank() && localized.optString("backdrop_path", "").isNotBlank()) null else details(key, language, client, item.tmdbId, "en-US"), null)
                    if (posted != null) return posted
                }
            }
            // The year comes from the raw item name, so "Dune (2021)" gives 2021 even when
            // cleanName has no year.
            val year = extractYear(item.nome)
            for (query in searchNames(item, cleanName)) {
                // With a known year, try the year-filtered search first, then without it
                val candidateYears: List<Boolean> = if (year != null) listOf(true, false) else listOf(false)
                for (useYear in candidateYears) {
                    // With a year there are up to two searches per name, year-filtered then
                    // unfiltered; a miss on one pass just moves to the next.
                    val search = search(language, key, client, query, year, useYear) ?: continue
                    val tmdbId = search.optInt("id", 0)
                    if (tmdbId <= 0) continue
                    val localized = details(key, language, client, tmdbId, language)
                    // localized may be null here, and buildHero can still build a hero from the
                    // English details and the search hit.
                    val posted = buildHero(item, imageFallback, localized, if (localized != null && localized.optString("overview", "").isNotBlank() && localized.optString("backdrop_path", "").isNotBlank()) null else details(key, language, client, tmdbId, "en-US"), search)
                    if (posted != null) return posted
                }
            }
            fallbackHero(item, imageFallback)
        } catch (_: Throwable) {
            fallbackHero(item, imageFallback)
        }
    }

    /**
     * Returns null for a non-2xx status, a blank body, success:false, or an error payload. The
     * return inside use exits requestJson directly. runCatching turns network and parse exceptions
     * into null. The Accept-Language header always carries the caller's language, even when the
     * URL asks for en-US.
     */
    private fun requestJson(language: String, client: OkHttpClient, url: String): JSONObject? {
        return runCatching {
            client.newCall(Request.Builder().url(url).get().header("Accept", "application/json").header("Accept-Language", language).header("User-Agent", "TheFullTV-Premium3/2.0").build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty().trim()
                if (body.isBlank()) return null
                val json = JSONObject(body)
                if (json.has("success") && !json.optBoolean("success", true)) return null
                // A body with a non-zero status_code but no positive id and no results array is
                // treated as an error; a normal movie object passes.
                if (json.optInt("status_code", 0) != 0 && json.optInt("id", 0) <= 0 && json.optJSONArray("results") == null) return null
                json
            }
        }.getOrNull()
    }

    private fun details(apiKey: String, language: String, client: OkHttpClient, id: Int, urlLanguage: String): JSONObject? {
        if (id <= 0) return null
        // A blank urlLanguage becomes pt-BR; only the language is URL-encoded, and the key is
        // inserted as given.
        val url = "https://api.themoviedb.org/3/movie/$id?api_key=$apiKey&language=" + java.net.URLEncoder.encode(urlLanguage.ifBlank { "pt-BR" }, "UTF-8")
        // A response without a positive id counts as a miss.
        return requestJson(language, client, url)?.takeIf { it.optInt("id", 0) > 0 }
    }

    private fun extractYear(name: String): Int? {
        return runCatching {
            // Matches years 1900–2099 in parentheses, in brackets or as a whole word; for "Movie
            // [1999] 2010" the first match, 1999, wins.
            Regex("(?:\\(|\\[|\\b)(19\\d{2}|20\\d{2})(?:\\)|\\]|\\b)").find(name)?.groupValues?.getOrNull(1)?.toIntOrNull()
        }.getOrNull()
    }

    private fun stripAccents(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        // NFD splits "é" into "e" plus a combining mark, and removing the marks leaves "e".
        return Regex("\\p{M}+").replace(normalized, "")
    }

    /**
     * Produces a comparison key, for example "Amélie (2001) 1080p" → "amelie (2001) 1080p" →
     * "amelie". Any character outside a-z, 0-9 and space is dropped.
     */
    private fun normalizeTitle(title: String): String {
        val withoutAccents = stripAccents(title).lowercase()
        return withoutAccents
            .replace(Regex("\\[[^]]*]"), " ")
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace(Regex("\\b(4k|uhd|fhd|full\\s*hd|1080p|720p|2160p|hdr10?|hdr|dolby\\s*vision|dual\\s*audio|dublado|legendado|dub|leg|multi|imax|remux|bluray|blu-ray|web-?dl|webrip)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Returns up to three names in order: cleanName as given, cleanName stripped of brackets,
     * quality tags, years and separators, then the raw item name. Blank names and duplicates are
     * removed. "Dune: Part Two [4K]" yields "Dune Part Two" as its cleaned form. Unlike
     * normalizeTitle, this keeps case and accents.
     */
    private fun searchNames(item: MovieItem, cleanName: String): List<String> {
        val movieName = item.nome.trim()
        val trimmedName = cleanName.trim()
        val cleaned = trimmedName
            .replace(Regex("\\[[^]]*]"), " ")
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace(Regex("\\b(4K|UHD|FHD|FULL\\s*HD|1080P|720P|2160P|HDR10?|HDR|DUBLADO|LEGENDADO|DUAL\\s*AUDIO|MULTI|IMAX|REMUX|BLU-?RAY|WEB-?DL|WEBRIP)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
            .replace(Regex("[-_|:]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return listOf(trimmedName, cleaned, movieName)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * The highest score wins, and ties keep the earlier result because the comparison is strict.
     * If no entry gets a score, the first element of the array is returned.
     */
    private fun bestResult(results: JSONArray, query: String, year: Int?): JSONObject? {
        if (results.length() <= 0) return null
        val normalizedQuery = normalizeTitle(query)
        var best: JSONObject? = null
        var bestScore = Int.MIN_VALUE
        for (index in 0 until results.length()) {
            val candidate = results.optJSONObject(index) ?: continue
            if (candidate.optBoolean("adult", false)) continue
            val candidateTitle = candidate.optString("title", candidate.optString("original_title", ""))
            val original = candidate.optString("original_title", "")
            val candidateNorm = normalizeTitle(candidateTitle)
            val originalNorm = normalizeTitle(original)
            val candidateYear = candidate.optString("release_date", "").take(4).toIntOrNull()
            // Score by title match, year match and capped popularity
            var score = 0
            if (normalizedQuery.isNotBlank() && candidateNorm == normalizedQuery) score += 160
            if (normalizedQuery.isNotBlank() && originalNorm == normalizedQuery) score += 150
            if (normalizedQuery.isNotBlank() && (candidateNorm.contains(normalizedQuery) || normalizedQuery.contains(candidateNorm))) score += 80
            if (normalizedQuery.isNotBlank() && (originalNorm.contains(normalizedQuery) || normalizedQuery.contains(originalNorm))) score += 70
            if (year != null && candidateYear == year) score += 45
            // Popularity adds at most 20 points: 57.3 adds 5. An exact title and original-title
            // match with the right year scores 160+150+80+70+45 = 505 before popularity.
            score += min(candidate.optDouble("popularity", 0.0), 200.0).div(10.0).toInt()
            if (score > bestScore) {
                bestScore = score
                best = candidate
            }
        }
        return best ?: results.optJSONObject(0)
    }

    private fun search(language: String, apiKey: String, client: OkHttpClient, name: String, year: Int?, useYear: Boolean): JSONObject? {
        if (name.isBlank()) return null
        val encoded = java.net.URLEncoder.encode(name, "UTF-8")
        val urlLanguage = java.net.URLEncoder.encode(language.ifBlank { "pt-BR" }, "UTF-8")
        // The primary_release_year filter is sent only on the year pass.
        val yearPart = if (useYear && year != null) "&primary_release_year=$year" else ""
        val url = "https://api.themoviedb.org/3/search/movie?api_key=$apiKey&language=$urlLanguage&include_adult=false&query=$encoded$yearPart"
        val results = requestJson(language, client, url)?.optJSONArray("results") ?: JSONArray()
        // On the unfiltered pass the year is dropped, so year matches add no score there.
        return bestResult(results, name, if (useYear) year else null)
    }

    /**
     * Returns null when there is no source or no positive id, which lets resolve try the next
     * candidate.
     */
    private fun buildHero(item: MovieItem, fallbackImage: String, details: JSONObject?, englishDetails: JSONObject?, search: JSONObject?): HomeMemoryCache.Premium3HeroData? {
        if (details == null && englishDetails == null && search == null) return null
        // First non-blank value in order: localized details, English details, search result
        fun pick(key: String): String {
            for (obj in listOfNotNull(details, englishDetails, search)) {
                val value = obj.optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
            return ""
        }
        // The id comes from the first source with a positive id, otherwise from the item itself.
        val tmdbId = listOfNotNull(details, englishDetails, search).asSequence().map { it.optInt("id", 0) }.firstOrNull { it > 0 } ?: item.tmdbId.takeIf { it > 0 } ?: 0
        if (tmdbId <= 0) return null
        val title = pick("title").ifBlank { item.nome }
        val overview = pick("overview").ifBlank { "Sem sinopse disponível." }
        val vote = listOfNotNull(details, englishDetails, search).asSequence().map { it.optDouble("vote_average", 0.0) }.firstOrNull { it > 0.0 } ?: 0.0
        // Keeps the year only if the first four characters are digits: "2021-10-22" gives "2021",
        // and an empty date gives "".
        val year = pick("release_date").take(4).let { if (it.length == 4 && it.toIntOrNull() != null) it else "" }
        // Genres come only from the details objects. At most two names are kept, joined as "Drama,
        // Action".
        val genreArray = details?.optJSONArray("genres") ?: englishDetails?.optJSONArray("genres")
        val genres = buildList {
            if (genreArray != null) {
                for (index in 0 until genreArray.length()) {
                    val name = genreArray.optJSONObject(index)?.optString("name", "")?.trim().orEmpty()
                    if (name.isNotBlank()) add(name)
                    if (size >= 2) break
                }
            }
        }
        val backdrop = pick("backdrop_path")
        val poster = pick("poster_path")
        // The backdrop prefers the backdrop path at w1280, then the poster at the same size, then
        // fallbackImage. The poster URL reverses the preference, using w500 for posters and w780
        // for backdrops.
        val backdropUrl = when {
            backdrop.isNotBlank() -> "https://image.tmdb.org/t/p/w1280$backdrop"
            poster.isNotBlank() -> "https://image.tmdb.org/t/p/w1280$poster"
            else -> fallbackImage
        }
        val posterUrl = when {
            poster.isNotBlank() -> "https://image.tmdb.org/t/p/w500$poster"
            backdrop.isNotBlank() -> "https://image.tmdb.org/t/p/w780$backdrop"
            else -> fallbackImage
        }
        return HomeMemoryCache.Premium3HeroData(item.movieId, item.nome, title, ratingText(item, vote), overview, backdropUrl, posterUrl, tmdbId, year, genres.joinToString(", "))
    }

    /**
     * Keeps the item's tmdbId as it is, possibly 0, and the placeholder overview makes isComplete
     * reject this hero.
     */
    private fun fallbackHero(item: MovieItem, fallbackImage: String): HomeMemoryCache.Premium3HeroData {
        return HomeMemoryCache.Premium3HeroData(
            movieId = item.movieId,
            movieName = item.nome,
            displayTitle = item.nome.ifBlank { "Top Filmes" },
            starsText = ratingText(item, 0.0),
            overview = "Sem sinopse disponível.",
            backdropUrl = fallbackImage,
            posterUrl = fallbackImage,
            tmdbId = item.tmdbId
        )
    }

    /**
     * Uses the TMDB vote when positive, else the item's stored rating, else TmdbRatingFallback.
     * Locale.US forces a decimal point, so 7.46 gives "★ 7.5 / 10".
     */
    private fun ratingText(item: MovieItem, vote: Double): String = when {
        vote > 0.0 -> "★ %.1f / 10".format(Locale.US, vote)
        item.tmdb_rating != null -> "★ %.1f / 10".format(Locale.US, item.tmdb_rating)
        else -> TmdbRatingFallback.star(item.nome)
    }
}
