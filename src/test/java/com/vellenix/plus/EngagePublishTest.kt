package com.vellenix.plus

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.engage.service.AppEngagePublishClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Pedido de publicação do Engage. O serviço Engage é do aparelho: o cliente substituto não
// publica nada, então se confere que o pedido recebido chega ao cliente (consulta de disponibilidade).
// No host o TheFullTvApp só registra o receptor em TV com licença válida (gate), por isso ele é chamado direto.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngagePublishTest.ClienteEngage::class])
class EngagePublishTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Implements(AppEngagePublishClient::class)
    class ClienteEngage {
        @Implementation
        fun isServiceAvailable(): Task<Boolean> {
            consultas++
            return Tasks.forResult(false)
        }
        companion object { @Volatile var consultas = 0 }
    }

    @Test
    fun pedidoDePublicacaoChegaAoClienteEngage() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ClienteEngage.consultas = 0
        GoogleTvEngageReceiver().onReceive(context, Intent("com.google.android.engage.action.PUBLISH_CONTINUATION"))

        val fim = System.currentTimeMillis() + 8_000
        while (ClienteEngage.consultas == 0 && System.currentTimeMillis() < fim) Thread.sleep(20)
        assertEquals(1, ClienteEngage.consultas)
    }
}
