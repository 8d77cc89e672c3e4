package com.vellenix.plus

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Faz o papel do sistema para as telas da TV: roda o looper principal e executa os serviços de
 * catálogo que o app pede (M3UCacheService -> M3UIndexForegroundService) até a condição valer.
 */
internal object TvCatalogo {
    fun esperar(app: Application, segundos: Long = 40, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000
        var antes = System.currentTimeMillis()
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            rodarServicos(app)
            // O relógio do looper anda junto com o real (os tempos limite do app valem como na TV).
            Thread.sleep(50)
            val agora = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(agora - antes))
            antes = agora
        }
    }

    /** Deixa a tela correr por um tempo, como um usuário que espera antes de agir. */
    fun pausa(app: Application, ms: Long) {
        val fim = System.currentTimeMillis() + ms
        esperar(app) { System.currentTimeMillis() >= fim }
    }

    private fun rodarServicos(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                M3UCacheService::class.java.name ->
                    Robolectric.buildService(M3UCacheService::class.java, intent).create().startCommand(0, 1)
                M3UIndexForegroundService::class.java.name ->
                    Robolectric.buildService(M3UIndexForegroundService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** Próxima tela pedida ao sistema (sem consumir). */
    fun proximaTela(app: Application): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    fun contar(app: Application, tabela: String): Int =
        IPTVDb.getInstance(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM $tabela", null).use { it.moveToFirst(); it.getInt(0) }
}
