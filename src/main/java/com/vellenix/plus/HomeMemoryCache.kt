/*
 * Holds a process-wide, in-memory copy of several home-screen datasets (two top-10 lists, sport
 * games, recently added movies, one hero entry and retro games), each with its own load timestamp
 * and loaded-once flag. Writers store data through the synchronized put methods, which trim lists
 * to a cap and record the load time. Readers ask for data through the fresh getters, which return
 * null once the entry's TTL has passed, or through the stale getters, which ignore age. Two
 * in-flight flags, taken and released in pairs, let callers ensure only one fetch at a time runs
 * for recently added movies and for the hero.
 */
package com.vellenix.plus

object HomeMemoryCache {

    /**
     * Freshness of a stored hero is tracked by premium3HeroAt, which is set from putPremium3Hero's
     * loadedAt argument, not from this class's own loadedAt field.
     */
    data class Premium3HeroData(
        val movieId: String,
        val movieName: String,
        val displayTitle: String,
        val starsText: String,
        val overview: String,
        val backdropUrl: String,
        val posterUrl: String = "",
        val tmdbId: Int = 0,
        val releaseYear: String = "",
        val genresText: String = "",
        val loadedAt: Long = System.currentTimeMillis()
    )

    /**
     * Caps applied by sanitizeList on every put; extra items past the cap are dropped from the
     * end.
     */
    private const val MAX_TOP10_MOVIES = 10
    private const val MAX_TOP10_SERIES = 10
    private const val MAX_JOGOS_PREMIUM2 = 18
    private const val MAX_RECENT_ADDED = 6
    private const val MAX_RETRO_HOME_GAMES = 24

    /**
     * Caps used only by trimForLowRam; the top-10 and recently added values equal their normal
     * caps, so trimming shrinks only sport games (18 to 8) and retro games (24 to 8).
     */
    private const val LOW_RAM_TOP10_MOVIES = 10
    private const val LOW_RAM_TOP10_SERIES = 10
    private const val LOW_RAM_JOGOS_PREMIUM2 = 8
    private const val LOW_RAM_RECENT_ADDED = 6
    private const val LOW_RAM_RETRO_HOME_GAMES = 8

    /**
     * Entry lifetimes: 30L * 60L * 1000L is 1,800,000 ms, or 30 minutes; retro games get 60
     * minutes.
     */
    private const val MEM_TTL_TOP10_MOVIES_MS = 30L * 60L * 1000L
    private const val MEM_TTL_TOP10_SERIES_MS = 30L * 60L * 1000L
    private const val MEM_TTL_JOGOS_PREMIUM2_MS = 30L * 60L * 1000L
    private const val MEM_TTL_RECENT_ADDED_MS = 30L * 60L * 1000L
    private const val MEM_TTL_PREMIUM3_HERO_MS = 30L * 60L * 1000L
    private const val MEM_TTL_RETRO_HOME_GAMES_MS = 60L * 60L * 1000L

    /**
     * Fields are volatile so unsynchronized readers see the latest value; only the synchronized
     * methods of this object assign them.
     */
    @Volatile var top10Movies: List<MovieItem>? = null
        private set

    @Volatile var top10Series: List<SeriesItem>? = null
        private set

    @Volatile var jogosPremium2: List<SportGameItem>? = null
        private set

    @Volatile var recentAddedMovies: List<MovieItem>? = null
        private set

    @Volatile var premium3Hero: Premium3HeroData? = null
        private set

    @Volatile var retroHomeGames: List<RetroHomeGameItem>? = null
        private set

    /**
     * A timestamp of 0 marks an empty slot; stored entries always get at least 1.
     */
    @Volatile var top10MoviesAt: Long = 0L
        private set

    @Volatile var top10SeriesAt: Long = 0L
        private set

    @Volatile var jogosPremium2At: Long = 0L
        private set

    @Volatile var recentAddedMoviesAt: Long = 0L
        private set

    @Volatile var premium3HeroAt: Long = 0L
        private set

    @Volatile var retroHomeGamesAt: Long = 0L
        private set

    /**
     * Set true when a put stores non-empty data and false when it stores nothing; clearExpired
     * leaves these flags unchanged, so one can stay true after its data was dropped, and only
     * clear resets them all.
     */
    @Volatile var top10MoviesLoadedOnce: Boolean = false
        private set

    @Volatile var top10SeriesLoadedOnce: Boolean = false
        private set

    @Volatile var jogosPremium2LoadedOnce: Boolean = false
        private set

    @Volatile var recentAddedMoviesLoadedOnce: Boolean = false
        private set

    @Volatile var premium3HeroLoadedOnce: Boolean = false
        private set

    @Volatile var retroHomeGamesLoadedOnce: Boolean = false
        private set
    /**
     * Guard flags for tryBegin/end pairs; clear also resets them.
     */
    @Volatile private var recentAddedFetchInFlight: Boolean = false
    @Volatile private var premium3HeroFetchInFlight: Boolean = false

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Zero or negative timestamps count as never loaded; a negative age (clock moved back) is also
     * stale. Example: at = 1,000 with a 1,800,000 ms TTL is fresh up to now = 1,801,000 and stale
     * one millisecond later.
     */
    private fun isFresh(at: Long, ttlMs: Long): Boolean {
        if (at <= 0L) return false
        val age = now() - at
        return age in 0..ttlMs
    }

