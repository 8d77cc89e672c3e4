package com.vellenix.plus.mobile

import android.content.Context
import java.util.ArrayList
import java.util.HashSet
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.toFloatOrNull

// Excerpt: this file shows one part of the class IPTVRepo. It holds the paged
// search and listing functions for movies and series, with their category
// matching and page caching. Members used here but declared in other parts:
//   private fun catalogCacheVersion(): String
//   private fun normKey(s: String): String
//   private fun resolveCategoryMatch(table: String, input: String): CategoryMatch
//   private fun buildCategoryWhere(match: CategoryMatch, s: String? = null): Pair<String, Array<String>>
//   private fun buildExactCategoryWhere(s: String, s1: String, s2: String? = null): Pair<String, Array<String>>
//   private fun listSeriesByCategoryPagedRemoteFallback(category: String, offset: Int, limit: Int, match: CategoryMatch): List<SeriesItem>
//   private fun shouldCachePage(result: List<*>, offset: Int): Boolean
//   private fun ensureFastIndexes()
//   private fun normalizePoster(raw: String?): String
//   private fun listCatalogCategories(countsTable: String, sourceTable: String, titleColumn: String, requireUrl: Boolean): List<CatalogCategory>
//   private fun listSeriesByCategoryPagedFallback(category: String, offset: Int, limit: Int, match: CategoryMatch): List<SeriesItem>
//   class CategoryMatch
//   companion object (page caches, seriesCategoriesMemory)
data class MovieItem(
	val title: String,
	val poster: String,
	val streamUrl: String,
	val category: String,
	val playUrl: String = streamUrl
)

data class CatalogCategory(
	val id: String,
	val name: String,
	val count: Int
)

data class SeriesItem(
	val title: String,
	val poster: String,
	val category: String,
	val seriesId: String,
	val rating: Float? = null
)

