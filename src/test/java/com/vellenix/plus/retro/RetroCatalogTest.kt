/*
 * Calls BackblazeRetroCatalog.tryGetJson with API-style paths and checks the JSON it answers from
 * the small retro.db that RetroTestCatalog installs before each test. Platform counts, paging,
 * search, sorting and one game detail are checked against the five seeded games.
 */
package com.vellenix.plus.retro

import android.app.Application
import com.vellenix.plus.BackblazeRetroCatalog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// TheFullTvApp does not compile in this clone yet, so the plain Application hosts the tests.
@RunWith(RobolectricTestRunner::class)
class RetroCatalogTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val base = BackblazeRetroCatalog.BASE_URL

    @Before
    fun catalog() = RetroTestCatalog.install(context)

    /**
     * tryGetJson is given the full URL; the non-null assertion fails the test if a path gets no
     * answer.
     */
    private fun get(path: String) = JSONObject(BackblazeRetroCatalog.tryGetJson(context, base + path)!!)

    private fun titles(json: JSONObject) = json.getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }

    @Test
    fun listsPlatformsAndPagesSearchesAndSortsGames() {
        val platforms = get("/api/platforms").getJSONArray("data")
        // The counts follow the seeded rows, two games on mega-drive and three on snes, listed in
        // slug order.
        assertEquals(listOf("mega-drive" to 2, "snes" to 3),
            (0 until platforms.length()).map { platforms.getJSONObject(it).let { p -> p.getString("slug") to p.getInt("game_count") } })

        // Sorted by download_count descending, the counts 900 and 700 fill page 1 at limit 2 and
        // has_next is true; page 2 holds the one game left, with 300.
        val page1 = get("/api/games?page=1&limit=2&platform=snes&sort=download_count&order=desc")
        assertEquals(listOf("Super Mario World", "Donkey Kong Country"), titles(page1))
        assertTrue(page1.getJSONObject("pagination").getBoolean("has_next"))
        val page2 = get("/api/games?page=2&limit=2&platform=snes&sort=download_count&order=desc")
        assertEquals(listOf("F-Zero"), titles(page2))

        // With no platform given, the search covers both platforms and only one title contains the
        // term.
        assertEquals(listOf("Streets of Rage 2"), titles(get("/api/games?search=rage")))
    }

    @Test
    fun opensAGameDetail() {
        val detail = get("/api/games/sonic-the-hedgehog").getJSONObject("data")
        assertEquals("Sonic the Hedgehog", detail.getString("title"))
        assertEquals("Mega Drive", detail.getString("platform"))
        // The download URL must start with the catalogue's own base, not be the bare rom_filename.
        assertTrue(detail.getString("download_url").startsWith(base))
    }
}
