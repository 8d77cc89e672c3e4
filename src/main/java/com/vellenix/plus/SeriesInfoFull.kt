/*
 * Holds a series' display data as non-null strings and a float rating.
 */
package com.vellenix.plus

data class SeriesInfoFull(
    val nome: String,
    val poster: String,
    val categoria: String,
    val plot: String,
    val rating: Float,
    val backdrop: String
)