class IPTVRepo(
	private val appCtx: Context,
	private val dbHelper: IPTVDb
) {

	fun searchMoviesPaged(
		query: String,
		offset: Int,
		limit: Int
	): List<MovieItem> {
		if (GuestMode.isGuest(appCtx)) {
			// Guests get the query untrimmed, and blank queries are not rejected on this path.
			return PublicM3UProvider.searchMovies(appCtx, query, offset, limit)
		}
		val q = query.trim()
		if (q.isBlank()) return emptyList()

		ensureFastIndexes()

		val safeOffset = offset.coerceAtLeast(0)
		// A limit of 500 becomes 180, and 0 or a negative limit becomes 1.
		val safeLimit = limit.coerceIn(1, 180)
		// The catalog version in the key keeps pages from an older catalog from being served. The
		// query is keyed as typed, so "Foo" and "foo" are cached apart although the LIKE match
		// ignores case.
		val cacheKey = "search|${catalogCacheVersion()}|$q|$safeOffset|$safeLimit"

		moviePageGet(cacheKey)?.let { return it }

		// The query is not escaped, so % and _ typed by the user act as LIKE wildcards.
		val like = "%$q%"
		val db = dbHelper.readableDatabase
		val out = ArrayList<MovieItem>(safeLimit)
		val seen = HashSet<String>()
		var skipped = 0

		db.rawQuery(
			"""
            SELECT name, logo, url, category
            FROM movies
            WHERE name LIKE ? COLLATE NOCASE
              AND name IS NOT NULL AND TRIM(name)<>''
              AND url IS NOT NULL AND TRIM(url)<>''
            ORDER BY name COLLATE NOCASE, id ASC
            """.trimIndent(),
			arrayOf(like)
		).use { c ->
			while (c.moveToNext()) {
				val title = c.getString(0).orEmpty()
				val streamUrl = c.getString(2).orEmpty()
				val category = c.getString(3).orEmpty()
				if (title.isBlank() || streamUrl.isBlank()) continue
				val playUrlHint = streamUrl.trim()
				// Rows are deduplicated by trimmed stream URL, so one URL stored under two names
				// or categories appears once.
				val key = playUrlHint.ifBlank { "${normKey(title)}|${normKey(category)}" }
				if (key.isBlank() || !seen.add(key)) continue
				// The offset counts distinct items, not rows, so every page rescans from the first
				// match. With offset 40 and limit 20, the first 40 unique keys are skipped and the
				// next 20 are kept.
				if (skipped < safeOffset) { skipped++; continue }

				out.add(
					MovieItem(
						title = title,
						poster = normalizePoster(c.getString(1)),
						streamUrl = streamUrl,
						category = category
					)
				)
				if (out.size >= safeLimit) break
			}
		}

		val result = out.toList()
		// Every page is cached here, including empty ones; the series listings ask shouldCachePage
		// first.
		moviePagePut(cacheKey, result)
		return result
	}

	fun searchMovies(query: String): List<MovieItem> {
		if (GuestMode.isGuest(appCtx)) {
			return PublicM3UProvider.searchMovies(appCtx, query, 0, 1200)
		}
		// A blank query becomes "%%" and matches every name, capped at 1200 rows.
		val like = "%${query.trim()}%"
		val db = dbHelper.readableDatabase
		val out = ArrayList<MovieItem>()
		val seen = HashSet<String>()

		// LIMIT 1200 applies before blank rows and duplicate titles are dropped, so fewer than
		// 1200 items can come back.
		db.rawQuery(
			"""
                SELECT name, logo, url, category
                FROM movies
                WHERE name LIKE ? COLLATE NOCASE
                ORDER BY name COLLATE NOCASE
                LIMIT 1200
            """.trimIndent(),
			arrayOf(like)
		).use { c ->
			while (c.moveToNext()) {
				val title = c.getString(0).orEmpty()
				val poster = c.getString(1).orEmpty()
				val streamUrl = c.getString(2).orEmpty()
				val category = c.getString(3).orEmpty()

				if (title.isBlank() || streamUrl.isBlank()) continue

				// Unlike the paged search, this deduplicates by normalized title, so one title in
				// several categories is listed once.
				val key = normKey(title)
				if (seen.contains(key)) continue
				seen.add(key)

				out.add(
					MovieItem(
						title = title,
						poster = normalizePoster(poster),
						streamUrl = streamUrl,
						category = category
					)
				)
			}
		}

		return out
	}

	fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
		if (GuestMode.isGuest(appCtx)) return emptyList()

		ensureFastIndexes()

		val safeOffset = offset.coerceAtLeast(0)
		val safeLimit = limit.coerceIn(1, 180)
		val cacheKey = "all|${catalogCacheVersion()}|$safeOffset|$safeLimit"

		seriesPageGet(cacheKey)?.let { return it }

		val db = dbHelper.readableDatabase
		val out = ArrayList<SeriesItem>(safeLimit)
		val seen = HashSet<String>()
		var skipped = 0

		// If the query fails partway, the rows gathered so far are still returned and may be
		// cached.
		try {
			db.rawQuery(
				"""
            SELECT serie,
                   CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                   category,
                   series_id,
                   rating
            FROM series
            WHERE serie IS NOT NULL AND TRIM(serie)<>''
            ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
            """.trimIndent(),
				null
			).use { c ->
				while (c.moveToNext()) {
					val title = c.getString(0).orEmpty()
					val category = c.getString(2).orEmpty()
					val seriesId = c.getString(3).orEmpty()
					if (title.isBlank()) continue

					// series_id is the identity; only rows without one fall back to title plus
					// category.
					val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(category)}" }
					if (key.isBlank() || !seen.add(key)) continue
					if (skipped < safeOffset) { skipped++; continue }

					out.add(
						SeriesItem(
							title = title,
							poster = normalizePoster(c.getString(1)),
							category = category,
							seriesId = seriesId,
							rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
						)
					)
					if (out.size >= safeLimit) break
				}
			}
		} catch (e: Exception) {}

		val result = out.toList()
		if (shouldCachePage(result, safeOffset)) {
			seriesPagePut(cacheKey, result)
		}

		return result
	}

	fun listSeriesCatalogCategories(): List<CatalogCategory> {
		if (GuestMode.isGuest(appCtx)) return emptyList()
		// An empty cached list counts as a miss, so an empty catalog is reloaded on every call.
		seriesCategoriesMemory?.takeIf { it.isNotEmpty() }?.let { return it }

		val fresh = listCatalogCategories(
			countsTable = "series_category_counts",
			sourceTable = "series",
			titleColumn = "serie",
			requireUrl = false
		)
		seriesCategoriesMemory = fresh
		return fresh
	}

	fun listSeriesCategories(): List<String> =
		listSeriesCatalogCategories().map { it.name }

	fun listSeriesByCategory(category: String): List<SeriesItem> {
		if (GuestMode.isGuest(appCtx)) return emptyList()
		// The paged call clamps 1200 to 180, so at most 180 series come back.
		return listSeriesByCategoryPaged(category, 0, 1200)
	}

	fun listSeriesByCategoryPaged(
		categoryId: String,
		categoryName: String,
		offset: Int,
		limit: Int
	): List<SeriesItem> {
		val trimmedId = categoryId.trim()
		val trimmedName = categoryName.trim()
		// Either the id or the name is enough; both blank means no category.
		if (trimmedId.isBlank() && trimmedName.isBlank()) return emptyList()

		ensureFastIndexes()

		val safeOffset = offset.coerceAtLeast(0)
		val safeLimit = limit.coerceIn(1, 180)
		val cacheKey = "category_exact|${catalogCacheVersion()}|id:$trimmedId|name:${normKey(trimmedName)}|$safeOffset|$safeLimit"

		seriesPageGet(cacheKey)?.let { return it }

		val db = dbHelper.readableDatabase
		val out = ArrayList<SeriesItem>(safeLimit)
		val seen = HashSet<String>()
		var skipped = 0

		val (whereCategory, categoryArgs) = buildExactCategoryWhere(trimmedId, trimmedName)
		try {
			db.rawQuery(
				"""
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $whereCategory AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
                """.trimIndent(),
				categoryArgs
			).use { c ->
				while (c.moveToNext()) {
					val title = c.getString(0).orEmpty()
					if (title.isBlank()) continue

					val seriesId = c.getString(3).orEmpty()
					// A null category column falls back to the requested name, which also feeds
					// the dedup key.
					val itemCategory = c.getString(2) ?: trimmedName
					val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(itemCategory)}" }
					if (key.isBlank() || !seen.add(key)) continue
					if (skipped < safeOffset) { skipped++; continue }

					out.add(
						SeriesItem(
							title = title,
							poster = normalizePoster(c.getString(1)),
							category = itemCategory,
							seriesId = seriesId,
							rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
						)
					)
					if (out.size >= safeLimit) break
				}
			}
		} catch (e: Exception) {}

		// The remote fallback runs whenever the local page is empty. This includes an offset past
		// the last local row.
		if (out.isEmpty()) {
			val label = if (trimmedId.isNotBlank()) "id:$trimmedId|name:$trimmedName" else "name:$trimmedName"
			// Blank values are dropped, so CategoryMatch holds only the id or name actually given.
			val names = setOf(trimmedName).filter { it.isNotBlank() }.toSet()
			val ids = setOf(trimmedId).filter { it.isNotBlank() }.toSet()
			out += listSeriesByCategoryPagedRemoteFallback(
				label,
				safeOffset,
				safeLimit,
				CategoryMatch(names, ids)
			)
		}

		val result = out.toList()
		if (shouldCachePage(result, safeOffset)) {
			seriesPagePut(cacheKey, result)
		}
		return result
	}

	fun listSeriesByCategoryPaged(
		category: String,
		offset: Int,
		limit: Int
	): List<SeriesItem> {
		val cat = category.trim()
		if (cat.isBlank()) return emptyList()

		ensureFastIndexes()

		val safeOffset = offset.coerceAtLeast(0)
		val safeLimit = limit.coerceIn(1, 180)
		// Both the lowercased and the normalized name go into the key, so inputs that normalize
		// alike but differ in letters are cached apart.
		val cacheKey = "category|${catalogCacheVersion()}|${cat.lowercase()}|${normKey(cat)}|$safeOffset|$safeLimit"

		seriesPageGet(cacheKey)?.let { return it }

		val db = dbHelper.readableDatabase
		val out = ArrayList<SeriesItem>(safeLimit)
		val seen = HashSet<String>()
		var skipped = 0

		val match = resolveCategoryMatch("series", cat)
		val (whereCategory, categoryArgs) = buildCategoryWhere(match)
		try {
			db.rawQuery(
				"""
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE $whereCategory AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE, id ASC
                """.trimIndent(),
				categoryArgs
			).use { c ->
				while (c.moveToNext()) {
					val title = c.getString(0).orEmpty()
					if (title.isBlank()) continue

					val seriesId = c.getString(3).orEmpty()
					val itemCategory = c.getString(2).orEmpty()
					val key = seriesId.trim().ifBlank { "${normKey(title)}|${normKey(itemCategory)}" }
					if (key.isBlank() || !seen.add(key)) continue
					if (skipped < safeOffset) { skipped++; continue }

					out.add(
						SeriesItem(
							title = title,
							poster = normalizePoster(c.getString(1)),
							category = itemCategory,
							seriesId = seriesId,
							rating = c.getString(4)?.replace(",", ".")?.toFloatOrNull()
						)
					)
					if (out.size >= safeLimit) break
				}
			}
		} catch (e: Exception) {}

		// The local fallback is tried first. Remote lookup runs only if it also yields nothing,
		// and it reuses the same resolved match.
		if (out.isEmpty()) {
			out += listSeriesByCategoryPagedFallback(cat, safeOffset, safeLimit, match)
		}

		if (out.isEmpty()) {
			out += listSeriesByCategoryPagedRemoteFallback(cat, safeOffset, safeLimit, match)
		}

		val result = out.toList()
		if (shouldCachePage(result, safeOffset)) {
			seriesPagePut(cacheKey, result)
		}
		return result
	}

}
