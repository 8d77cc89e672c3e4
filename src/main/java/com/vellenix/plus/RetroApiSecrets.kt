package com.vellenix.plus

/**
 * Token da API Retro. O valor fica escondido fora deste checkout e não é inventado aqui:
 * vazio, o RetroEndpointGuard trava o app (tela de integridade).
 */
object RetroApiSecrets {
    val apiToken: String get() = ""
}
