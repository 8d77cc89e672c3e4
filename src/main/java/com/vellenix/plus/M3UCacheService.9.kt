package com.vellenix.plus

import android.app.Service

class M3UCacheService : Service() {

    // Item and category counts of a published cache, with per-section change flags.
    private data class PublishedCache(
        val liveCount: Int,
        val vodCount: Int,
        val seriesCount: Int,
        val liveCatCount: Int,
        val vodCatCount: Int,
        val seriesCatCount: Int,
        val liveChanged: Boolean,
        val vodChanged: Boolean,
        val seriesChanged: Boolean
    ) {
        /**
         * Counts play no part: only the three section flags decide whether the cache changed.
         */
        val anyChanged: Boolean get() = liveChanged || vodChanged || seriesChanged
    }

    // A DNS paired with the validation result obtained for it.
    private data class ValidatedAccess(
        val dns: String,
        val result: AuthSessionManager.ValidationResult
    ) {
        /**
         * Getters read through to result on each access, holding no copies of its values.
         */
        val isAuthenticated: Boolean get() = result.isAuthenticated
        val isExpired: Boolean get() = result.isExpired
        val expirationText: String get() = result.expirationText
    }
}
