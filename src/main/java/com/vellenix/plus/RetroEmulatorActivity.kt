package com.vellenix.plus

/**
 * Nome antigo da tela de jogo; mesma tela do NativeGameActivity.
 */
class RetroEmulatorActivity : NativeGameActivity()
