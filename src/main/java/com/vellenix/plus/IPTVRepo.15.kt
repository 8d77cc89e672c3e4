package com.vellenix.plus

import android.content.Context
import java.util.Locale

class IPTVRepo(
    context: Context,
    private val dbHelper: IPTVDb
) {

    private val appCtx = context.applicationContext

    fun searchKidsMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> {
        val indexados = searchKidsMoviesIndexedPaged(query, offset, limit)
        // The fallback query runs only when the indexed search returns nothing and catalog_index
        // is empty. If the index has rows but no match, the empty indexed result is returned as
        // is.
        if (indexados.isNotEmpty() || tableHasAnyRow("movie_catalog_index")) return indexados

        ensureKidsIndexes()

        val categorias = listKidsMovieCategories()
        if (categorias.isEmpty()) return emptyList()

        // One placeholder per category. Args must follow the SQL order: categories, then the LIKE
        // pattern, then LIMIT, then OFFSET.
        val inPh = categorias.joinToString(",") { "?" }

        // Grouping by name with NOCASE merges titles that differ only in case. Each MAX picks its
        // own row, so logo, url and movie_id may come from different rows of the same title.
        val sql = """
        SELECT
            name,
            MAX(logo) as logo,
            MAX(url) as url,
            category,
            MAX(movie_id) as movie_id
        FROM movies
        WHERE category IN ($inPh)
          AND name LIKE ? COLLATE NOCASE
          AND name<>'' AND url<>''
        GROUP BY name COLLATE NOCASE
        ORDER BY name COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            // A blank query gives "%%", which matches every name. Any % or _ typed by the user
            // acts as a wildcard.
            add("%${query.trim()}%")
            add(limit.toString())
            add(offset.toString())
        }

        val db = dbHelper.readableDatabase
        // A negative limit makes this constructor throw.
        val list = ArrayList<MovieItem>(limit)

        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val logo = c.getString(1) ?: ""
                val url = c.getString(2) ?: ""
                val category = c.getString(3) ?: ""
                val movieId = c.getString(4) ?: ""

                // Whitespace-only names pass the SQL <>'' test, so they are dropped here.
                if (nome.isNotBlank() && url.isNotBlank()) {
                    list.add(
                        MovieItem(
                            nome = nome,
                            logoUrl = logo,
                            url = url,
                            category = category,
                            movieId = movieId
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Conta os nomes distintos de filmes infantis que casam com a busca.
     */
    fun countSearchKidsMovies(query: String): Int {
        ensureKidsIndexes()

        val categorias = listKidsMovieCategories()
        if (categorias.isEmpty()) return 0

        val inPh = categorias.joinToString(",") { "?" }

        val sql = """
            SELECT COUNT(DISTINCT name)
            FROM movies
            WHERE category IN ($inPh)
              AND name LIKE ? COLLATE NOCASE
              AND name<>'' AND url<>''
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
        }

        val db = dbHelper.readableDatabase
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun searchKidsSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> {
        val indexados = searchKidsSeriesIndexedPaged(query, offset, limit)
        if (indexados.isNotEmpty() || tableHasAnyRow("series_catalog_index")) return indexados

        ensureKidsIndexes()

        val categorias = listKidsSeriesCategories()
        if (categorias.isEmpty()) return emptyList()

        val inPh = categorias.joinToString(",") { "?" }

        // Same grouping as the movie search. poster and series_id come from MAX independently of
        // each other.
        val sql = """
        SELECT
            serie,
            MAX(poster) as poster,
            category,
            MAX(series_id) as series_id
        FROM series
        WHERE category IN ($inPh)
          AND serie LIKE ? COLLATE NOCASE
          AND serie<>'' AND series_id<>''
        GROUP BY serie COLLATE NOCASE
        ORDER BY serie COLLATE NOCASE
        LIMIT ? OFFSET ?
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
            add(limit.toString())
            add(offset.toString())
        }

        val db = dbHelper.readableDatabase
        val list = ArrayList<SeriesItem>(limit)

        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val nome = c.getString(0) ?: ""
                val poster = c.getString(1) ?: ""
                val category = c.getString(2) ?: ""
                val seriesId = c.getString(3) ?: ""

                if (nome.isNotBlank() && seriesId.isNotBlank()) {
                    list.add(
                        SeriesItem(
                            nome = nome,
                            posterUrl = poster,
                            category = category,
                            seriesId = seriesId
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Conta os nomes distintos de séries infantis que casam com a busca.
     */
    fun countSearchKidsSeries(query: String): Int {
        ensureKidsIndexes()

        val categorias = listKidsSeriesCategories()
        if (categorias.isEmpty()) return 0

        val inPh = categorias.joinToString(",") { "?" }

        val sql = """
            SELECT COUNT(DISTINCT serie)
            FROM series
            WHERE category IN ($inPh)
              AND serie LIKE ? COLLATE NOCASE
              AND serie<>'' AND series_id<>''
        """.trimIndent()

        val args = ArrayList<String>().apply {
            addAll(categorias)
            add("%${query.trim()}%")
        }

        val db = dbHelper.readableDatabase
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Conta os filmes infantis por franquia, lendo o catálogo em páginas de 300.
     * Sem itens, devolve um mapa vazio.
     */
    fun getKidsMovieFranchiseCounts(): Map<String, Int> {
        val rows = ArrayList<MovieItem>()
        var offset = 0
        while (true) {
            // A failing page ends the scan. Items collected so far are still counted.
            val page = try {
                listKidsMoviesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            rows.addAll(page)
            // A page shorter than 300 is taken as the last one, so no extra empty query is needed.
            if (page.size < 300) break
            offset += page.size
        }

        // Linked map, so franchises keep the order in which they are first seen.
        val counts = linkedMapOf<String, Int>()
        rows.forEach { movie ->
            val key = extractKidsFranchise(movie.nome ?: "")
            counts[key] = (counts[key] ?: 0) + 1
        }
        return counts
    }

    fun getKidsSeriesFranchiseCounts(): Map<String, Int> {
        val rows = ArrayList<SeriesItem>()
        var offset = 0
        while (true) {
            val page = try {
                listKidsSeriesPaged(offset, 300)
            } catch (e: Exception) {
                emptyList()
            }
            if (page.isEmpty()) break
            rows.addAll(page)
            if (page.size < 300) break
            offset += page.size
        }

        val counts = linkedMapOf<String, Int>()
        rows.forEach { series ->
            val key = extractKidsFranchise(series.nome ?: "")
            counts[key] = (counts[key] ?: 0) + 1
        }
        return counts
    }

    // Reduz o título a um nome de franquia: tira acentos, anos e tags de qualidade
    // e usa as primeiras palavras relevantes.
    private fun extractKidsFranchise(nomeOriginal: String): String {
        // Any failure while parsing falls back to "Outros".
        return try {
            val raw = nomeOriginal.trim()
            if (raw.isBlank()) return "Outros"

            // NFD splits accented letters so their marks can be stripped, e.g. "Ação" becomes
            // "Acao".
            var nome = java.text.Normalizer.normalize(raw, java.text.Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")

            // Example: "Toy Story 3 (2010) [4K] Dublado" drops the bracketed, parenthesized and
            // quality parts, leaving "Toy Story 3". Only years 1900–2099 standing as whole words
            // are removed.
            nome = nome
                .replace(Regex("\\[[^\\]]*]"), " ")
                .replace(Regex("\\([^)]*\\)"), " ")
                .replace(Regex("\\b(19\\d{2}|20\\d{2})\\b"), " ")
                .replace(Regex("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd|1080p|720p|480p|dublado|legendado|dual|audio|web-dl|bluray|brrip|webrip)\\b"), " ")
                .replace(Regex("[._\\-]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

            if (nome.isBlank()) return "Outros"

            val stop = setOf(
                "o", "a", "os", "as", "um", "uma", "de", "da", "do", "das", "dos",
                "e", "em", "no", "na", "nos", "nas", "para", "com"
            )

            val words = nome.split(" ").filter { it.isNotBlank() }
            if (words.isEmpty()) return "Outros"

            // Stop words are compared in lowercase, so "Os" and "os" are both skipped.
            val notas = words.filterNot { stop.contains(it.lowercase(Locale.getDefault())) }
            // A title made only of stop words keeps its first word, capitalized.
            if (notas.isEmpty()) return words.first().replaceFirstChar { it.uppercase() }

            val p1 = notas.getOrNull(0).orEmpty()
            val p2 = notas.getOrNull(1).orEmpty()

            val key = when {
                // take(3) reads from words, not notas, so stop words stay in the key.
                p1.equals("turma", true) && p2.equals("da", true) && words.size >= 3 -> words.take(3).joinToString(" ")
                p1.equals("dragon", true) && p2.equals("ball", true) -> "Dragon Ball"
                p1.equals("peppa", true) && p2.equals("pig", true) -> "Peppa Pig"
                p1.equals("patrulha", true) && p2.equals("canina", true) -> "Patrulha Canina"
                p1.equals("my", true) && p2.equals("little", true) && words.size >= 3 -> words.take(3).joinToString(" ")
                // A short first word (3 letters or fewer) is too generic alone, so the next word
                // is joined. "Toy Story 3" gives "Toy Story".
                p2.isNotBlank() && p1.length <= 3 -> listOf(p1, p2).joinToString(" ")
                else -> p1
            }

            // Only lowercase initials are changed. The rest of each word stays as is, so "toy
            // story" becomes "Toy Story".
            key.trim()
                .split(" ")
                .joinToString(" ") { word ->
                    word.replaceFirstChar { ch ->
                        if (ch.isLowerCase()) {
                            ch.titlecase(Locale.getDefault())
                        } else {
                            ch.toString()
                        }
                    }
                }
        } catch (e: Exception) {
            "Outros"
        }
    }

    /**
     * Blank category or query counts as no filter.
     */
    fun loadLivePage(category: String? = null, query: String? = null, offset: Int, limit: Int): List<LiveItem> {
        ensureLiveIndexes()

        val categoryClean = category?.takeIf { it.isNotBlank() }
        val queryClean = query?.takeIf { it.isNotBlank() }

        val sql = buildString {
            append(
                """
                SELECT
                    name,
                    MAX(logo) AS logo,
                    MAX(url) AS url,
                    MAX(category) AS category,
                    MAX(epg) AS epg,
                    MAX(stream_id) AS stream_id,
                    MAX(epg_channel_id) AS epg_channel_id,
                    MAX(category_id) AS category_id
                FROM live
                WHERE TRIM(name) <> ''
                  AND TRIM(url) <> ''
                """.trimIndent()
            )
            // Category must match exactly, case included. The argument is trimmed but the column
            // value is not.
            if (categoryClean != null) append(" AND category = ?")
            if (queryClean != null) append(" AND name LIKE ? COLLATE NOCASE")
            // Placeholders are appended in the same order as args below. LIMIT and OFFSET always
            // come last.
            append(" GROUP BY name COLLATE NOCASE ORDER BY name COLLATE NOCASE LIMIT ? OFFSET ?")
        }

        val args = ArrayList<String>(4)
        if (categoryClean != null) args.add(categoryClean.trim())
        if (queryClean != null) args.add("%${queryClean.trim()}%")
        args.add(limit.toString())
        args.add(offset.toString())

        val list = ArrayList<LiveItem>(limit)
        val db = dbHelper.readableDatabase

        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                val nome = cursor.getString(0)?.trim().orEmpty()
                val logoRaw = cursor.getString(1)?.trim().orEmpty()
                val url = cursor.getString(2)?.trim().orEmpty()
                val categoriaItem = cursor.getString(3)?.trim().orEmpty()
                val epg = cursor.getString(4)?.trim().orEmpty()
                val streamId = cursor.getString(5)?.trim().orEmpty()
                val epgChannelId = cursor.getString(6)?.trim().orEmpty()
                val categoryId = cursor.getString(7)?.trim().orEmpty()
                // Rows whose name or url is blank after trimming are skipped.
                if (nome.isBlank() || url.isBlank()) continue

                // A channel with no logo gets the app's default drawable as a resource URI.
                val logo = logoRaw.ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                list.add(buildLiveItem(nome, logo, url, epg, categoriaItem, streamId, epgChannelId, categoryId))
            }
        }
        return list
    }

}
