/*
 * Holds a favorite's nome, logo, url and tipo as plain strings.
 */
package com.vellenix.plus.mobile

data class FavoriteItem(
    val nome: String,
    val logo: String,
    val url: String,
    val tipo: String
)
