/*
 * Holds the last screen name, shared across threads, starting at home.
 */
package com.vellenix.plus

/**
 * Estado leve de navegação da sessão.
 */
object AppState {
    @Volatile
    var ultimaTela: String = "home"
}