    /**
     * Null and empty input both become null, so an empty list is never stored; otherwise a new
     * ArrayList of at most max items is returned, e.g. 15 items with max 10 keeps the first 10.
     */
    private fun <T> sanitizeList(list: List<T>?, max: Int): List<T>? {
        if (list.isNullOrEmpty()) return null
        return ArrayList(list.take(max))
    }

    /**
     * coerceAtLeast(1L) keeps a stored timestamp distinct from the empty marker 0; a caller
     * passing loadedAt = 0 gets at = 1, which isFresh then treats as long expired.
     */
    @Synchronized
    fun putTop10Movies(list: List<MovieItem>?, loadedAt: Long = now()) {
        val cleaned = sanitizeList(list, MAX_TOP10_MOVIES)
        top10Movies = cleaned
        top10MoviesAt = if (cleaned.isNullOrEmpty()) 0L else loadedAt.coerceAtLeast(1L)
        top10MoviesLoadedOnce = !cleaned.isNullOrEmpty()
    }

    @Synchronized
    fun putTop10Series(list: List<SeriesItem>?, loadedAt: Long = now()) {
        val cleaned = sanitizeList(list, MAX_TOP10_SERIES)
        top10Series = cleaned
        top10SeriesAt = if (cleaned.isNullOrEmpty()) 0L else loadedAt.coerceAtLeast(1L)
        top10SeriesLoadedOnce = !cleaned.isNullOrEmpty()
    }

    @Synchronized
    fun putJogosPremium2(list: List<SportGameItem>?, loadedAt: Long = now()) {
        val cleaned = sanitizeList(list, MAX_JOGOS_PREMIUM2)
        jogosPremium2 = cleaned
        jogosPremium2At = if (cleaned.isNullOrEmpty()) 0L else loadedAt.coerceAtLeast(1L)
        jogosPremium2LoadedOnce = !cleaned.isNullOrEmpty()
    }

    @Synchronized
    fun putRecentAddedMovies(list: List<MovieItem>?, loadedAt: Long = now()) {
        val cleaned = sanitizeList(list, MAX_RECENT_ADDED)
        recentAddedMovies = cleaned
        recentAddedMoviesAt = if (cleaned.isNullOrEmpty()) 0L else loadedAt.coerceAtLeast(1L)
        recentAddedMoviesLoadedOnce = !cleaned.isNullOrEmpty()
    }

    /**
     * The hero is stored as given, with no trimming; passing null empties the slot and clears its
     * loaded-once flag.
     */
    @Synchronized
    fun putPremium3Hero(data: Premium3HeroData?, loadedAt: Long = now()) {
        premium3Hero = data
        premium3HeroAt = if (data == null) 0L else loadedAt.coerceAtLeast(1L)
        premium3HeroLoadedOnce = (data != null)
    }

    @Synchronized
    fun putRetroHomeGames(list: List<RetroHomeGameItem>?, loadedAt: Long = now()) {
        val cleaned = sanitizeList(list, MAX_RETRO_HOME_GAMES)
        retroHomeGames = cleaned
        retroHomeGamesAt = if (cleaned.isNullOrEmpty()) 0L else loadedAt.coerceAtLeast(1L)
        retroHomeGamesLoadedOnce = !cleaned.isNullOrEmpty()
    }

    /**
     * Fresh means the list is non-empty and its timestamp is within the TTL; the two fields are
     * read separately, without the lock.
     */
    fun hasFreshTop10Movies(): Boolean =
        !top10Movies.isNullOrEmpty() && isFresh(top10MoviesAt, MEM_TTL_TOP10_MOVIES_MS)

    fun hasFreshTop10Series(): Boolean =
        !top10Series.isNullOrEmpty() && isFresh(top10SeriesAt, MEM_TTL_TOP10_SERIES_MS)

    fun hasFreshJogosPremium2(): Boolean =
        !jogosPremium2.isNullOrEmpty() && isFresh(jogosPremium2At, MEM_TTL_JOGOS_PREMIUM2_MS)

    fun hasFreshRecentAddedMovies(): Boolean =
        !recentAddedMovies.isNullOrEmpty() && isFresh(recentAddedMoviesAt, MEM_TTL_RECENT_ADDED_MS)

    fun hasFreshPremium3Hero(): Boolean =
        premium3Hero != null && isFresh(premium3HeroAt, MEM_TTL_PREMIUM3_HERO_MS)

    fun hasFreshRetroHomeGames(): Boolean =
        !retroHomeGames.isNullOrEmpty() && isFresh(retroHomeGamesAt, MEM_TTL_RETRO_HOME_GAMES_MS)

    /**
     * True as soon as any one of the six entries is fresh.
     */
    fun hasAnyWarmData(): Boolean =
        hasFreshTop10Movies() ||
        hasFreshTop10Series() ||
        hasFreshJogosPremium2() ||
        hasFreshRecentAddedMovies() ||
        hasFreshPremium3Hero() ||
        hasFreshRetroHomeGames()

