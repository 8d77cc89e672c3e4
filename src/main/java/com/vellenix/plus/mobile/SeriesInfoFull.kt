package com.vellenix.plus.mobile

/* ===========================================
 * 📦 Model Classes
 * =========================================== */
data class SeriesInfoFull(
    val nome: String,
    val poster: String,
    val categoria: String,
    val plot: String,
    val rating: Float,
    val backdrop: String
)
