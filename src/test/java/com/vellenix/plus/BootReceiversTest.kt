package com.vellenix.plus

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

// Reinício do aparelho: os receptores do manifesto rearmam os alarmes de atualização e a VPN de DNS.
@RunWith(RobolectricTestRunner::class)
class BootReceiversTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    private fun alarmesPara() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .mapNotNull { shadowOf(it.operation).savedIntent.component?.className }

    @Test
    fun bootRearmaOsAlarmesDeAtualizacao() {
        DnsVpnPreferences.setVpnEnabled(context, true)
        DnsVpnPreferences.setAutoReconnect(context, true)
        ShadowVpnService.setPrepareResult(null) // consentimento de VPN já dado
        val alvos = listOf(DbAutoUpdateReceiver::class.java.name, EpgNodeCacheReceiver::class.java.name,
            FootballCardsCacheReceiver::class.java.name)
        assertTrue(alarmesPara().none { it in alvos })

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        val armados = alarmesPara()
        alvos.forEach { assertEquals(it, 1, armados.count { a -> a == it }) }
        // A VPN de DNS é serviço do aparelho: o receptor chega ao controlador (substituto que só registra).
        assertTrue(ShadowLog.getLogsForTag("DnsVpnController").any { "VPN de DNS" in it.msg })
    }

    @Test
    fun bootRearmaMesmoComOHorarioJaGuardado() {
        // O reinício apaga os alarmes, mas não o horário que ficou guardado.
        val ultima = System.currentTimeMillis() - 60 * 60_000L
        context.getSharedPreferences("iptv", 0).edit()
            .putLong("last_auto_update_success", ultima).putLong("db_auto_update_alarm_at", ultima + 86_400_000L)
            .putLong("epg_node_cache_last_success", ultima).putLong("epg_node_cache_alarm_at", ultima + 86_400_000L)
            .commit()

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        val armados = alarmesPara()
        assertEquals(1, armados.count { it == DbAutoUpdateReceiver::class.java.name })
        assertEquals(1, armados.count { it == EpgNodeCacheReceiver::class.java.name })
    }
}
