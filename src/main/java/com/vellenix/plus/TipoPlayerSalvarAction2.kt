package com.vellenix.plus

/**
 * When invoked, only calls salvarConfiguracoesInstantaneamente on the held activity.
 */
internal class TipoPlayerSalvarAction2(private val activity: ConfigActivity) : () -> Unit {
    override fun invoke() {
        activity.salvarConfiguracoesInstantaneamente()
    }
}
