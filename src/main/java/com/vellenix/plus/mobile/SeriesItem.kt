package com.vellenix.plus.mobile

/* ===========================================
 * 📦 Model Classes
 * =========================================== */
data class SeriesItem(
    val nome: String,
    val logo: String,
    val category: String,
    val seriesId: String = "",
    val tmdb_rating: Float? = null
)
