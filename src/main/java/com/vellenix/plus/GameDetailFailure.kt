/*
 * Ends the loading state, showing the exception's message or a fixed fallback text.
 */
package com.vellenix.plus

internal class GameDetailFailure(
    private val launcher: TFA17,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        launcher.setLoading(false, e.message ?: "Erro ao abrir jogo")
    }
}
