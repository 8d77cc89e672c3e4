/*
 * Schedules a reminder one hour ahead through GameScheduleManager and reads the armed alarm back
 * from the shadow AlarmManager. The intent saved in its PendingIntent is then passed by hand to
 * GameAlarmReceiver. The activity the receiver starts must be the TV player, carrying the URL of
 * the channel given when scheduling.
 */
package com.vellenix.plus

import android.app.AlarmManager
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Lembrete de jogo: o agendamento arma o alarme e o GameAlarmReceiver abre o player.
@RunWith(RobolectricTestRunner::class)
class GameReminderTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun lembreteDoJogoDisparaOAlarme() {
        // The start is an hour away, so the trigger five minutes earlier is still in the future.
        val inicio = System.currentTimeMillis() + 60 * 60_000L
        val jogo = SportGameItem("Brasileirão Série A", "16:00", "20/12/2026", "Agendado", "Flamengo", "Palmeiras",
            "", "", "", listOf(SportChannel("ESPN", "", "http://127.0.0.1/live/teste/teste123/101.ts")))
        GameScheduleManager.add(context, jogo, jogo.canais.first(), inicio)
        assertTrue(GameScheduleManager.isScheduled(context, jogo))

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Expected trigger: 60 min − 5 min = 55 min from now, i.e. inicio − 300 000 ms.
        assertEquals(inicio - 5 * 60_000L, alarm.triggerAtTime)
        val disparo = shadowOf(alarm.operation).savedIntent
        assertEquals(GameAlarmReceiver::class.java.name, disparo.component?.className)

        GameAlarmReceiver().onReceive(context, disparo)
        val player = shadowOf(context).nextStartedActivity
        assertEquals("com.vellenix.plus.PlayerActivityTv", player.component?.className)
        assertEquals("http://127.0.0.1/live/teste/teste123/101.ts", player.getStringExtra("url"))
    }
}