    /**
     * Returns null for stale data even though the data stays stored until clearExpired or clear
     * runs.
     */
    fun getTop10MoviesOrNull(): List<MovieItem>? =
        if (hasFreshTop10Movies()) top10Movies else null

    fun getTop10SeriesOrNull(): List<SeriesItem>? =
        if (hasFreshTop10Series()) top10Series else null

    fun getJogosPremium2OrNull(): List<SportGameItem>? =
        if (hasFreshJogosPremium2()) jogosPremium2 else null

    fun getRecentAddedMoviesOrNull(): List<MovieItem>? =
        if (hasFreshRecentAddedMovies()) recentAddedMovies else null

    fun getPremium3HeroOrNull(): Premium3HeroData? =
        if (hasFreshPremium3Hero()) premium3Hero else null

    fun getRetroHomeGamesOrNull(): List<RetroHomeGameItem>? =
        if (hasFreshRetroHomeGames()) retroHomeGames else null

    /**
     * Returns the stored value regardless of age, for use as a fallback; after clearExpired or
     * clear it is null.
     */
    fun getPremium3HeroStaleOrNull(): Premium3HeroData? = premium3Hero

    fun getRecentAddedMoviesStaleOrNull(): List<MovieItem>? = recentAddedMovies

    /**
     * Check and set happen under the lock, so of several concurrent callers only the first gets
     * true; that caller must call endRecentAddedFetch afterward, or every later call returns false
     * until clear runs.
     */
    @Synchronized
    fun tryBeginRecentAddedFetch(): Boolean {
        if (recentAddedFetchInFlight) return false
        recentAddedFetchInFlight = true
        return true
    }

    @Synchronized
    fun endRecentAddedFetch() {
        recentAddedFetchInFlight = false
    }

    /**
     * Same single-flight rule as tryBeginRecentAddedFetch, paired with endPremium3HeroFetch.
     */
    @Synchronized
    fun tryBeginPremium3HeroFetch(): Boolean {
        if (premium3HeroFetchInFlight) return false
        premium3HeroFetchInFlight = true
        return true
    }

    @Synchronized
    fun endPremium3HeroFetch() {
        premium3HeroFetchInFlight = false
    }

    /**
     * Drops every entry that is not fresh, which also removes what the stale getters would have
     * returned; loaded-once flags and in-flight flags are left as they are.
     */
    @Synchronized
    fun clearExpired() {
        if (!hasFreshTop10Movies()) {
            top10Movies = null
            top10MoviesAt = 0L
        }
        if (!hasFreshTop10Series()) {
            top10Series = null
            top10SeriesAt = 0L
        }
        if (!hasFreshJogosPremium2()) {
            jogosPremium2 = null
            jogosPremium2At = 0L
        }
        if (!hasFreshRecentAddedMovies()) {
            recentAddedMovies = null
            recentAddedMoviesAt = 0L
        }
        if (!hasFreshPremium3Hero()) {
            premium3Hero = null
            premium3HeroAt = 0L
        }
        if (!hasFreshRetroHomeGames()) {
            retroHomeGames = null
            retroHomeGamesAt = 0L
        }
    }

    /**
     * Shortens lists in place of the stored ones but keeps their timestamps, so trimmed data stays
     * fresh for the rest of its TTL; the hero is not touched.
     */
    @Synchronized
    fun trimForLowRam() {
        top10Movies = top10Movies?.let { ArrayList(it.take(LOW_RAM_TOP10_MOVIES)) }
        top10Series = top10Series?.let { ArrayList(it.take(LOW_RAM_TOP10_SERIES)) }
        jogosPremium2 = jogosPremium2?.let { ArrayList(it.take(LOW_RAM_JOGOS_PREMIUM2)) }
        recentAddedMovies = recentAddedMovies?.let { ArrayList(it.take(LOW_RAM_RECENT_ADDED)) }
        retroHomeGames = retroHomeGames?.let { ArrayList(it.take(LOW_RAM_RETRO_HOME_GAMES)) }
    }

    /**
     * Resets every slot, timestamp and flag, including the in-flight flags, so a fetch that began
     * before clear no longer blocks a new tryBegin call.
     */
    @Synchronized
    fun clear() {
        top10Movies = null
        top10Series = null
        jogosPremium2 = null
        recentAddedMovies = null
        premium3Hero = null
        retroHomeGames = null

        top10MoviesAt = 0L
        top10SeriesAt = 0L
        jogosPremium2At = 0L
        recentAddedMoviesAt = 0L
        premium3HeroAt = 0L
        retroHomeGamesAt = 0L

        top10MoviesLoadedOnce = false
        top10SeriesLoadedOnce = false
        jogosPremium2LoadedOnce = false
        recentAddedMoviesLoadedOnce = false
        premium3HeroLoadedOnce = false
        retroHomeGamesLoadedOnce = false

        recentAddedFetchInFlight = false
        premium3HeroFetchInFlight = false
    }
}
