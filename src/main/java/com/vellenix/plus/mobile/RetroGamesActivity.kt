package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vellenix.plus.TFA17

/**
 * Jogos Retro no celular: abre a tela de jogos (TFA17) com os mesmos extras, como o GamePlayerActivity faz com o jogo.
 */
class RetroGamesActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val games = Intent(this, TFA17::class.java)
        intent?.extras?.let { games.putExtras(it) }
        startActivity(games)
        overridePendingTransition(0, 0)
        finish()
    }
}
